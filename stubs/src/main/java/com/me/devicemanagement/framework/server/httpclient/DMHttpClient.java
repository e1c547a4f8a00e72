/* Stand-in for the host server's DMHttpClient: real HTTP with java.net.http (redirects followed except from https to
 * http, certificates and host names checked by the JDK). A response other than 2xx is refused with an IOException. */
package com.me.devicemanagement.framework.server.httpclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public class DMHttpClient {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(5);

    public DMHttpResponse execute(DMHttpRequest request) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(request.url)).timeout(REQUEST_TIMEOUT).GET().build();
        HttpResponse<byte[]> httpResponse = client.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());
        if (httpResponse.statusCode() / 100 != 2) {
            throw new IOException("GET " + request.url + " answered HTTP " + httpResponse.statusCode());
        }
        DMHttpResponse response = new DMHttpResponse();
        response.status = httpResponse.statusCode();
        response.responseBodyAsStream = new ByteArrayInputStream(httpResponse.body());
        return response;
    }
}
