/* Stand-in for the host server's DCEventLogUtil: appends an entry to the host's event log, the table EventLog
 * (EVENT_LOG_ID generated, EVENT_ID, LOGIN_NAME, RESOURCE_ID, RESOURCE_NAME, EVENT_REMARKS, EVENT_REMARKS_ARGS,
 * EVENT_TIMESTAMP). The remarks are kept as passed (an I18N key, rendered with I18N when read, or plain text) with
 * their "@@@"-separated arguments. */
package com.me.devicemanagement.framework.server.eventlog;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

public class DCEventLogUtil {

    private static final String INSERT = "INSERT INTO \"EVENTLOG\" (\"EVENT_ID\", \"LOGIN_NAME\", \"RESOURCE_ID\","
            + " \"RESOURCE_NAME\", \"EVENT_REMARKS\", \"EVENT_REMARKS_ARGS\", \"EVENT_TIMESTAMP\") VALUES (?, ?, ?, ?, ?, ?, ?)";

    private static DCEventLogUtil instance;

    public static synchronized DCEventLogUtil getInstance() {
        if (instance == null) {
            instance = new DCEventLogUtil();
        }
        return instance;
    }

    /**
     * @param userName the login name of who did it; null for the system
     * @param resourceMap null, or the resource the event is about: "resourceID" (Long) and "computerName"
     * @param remarks an I18N key when remarksIsKey, else readable text
     * @param remarksArgs null, or the arguments of the remarks separated by "@@@"
     */
    public void addEvent(int eventId, String userName, Map resourceMap, String remarks, String remarksArgs,
                         boolean remarksIsKey) throws SQLException {
        Object resourceId = resourceMap == null ? null : resourceMap.get("resourceID");
        Object resourceName = resourceMap == null ? null : resourceMap.get("computerName");
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(INSERT)) {
            statement.setInt(1, eventId);
            statement.setString(2, userName);
            statement.setObject(3, resourceId == null ? null : Long.valueOf(resourceId.toString()), Types.BIGINT);
            statement.setString(4, resourceName == null ? null : resourceName.toString());
            statement.setString(5, remarks);
            statement.setString(6, remarksArgs);
            statement.setLong(7, SyMUtil.getCurrentTime());
            statement.executeUpdate();
        }
    }
}
