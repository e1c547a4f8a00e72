/*
 * Reads the EDR file download URL from edr-config.properties under server.home/conf/EDR. getUrl
 * calls FileAccessUtil.readProperties on every call, caching nothing, and returns the value of the
 * edrfiledownladurl key, or null if it is absent. getPropertyValue wraps getUrl's checked
 * exceptions in RuntimeException. getInstance hands out a shared instance, though every reader is
 * static.
 */
package com.me.edr.core.filedownload;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;

import java.io.File;
import java.util.Properties;

public class EDRReadProperties
{
    public static final String PRO_FILE_NAME = System.getProperty("server.home") + File.separator + "conf" + File.separator + "EDR" + File.separator + "edr-config.properties" ;
    private static EDRReadProperties propertie = null;
    public static EDRReadProperties getInstance(){
        if ( propertie == null ){
            propertie=new EDRReadProperties();
        }
        return propertie;
    }
    public static String getPropertyValue() {
        try{
        String url=getUrl();
        return url;}
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static String getUrl() throws Exception {
        Properties prop =FileAccessUtil.readProperties(PRO_FILE_NAME);
        String downloadUrl=(String) prop.get(EDRFileDownloadConstants.EDR_FILEDOWNLOAD_URL);
        return downloadUrl;
    }
}
