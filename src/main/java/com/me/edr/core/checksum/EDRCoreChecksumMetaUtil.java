/*
 * Builds the path of the client checksum metadata JSON, both relative and joined under the web
 * app's parent directory.
 */
package com.me.edr.core.checksum;

import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.io.File;

public class EDRCoreChecksumMetaUtil {
    
    public String getEDRChecksumMetaFullFilePath(){
        return EDRMetaDataUtil.getInstance().getDCWebAppParentDir()+File.separator+getEDRChecksumMetaClientFilePath();
    }
    
    public String getEDRChecksumMetaClientFilePath(){
        return "client-data"+File.separator+"edr-meta.json";
    }
}
