/* Stand-in for the host server's DMHttpResponse: the status and body of an HTTP response. */
package com.me.devicemanagement.framework.server.httpclient;

import java.io.InputStream;

public class DMHttpResponse {

    public int status;
    public InputStream responseBodyAsStream;
}
