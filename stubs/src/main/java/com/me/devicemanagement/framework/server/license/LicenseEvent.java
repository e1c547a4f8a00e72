/* Stand-in for the host server's LicenseEvent: a change of the server's licence. */
package com.me.devicemanagement.framework.server.license;

public class LicenseEvent {
}
