/* Stand-in for the host server's LicenseEvent: a change of the server's licence, with the licence type after it. */
package com.me.devicemanagement.framework.server.license;

public class LicenseEvent {

    private final String licenseType;

    public LicenseEvent(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getLicenseType() {
        return licenseType;
    }
}
