/* Stand-in for the host server's DMApplicationHandler: switches an application (module) of the server on or off, in
 * the host table DMApplication (DMAPPLICATION_NAME, IS_ENABLED). An application missing from the table is refused. */
package com.me.devicemanagement.framework.server.common;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DMApplicationHandler {

    private static final String UPDATE = "UPDATE \"DMAPPLICATION\" SET \"IS_ENABLED\" = ? WHERE \"DMAPPLICATION_NAME\" = ?";

    public static void updateDMApplicationStatus(String applicationName, Boolean enabled) throws DataAccessException {
        int updated;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(UPDATE)) {
            statement.setBoolean(1, Boolean.TRUE.equals(enabled));
            statement.setString(2, applicationName);
            updated = statement.executeUpdate();
        } catch (SQLException ex) {
            throw new DataAccessException("Could not update the status of application " + applicationName, ex);
        }
        if (updated == 0) {
            throw new DataAccessException("Unknown application " + applicationName + " (not in DMApplication)");
        }
    }
}
