/*
 * Downloads the promotional license details JSON into the server's EDR configuration folder. The
 * destination is built from the server.home system property, then the conf and EDR folders, then
 * the constant file name. The download itself goes through the framework DownloadManager. Failures
 * and exceptions are only logged and never reach the caller.
 */
package com.me.edr.core.download;

import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRDownloadUtil {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    private static EDRDownloadUtil downloadUtil = null;

    public EDRDownloadUtil() {

    }

    /**
     * Creates one shared instance on the first call and returns it on later calls; the public
     * constructor still allows separate instances.
     */
    public static EDRDownloadUtil getInstance() {
        if (EDRDownloadUtil.downloadUtil == null) {
            EDRDownloadUtil.downloadUtil = new EDRDownloadUtil();
        }
        return EDRDownloadUtil.downloadUtil;
    }


    public void downloadEDROpInstallDetailsFile(){
        try {
            String destinationPath = getLicenseJSONDownloadDestinationPath();
            logger.log(Level.INFO, "[DOWNLOAD] Going to Download Promo License Details JSON File");
            DownloadStatus status = DownloadManager
                    .getInstance()
                    .downloadFile(EDRDownloadConstants.PROMO_LICENSE_JSON_URL,
                            destinationPath, new SSLValidationType[0]);
            // A status of 0 is treated as success; any other value is only logged, so callers get
            // no signal that the file is missing.
            int downloadStatus = status.getStatus();
            if (downloadStatus != 0) {
                logger.log(Level.SEVERE, "[DOWNLOAD] Promo License Details JSON Download Failed");
            }
        }catch (Exception exp){
            logger.log(Level.SEVERE, "Exception occurred in EDRDownloadUtil", exp);
        }
    }

    public String getEDRConfPath() {
        String path = "";
        try {
            // If server.home is unset, getProperty returns null and the concatenation yields a
            // path that starts with the word null instead of throwing.
            path = System.getProperty("server.home") + File.separator + "conf" + File.separator + "EDR";
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRDownloadUtil", exp);
        }
        return path;
    }

    public String getLicenseJSONDownloadDestinationPath(){
        return getEDRConfPath() + File.separator + EDRDownloadConstants.PROMO_LICENSE_JSON_FILENAME;
    }

}
