/* Stand-in for the host server's utility API (ApiFactoryProvider.getUtilAccessAPI()): the server's own URL, from the
 * settings edr.server.url, else http://${edr.host}:${edr.port} (defaults 127.0.0.1 and 8080, as the start uses). */
package com.me.devicemanagement.framework.server.util;

public class UtilAccessAPI {

    public String getServerURL() {
        String url = System.getProperty("edr.server.url");
        if (url != null && !url.isBlank()) {
            return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        }
        return "http://" + System.getProperty("edr.host", "127.0.0.1") + ":" + System.getProperty("edr.port", "8080");
    }
}
