/* Stand-in for the host server's SYMClientUtil (web client): prepares JSON responses of servlets, reads request bodies
 * in their declared encoding (UTF-8 when none) and finds the login of a web request: the current login of
 * AuthUtilAccessAPI, else the request's signed-in user name looked up in AaaLogin. */
package com.me.devicemanagement.framework.webclient.common;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SYMClientUtil {

    private static final Logger logger = Logger.getLogger(SYMClientUtil.class.getName());
    private static final String LOGIN_QUERY = "SELECT \"LOGIN_ID\" FROM \"AAALOGIN\" WHERE LOWER(\"NAME\") = LOWER(?)"
            + " ORDER BY \"LOGIN_ID\"";

    public static void writeJsonFormattedResponse(HttpServletResponse response) {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-store");
    }

    /** The login id of the request's user, or null when nobody is signed in. */
    public static Long getLoginId(HttpServletRequest request) {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        if (loginId != null || request == null || request.getRemoteUser() == null) {
            return loginId;
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(LOGIN_QUERY)) {
            statement.setString(1, request.getRemoteUser());
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getLong(1) : null;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Could not look up login " + request.getRemoteUser(), ex);
            return null;
        }
    }

    /** A new reader of the request body in the request's character encoding (UTF-8 when it names none); it takes
     * the place of the caller's reader, which is returned untouched when the caller already has one. */
    public Reader getProperEncodedReader(HttpServletRequest request, Reader reader) throws IOException {
        if (reader != null) {
            return reader;
        }
        String encoding = request.getCharacterEncoding();
        Charset charset = encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        return new BufferedReader(new InputStreamReader(request.getInputStream(), charset));
    }
}
