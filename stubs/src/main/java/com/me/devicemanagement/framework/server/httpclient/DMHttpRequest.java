/* Stand-in for the host server's DMHttpRequest: an HTTP GET of a URL. */
package com.me.devicemanagement.framework.server.httpclient;

public class DMHttpRequest {

    public String url;
}
