/* Stand-in for the host server's DMUserHandler: whether a login holds a role, from the host's Aaa tables
 * (AaaAccount.LOGIN_ID -> AaaAuthorizedRole -> AaaRole.NAME). */
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMUserHandler {

    private static final Logger logger = Logger.getLogger(DMUserHandler.class.getName());
    private static final String ROLE_QUERY = "SELECT COUNT(*) FROM \"AAAACCOUNT\" A"
            + " INNER JOIN \"AAAAUTHORIZEDROLE\" AR ON AR.\"ACCOUNT_ID\" = A.\"ACCOUNT_ID\""
            + " INNER JOIN \"AAAROLE\" R ON R.\"ROLE_ID\" = AR.\"ROLE_ID\""
            + " WHERE A.\"LOGIN_ID\" = ? AND R.\"NAME\" = ?";

    /** True when the login holds the role; false for no login, an unknown role, or when the tables can't be read. */
    public static boolean isUserInRole(Long loginId, String roleName) {
        if (loginId == null || roleName == null) {
            return false;
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(ROLE_QUERY)) {
            statement.setLong(1, loginId);
            statement.setString(2, roleName);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() && result.getLong(1) > 0;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Could not read the roles of login " + loginId, ex);
            return false;
        }
    }
}
