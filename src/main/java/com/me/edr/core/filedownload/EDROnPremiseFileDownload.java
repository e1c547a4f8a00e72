package com.me.edr.core.filedownload;

/** EDR_FILE_DOWNLOAD_API on premise: the dynamic-files URL is the key "edrfiledownladurl" of conf/EDR/edr-config.properties. */
public class EDROnPremiseFileDownload implements EDRFileDownloadInterface {

    @Override
    public String getEDRFileDownloadURL() throws Exception {
        String url = EDRReadProperties.getUrl();
        if (url == null || url.trim().isEmpty()) {
            throw new Exception("No " + EDRFileDownloadConstants.EDR_FILEDOWNLOAD_URL + " in " + EDRReadProperties.PRO_FILE_NAME);
        }
        return url.trim();
    }
}
