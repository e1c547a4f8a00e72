/* Stand-in for the host server's SoMADUtil (scope of management): the domains of the managed computers, read from the
 * host's Resource and ManagedComputer tables. */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMADUtil {

    private static final Logger logger = Logger.getLogger(SoMADUtil.class.getName());
    private static final String DOMAIN_QUERY = "SELECT DISTINCT R.\"DOMAIN_NETBIOS_NAME\" FROM \"RESOURCE\" R"
            + " INNER JOIN \"MANAGEDCOMPUTER\" M ON M.\"RESOURCE_ID\" = R.\"RESOURCE_ID\""
            + " WHERE R.\"DOMAIN_NETBIOS_NAME\" IS NOT NULL";
    private static final String CUSTOMER_CONDITION = " AND R.\"CUSTOMER_ID\" = ?";
    private static final String ORDER = " ORDER BY R.\"DOMAIN_NETBIOS_NAME\"";
    private static SoMADUtil instance;

    public static synchronized SoMADUtil getInstance() {
        if (instance == null) {
            instance = new SoMADUtil();
        }
        return instance;
    }

    /** The distinct domain names of the managed computers of a customer; of every customer when customerId is null. */
    public List<String> getManagedDomainNames(Long customerId) {
        List<String> domains = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     DOMAIN_QUERY + (customerId == null ? "" : CUSTOMER_CONDITION) + ORDER)) {
            if (customerId != null) {
                statement.setLong(1, customerId);
            }
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    domains.add(result.getString(1));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Could not read the managed domains", ex);
        }
        return domains;
    }
}
