package com.me.edr.core.util;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.edr.core.filedownload.EDRReadProperties;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.json.JSONObject;

/** Server addresses kept in conf/EDR/edr-config.properties and the JSON POST sent to them. */
public class EDRHttpUtil {

    private static final Duration TIMEOUT = Duration.ofSeconds(15);

    /** The value of the key in edr-config.properties (the file EDRReadProperties reads), or null. */
    public static String getConfigProperty(String key) throws Exception {
        if (!new File(EDRReadProperties.PRO_FILE_NAME).exists()) {
            return null;
        }
        String value = FileAccessUtil.readProperties(EDRReadProperties.PRO_FILE_NAME).getProperty(key);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /** POSTs the JSON body and returns the HTTP status code. */
    public static int postJson(String url, JSONObject body) throws Exception {
        HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
