/* Stand-in for the host server's RestAuthenticationFilter, a plain sign-in: the login name comes in the request header
 * X-Login-Name and is looked up in the host's Aaa tables (AaaLogin, AaaUser; its roles through DMUserHandler).
 * The user becomes the SecurityContext's User principal (with its roles) and the current login of AuthUtilAccessAPI
 * (cleared by RestResponseFilter); an unknown or missing user gets 401. For MSP the X-Customer header is copied into
 * the request property of the same name. */
package com.me.ems.framework.common.api.filters;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.uac.api.v1.model.User;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(Priorities.AUTHENTICATION)
public class RestAuthenticationFilter implements ContainerRequestFilter {

    public static final String LOGIN_HEADER = "X-Login-Name";
    public static final String CUSTOMER_HEADER = "X-Customer";

    private static final Logger logger = Logger.getLogger(RestAuthenticationFilter.class.getName());

    private static final String LOGIN_QUERY = "SELECT L.\"LOGIN_ID\", L.\"USER_ID\", L.\"NAME\" FROM \"AAALOGIN\" L"
            + " INNER JOIN \"AAAUSER\" U ON U.\"USER_ID\" = L.\"USER_ID\""
            + " WHERE LOWER(L.\"NAME\") = LOWER(?) ORDER BY L.\"LOGIN_ID\"";

    @Override
    public void filter(ContainerRequestContext requestContext) {
        String loginName = requestContext.getHeaderString(LOGIN_HEADER);
        if (loginName == null || loginName.isBlank()) {
            requestContext.abortWith(RestExceptionMapper.errorResponse(Response.Status.UNAUTHORIZED, "Header " + LOGIN_HEADER + " is missing"));
            return;
        }
        try {
            User user = signIn(loginName.trim());
            if (user == null) {
                requestContext.abortWith(RestExceptionMapper.errorResponse(Response.Status.UNAUTHORIZED, "Unknown user " + loginName));
                return;
            }
            requestContext.setSecurityContext(new UserSecurityContext(user, requestContext.getSecurityContext().isSecure()));
            if (CustomerInfoUtil.getInstance().isMSP() && requestContext.getHeaderString(CUSTOMER_HEADER) != null) {
                requestContext.setProperty(CUSTOMER_HEADER, requestContext.getHeaderString(CUSTOMER_HEADER).trim());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Sign-in of " + loginName + " failed", ex);
            requestContext.abortWith(RestExceptionMapper.errorResponse(Response.Status.INTERNAL_SERVER_ERROR, "Sign-in failed"));
        }
    }

    /** Looks a login name up in the Aaa tables and makes it the current login of AuthUtilAccessAPI; returns the user
     * with its roles, or null for an unknown name. Also used by the host's view servlet. */
    public static User signIn(String loginName) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement loginStatement = connection.prepareStatement(LOGIN_QUERY)) {
            loginStatement.setString(1, loginName);
            try (ResultSet login = loginStatement.executeQuery()) {
                if (!login.next()) {
                    return null;
                }
                AuthUtilAccessAPI.setCurrentLogin(login.getLong(2), login.getLong(1), login.getString(3));
                return new User(login.getString(3), login.getLong(2), DMUserHandler.getRoleNames(login.getLong(1)));
            }
        }
    }

    private static class UserSecurityContext implements SecurityContext {
        private final User user;
        private final boolean secure;

        UserSecurityContext(User user, boolean secure) {
            this.user = user;
            this.secure = secure;
        }

        @Override
        public Principal getUserPrincipal() {
            return user;
        }

        @Override
        public boolean isUserInRole(String role) {
            return user.getAllRoles().contains(role);
        }

        @Override
        public boolean isSecure() {
            return secure;
        }

        @Override
        public String getAuthenticationScheme() {
            return LOGIN_HEADER;
        }
    }
}
