/* Stand-in for the host server's SyMUtil: the current time, the installation directory (${server.home}), the
 * persistence layer, and the host's parameters kept in the SyMParameter table (PARAM_NAME, PARAM_VALUE). */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Persistence;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyMUtil {

    private static final Logger logger = Logger.getLogger(SyMUtil.class.getName());

    private static final String PARAMETER_QUERY =
            "SELECT \"PARAM_VALUE\" FROM \"SYMPARAMETER\" WHERE \"PARAM_NAME\" = ?";

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** The server's home directory: system property server.home (default "."), as an absolute path. */
    public static String getInstallationDir() {
        return new File(System.getProperty("server.home", ".")).getAbsolutePath();
    }

    public static Persistence getPersistence() {
        return Persistence.getInstance();
    }

    public static Persistence getPersistenceLite() {
        return Persistence.getInstance();
    }

    /** The value of a host parameter, or null when it is not set. */
    public static String getSyMParameter(String paramName) {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(PARAMETER_QUERY)) {
            statement.setString(1, paramName);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Could not read SyMParameter " + paramName, ex);
            return null;
        }
    }
}
