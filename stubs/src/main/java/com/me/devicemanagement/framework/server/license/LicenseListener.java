/* Stand-in for the host server's LicenseListener: told when the server's licence changes. */
package com.me.devicemanagement.framework.server.license;

public interface LicenseListener {

    void licenseChanged(LicenseEvent licenseEvent);
}
