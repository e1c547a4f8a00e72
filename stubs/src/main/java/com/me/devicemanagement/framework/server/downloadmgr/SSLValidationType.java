/* Stand-in for the host server's SSLValidationType: relaxations of the TLS checks a download may ask for. None is
 * offered here, so every download gets the JDK's full certificate and host-name checks. */
package com.me.devicemanagement.framework.server.downloadmgr;

public enum SSLValidationType {
}
