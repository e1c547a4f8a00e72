/* Stand-in for the host server's DMUserHandler: the roles a login holds, from the host's Aaa tables
 * (AaaAccount.LOGIN_ID -> AaaAuthorizedRole -> AaaRole.NAME); the REST sign-in reads them here too. */
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMUserHandler {

    private static final Logger logger = Logger.getLogger(DMUserHandler.class.getName());
    private static final String ROLE_QUERY = "SELECT R.\"NAME\" FROM \"AAAACCOUNT\" A"
            + " INNER JOIN \"AAAAUTHORIZEDROLE\" AR ON AR.\"ACCOUNT_ID\" = A.\"ACCOUNT_ID\""
            + " INNER JOIN \"AAAROLE\" R ON R.\"ROLE_ID\" = AR.\"ROLE_ID\" WHERE A.\"LOGIN_ID\" = ?";

    /** True when the login holds the role; false for no login, an unknown role, or when the tables can't be read. */
    public static boolean isUserInRole(Long loginId, String roleName) {
        if (loginId == null || roleName == null) {
            return false;
        }
        try {
            return getRoleNames(loginId).contains(roleName);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Could not read the roles of login " + loginId, ex);
            return false;
        }
    }

    /** The names of the roles the login holds. */
    public static List<String> getRoleNames(Long loginId) throws SQLException {
        List<String> roles = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(ROLE_QUERY)) {
            statement.setLong(1, loginId);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    roles.add(result.getString(1));
                }
            }
        }
        return roles;
    }
}
