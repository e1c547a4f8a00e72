/*
 * Holds product metadata: an add-on status code, a map from module names to on/off flags, and a
 * license type string, each read and replaced through plain accessors.
 */
package com.me.edr.api.v1.model.common;

import java.util.HashMap;
import java.util.Map;

public class EDRProductMetaBean {
    int addonStatus;
    /**
     * Starts as an empty HashMap, so getModules returns an empty map rather than null until
     * setModules replaces it, possibly with null.
     */
    private Map<String, Boolean> modules = new HashMap<String, Boolean>();
    private String licenseType;

    public Map<String, Boolean> getModules() {
        return modules;
    }

    public void setModules(Map<String, Boolean> modules) {
        this.modules = modules;
    }

    public int getAddonStatus() {
        return addonStatus;
    }

    public void setAddonStatus(int addonStatus) {
        this.addonStatus = addonStatus;
    }

    public String getLicenseType() {
        return licenseType;
    }
    
    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }
}
