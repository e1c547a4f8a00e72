/* Stand-in for the host server's DCMetaDataUtil: where a customer's client data (the files agents download) lives,
 * ${server.home}/webapps/DesktopCentral/client-data/<customer id>. */
package com.me.devicemanagement.framework.server.util;

import java.io.File;

public class DCMetaDataUtil {

    private static DCMetaDataUtil instance;

    public static synchronized DCMetaDataUtil getInstance() {
        if (instance == null) {
            instance = new DCMetaDataUtil();
        }
        return instance;
    }

    public String getClientDataDir(Long customerId) {
        return SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral"
                + File.separator + "client-data" + File.separator + customerId;
    }
}
