/* Stand-in for the host server's LicenseProvider, standing for a licence server that always refuses: it confirms no
 * licence type (neither free "F", trial "T" nor registered "R"), no licensed module, no licensed computers and no
 * expiry date. Nothing (setting, date, table, file) changes these answers. */
package com.me.devicemanagement.framework.server.license;

import java.util.Properties;

public class LicenseProvider {

    /** The licence type the refusing licence server confirms: none. */
    public static final String NO_LICENSE = "";

    private static final LicenseProvider INSTANCE = new LicenseProvider();

    public static LicenseProvider getInstance() {
        return INSTANCE;
    }

    public String getLicenseType() {
        return NO_LICENSE;
    }

    /** The licence of a module: never licensed ("Edition" false, no computers). */
    public Properties getModuleProperties(String moduleName) {
        Properties properties = new Properties();
        properties.put("Edition", Boolean.FALSE);
        properties.put("NumberOfComputers", Integer.valueOf(0));
        return properties;
    }

    /** The number of computers the purchased licence covers: none. */
    public String getNoOfComutersManaged() {
        return "0";
    }

    /** The expiry date of the purchased licence ("yyyy MM dd"): there is none. */
    public String getProductExpiryDate() {
        return null;
    }
}
