/* Stand-in for the host server's SYMClientUtil (web client): prepares JSON responses of servlets, reads request bodies
 * in their declared encoding (UTF-8 when none) and finds the login of a web request: the current login of
 * AuthUtilAccessAPI, which the view servlet's sign-in sets. */
package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SYMClientUtil {

    public static void writeJsonFormattedResponse(HttpServletResponse response) {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-store");
    }

    /** The login id of the request's user, or null when nobody is signed in. */
    public static Long getLoginId(HttpServletRequest request) {
        return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
    }

    /** A new reader of the request body in the request's character encoding (UTF-8 when it names none); it takes
     * the place of the caller's reader. */
    public Reader getProperEncodedReader(HttpServletRequest request, Reader reader) throws IOException {
        String encoding = request.getCharacterEncoding();
        Charset charset = encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        return new BufferedReader(new InputStreamReader(request.getInputStream(), charset));
    }
}
