/* Stand-in for the host server's RoleHandlerImpl: gives a module's roles to the server's administrator account (the
 * account made at install, the smallest ACCOUNT_ID of AaaAccount) or takes them from every account, in the host's
 * AaaAuthorizedRole table. Roles are looked up by AaaRole.NAME; a role missing from AaaRole is reported and skipped. */
package com.me.devicemanagement.framework.server.roles.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoleHandlerImpl {

    private static final Logger logger = Logger.getLogger(RoleHandlerImpl.class.getName());
    private static final String ROLE_ID_QUERY = "SELECT \"ROLE_ID\" FROM \"AAAROLE\" WHERE \"NAME\" = ?";
    private static final String ADMIN_ACCOUNT_QUERY = "SELECT MIN(\"ACCOUNT_ID\") FROM \"AAAACCOUNT\"";
    private static final String GRANT = "MERGE INTO \"AAAAUTHORIZEDROLE\" (\"ACCOUNT_ID\", \"ROLE_ID\")"
            + " KEY (\"ACCOUNT_ID\", \"ROLE_ID\") VALUES (?, ?)";
    private static final String REVOKE = "DELETE FROM \"AAAAUTHORIZEDROLE\" WHERE \"ROLE_ID\" = ?";

    private static RoleHandlerImpl instance;

    public static synchronized RoleHandlerImpl getInstance() {
        if (instance == null) {
            instance = new RoleHandlerImpl();
        }
        return instance;
    }

    public void populateRolesinAAAAuthorizedTable(String[] roleNames) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            Long adminAccount = null;
            try (PreparedStatement statement = connection.prepareStatement(ADMIN_ACCOUNT_QUERY);
                 ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    adminAccount = result.getObject(1, Long.class);
                }
            }
            if (adminAccount == null) {
                throw new DataAccessException("No account in AaaAccount to give the roles to");
            }
            for (String roleName : roleNames) {
                Long roleId = getRoleId(connection, roleName);
                if (roleId == null) {
                    logger.log(Level.WARNING, "Role {0} is not in AaaRole; not given", roleName);
                    continue;
                }
                try (PreparedStatement grant = connection.prepareStatement(GRANT)) {
                    grant.setLong(1, adminAccount);
                    grant.setLong(2, roleId);
                    grant.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            throw new DataAccessException("Could not give the roles", ex);
        }
    }

    public void deleteRolesFromAAAAuthorizedTable(String[] roleNames) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            for (String roleName : roleNames) {
                Long roleId = getRoleId(connection, roleName);
                if (roleId == null) {
                    continue;
                }
                try (PreparedStatement revoke = connection.prepareStatement(REVOKE)) {
                    revoke.setLong(1, roleId);
                    revoke.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            throw new DataAccessException("Could not take the roles away", ex);
        }
    }

    private static Long getRoleId(Connection connection, String roleName) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(ROLE_ID_QUERY)) {
            statement.setString(1, roleName);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getLong(1) : null;
            }
        }
    }
}
