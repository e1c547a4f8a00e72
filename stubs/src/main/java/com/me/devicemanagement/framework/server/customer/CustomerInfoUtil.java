/* Stand-in for the host server's CustomerInfoUtil: an on-premise server (not MSP, not SAS) unless the setting
 * edr.msp=true makes it MSP; customers come from the host's CustomerInfo table and the default customer is the one
 * with the smallest CUSTOMER_ID. */
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CustomerInfoUtil {

    private static final String DEFAULT_CUSTOMER_QUERY = "SELECT MIN(\"CUSTOMER_ID\") FROM \"CUSTOMERINFO\"";
    private static final String CUSTOMERS_QUERY = "SELECT \"CUSTOMER_ID\" FROM \"CUSTOMERINFO\" ORDER BY \"CUSTOMER_ID\"";
    private static final String RESOURCE_CUSTOMER_QUERY = "SELECT \"CUSTOMER_ID\" FROM \"RESOURCE\" WHERE \"RESOURCE_ID\" = ?";

    private static CustomerInfoUtil instance;

    public static synchronized CustomerInfoUtil getInstance() {
        if (instance == null) {
            instance = new CustomerInfoUtil();
        }
        return instance;
    }

    /** This stand-in is the on-premise endpoint-management server (Desktop Central). */
    public static boolean isDC() {
        return true;
    }

    /** Not the cloud (SAS) edition: this server runs on premise. */
    public static boolean isSAS() {
        return false;
    }

    public boolean isMSP() {
        return Boolean.parseBoolean(System.getProperty("edr.msp", "false"));
    }

    /** The customer the server works for: the default customer. Null when CustomerInfo is empty. */
    public Long getCustomerId() {
        return getDefaultCustomer();
    }

    public Long getDefaultCustomer() {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(DEFAULT_CUSTOMER_QUERY);
             ResultSet result = statement.executeQuery()) {
            return result.next() ? result.getObject(1, Long.class) : null;
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not read the default customer from CustomerInfo", ex);
        }
    }

    public Long[] getCustomerIdsFromDB() {
        List<Long> customerIds = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(CUSTOMERS_QUERY);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                customerIds.add(result.getLong(1));
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not read the customers from CustomerInfo", ex);
        }
        return customerIds.toArray(new Long[0]);
    }

    /** The customer a resource belongs to (Resource.CUSTOMER_ID), or null for an unknown resource. */
    public Long getCustomerIDForResID(Long resourceId) {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(RESOURCE_CUSTOMER_QUERY)) {
            statement.setLong(1, resourceId);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getObject(1, Long.class) : null;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not read the customer of resource " + resourceId, ex);
        }
    }
}
