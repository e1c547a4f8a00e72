/* Stand-in for the host server's utility API (ApiFactoryProvider.getUtilAccessAPI()): the server's own URL,
 * http://${edr.host}:${edr.port} (defaults 127.0.0.1 and 8080, as the start uses). */
package com.me.devicemanagement.framework.server.util;

public class UtilAccessAPI {

    public String getServerURL() {
        return "http://" + System.getProperty("edr.host", "127.0.0.1") + ":" + System.getProperty("edr.port", "8080");
    }
}
