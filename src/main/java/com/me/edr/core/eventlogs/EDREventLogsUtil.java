/*
 * Records EDR audit events twice: once as a row in the EDREventLogs table and once through the
 * framework DCEventLogUtil event log. addEvent takes its input from an EventLogBin. It looks up a
 * user name in AaaUser and a computer name and resource id from ManagedEDRComponent joined to
 * Resource, then passes them on. The same query builders also serve the public lookup helpers,
 * which callers can use directly.
 */
package com.me.edr.core.eventlogs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDREventLogsUtil {

    protected static Logger logger = Logger.getLogger("EDREventLogLogger");

    /**
     * Shared instance, created lazily by getInstance.
     */
    protected static EDREventLogsUtil edreventlog = null;

    public static EDREventLogsUtil getInstance() {
        if (edreventlog == null) {
            edreventlog = new EDREventLogsUtil();
        }
        return edreventlog;

    }
    
    /**
     * Builds an unsaved EDREventLogs row stamped with the current time; ids are stored as given,
     * null included.
     */
    private Row getEDREventLogRow(int eventType, String remarks, String remarksArgs, Long componentId, Long customerId, Long userId) {
        Long currentTime = SyMUtil.getCurrentTime();
        Row edrEventLogRow = new Row("EDREventLogs");
        edrEventLogRow.set("EVENT_TIMESTAMP", currentTime);
        edrEventLogRow.set("EVENT_TYPE", new Integer(eventType));
        edrEventLogRow.set("CUSTOMER_ID", customerId);
        edrEventLogRow.set("COMPONENT_ID", componentId);
        edrEventLogRow.set("USER_ID", userId);
        edrEventLogRow.set("EVENT_REMARKS", remarks);
        edrEventLogRow.set("EVENT_REMARKS_ARGS", remarksArgs);
        return edrEventLogRow;
    }

    public void addEvent(EventLogBin eventLogBin) {
        // In MSP setups this method logs nothing at all.
        if(!CustomerInfoUtil.getInstance().isMSP()) {
            try {
                DataObject dataObject = new WritableDataObject();
                Row edrEventLogRow = getEDREventLogRow(eventLogBin.eventType, eventLogBin.remarks, eventLogBin.remarksArgs, eventLogBin.componentId, eventLogBin.customerId, eventLogBin.userId);
                dataObject.addRow(edrEventLogRow);
                Persistence persistence = SyMUtil.getPersistence();
                // The table row is saved first, so if a later lookup fails the row stays in place
                // and only the framework log entry is skipped; errors are logged, not thrown.
                persistence.add(dataObject);
                HashMap resMap= null;
                // A null or zero component id means no device, so resMap stays null.
                if (eventLogBin.componentId != null && eventLogBin.componentId !=0 ) {
                    resMap = getComputerNameAndResourceId(eventLogBin.componentId);
                }
                // Name choice: the given user; if there is none, no name for event type 1; for any
                // other type, the name of DEFAULT_USER_ID.
                if (eventLogBin.userId != null) {
                    DCEventLogUtil.getInstance().addEvent(eventLogBin.eventId, getUsername(eventLogBin.userId), resMap, eventLogBin.remarks, eventLogBin.remarksArgs, true);              
                } else {
                    if (eventLogBin.eventType == 1) {
                        DCEventLogUtil.getInstance().addEvent(eventLogBin.eventId, null, resMap, eventLogBin.remarks, eventLogBin.remarksArgs, true);               
                    } else {
                        DCEventLogUtil.getInstance().addEvent(eventLogBin.eventId, getUsername(EventLogConstants.DEFAULT_USER_ID), resMap, eventLogBin.remarks, eventLogBin.remarksArgs, true);               
                    }                
                }              
             }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while adding event log entry : ", e);
            }
        } 
    }

    /**
     * Returns the FIRST_NAME of the AaaUser row with this id and expects such a row to exist.
     */
    private String getUsername(Long userId ) throws DataAccessException {
        DataObject DO = SyMUtil.getPersistence().get(getUsernameSelectQuery(userId));
        Row aaaUserRow = DO.getRow("AaaUser");
        String userName = aaaUserRow.getString("FIRST_NAME");
        return userName;
    }

    private SelectQuery getUsernameSelectQuery(Long userId) {
        SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
        Column userID = new Column("AaaUser", "USER_ID");
        Column userName = new Column("AaaUser", "FIRST_NAME");
        Criteria criteria = new Criteria(new Column("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);       
        sq.setCriteria(criteria);
        sq.addSelectColumn(userID);
        sq.addSelectColumn(userName);
        return sq;
    }

    /**
     * Returns a map with the keys resourceID (a Long) and computerName, and throws on database
     * errors.
     */
    public HashMap getComputerNameAndResourceId(Long componentId) throws DataAccessException {
        DataObject DO = SyMUtil.getPersistence().get(getComputerNameSelectQuery(componentId));
        Row resourceRow = DO.getRow("Resource");
        String computerName = resourceRow.getString("NAME");
        Long resourceId = resourceRow.getLong("RESOURCE_ID");
        HashMap resMap = new HashMap();
        resMap.put("resourceID", resourceId);
        resMap.put("computerName", computerName);
        return resMap;
    }

    /**
     * Same lookup as above, but returns only the name, and gives null with an INFO log instead of
     * throwing.
     */
    public String getComputerName(Long componentId) {
        String computerName = null;
        try {
            DataObject DO = SyMUtil.getPersistence().get(getComputerNameSelectQuery(componentId));
            Row resourceRow = DO.getRow("Resource");
            computerName = resourceRow.getString("NAME");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in EDREventLogsUtil in getting computer name - ", e);
        }
        return computerName;
    }
    
    /**
     * Because the join is inner, a component with no matching Resource row yields no rows.
     */
    public SelectQuery getComputerNameSelectQuery(Long componentId) {
        SelectQuery sq = new SelectQueryImpl(new Table("ManagedEDRComponent"));
        sq.addJoin(getManagedEdrComponentToResourceJoin());
        Column componentID = new Column("ManagedEDRComponent", "COMPONENT_ID");
        Column resourceID = new Column("Resource", "RESOURCE_ID");
        Column computerName = new Column("Resource", "NAME");
        Criteria criteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);       
        sq.setCriteria(criteria);
        sq.addSelectColumn(componentID);
        sq.addSelectColumn(resourceID);
        sq.addSelectColumn(computerName);
        return sq;
    }
    
    /**
     * Joins the two tables on the RESOURCE_ID column they share.
     */
    private Join getManagedEdrComponentToResourceJoin() {
        return new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
     }
}
