/*
 * Cleans up old EDR incidents and process events for each customer, using a retention span in days
 * read from the suspicious-event settings. For every customer, deleteOldAlertsAndProcessEvent runs
 * four steps in a fixed order. It writes event-log entries for incidents that have old alerts,
 * dumps the matching incidents to a JSON archive file, deletes those incidents, and then deletes
 * process events linked to old suspicious events. Logging and dumping must run before the deletes,
 * because they read the rows that the deletes remove. The same incident criteria builder feeds
 * both the dump query and the incident delete, so the archived set and the deleted set are chosen
 * by one rule.
 */
package com.me.edr.core.detection.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detection.beanHandler.EDRSuspEventSettingHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRSuspEventCleanHandler {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    /**
     * Single shared instance, created lazily by getInstance on its first call and reused after
     * that.
     */
    private static EDRSuspEventCleanHandler handler;

    public static EDRSuspEventCleanHandler getInstance() {
        if (handler == null) {
            handler = new EDRSuspEventCleanHandler();
        }
        return handler;
    }

    /**
     * Any exception thrown while one customer is processed ends the loop, so later customers in
     * the map are skipped until the next run; the finally block logs completion either way.
     */
    public void deleteOldAlertsAndProcessEvent() {

        int deletedProcessEventRowsCount = 0;
        int deletedIncidentRowsCount = 0;

        try {
            // Maps a customer ID to the number of days of data to keep; each entry gives that
            // customer its own cutoff.
            HashMap<Long, Integer> cleanUpDaysSpanMap = EDRSuspEventSettingHandler.getInstance().getCleanUpDetails();
            for (Map.Entry<Long, Integer> entry : cleanUpDaysSpanMap.entrySet()) {
                //fetching old alert details and pushing it into json array for dump file statistics purpose
                long customerId = entry.getKey();
                int daysSpan = entry.getValue();
                //event log handling
                addToEventLogs(customerId, this.getCleanUpTime(daysSpan));
                //for writing the old incident details into the json object
                addOldIncidentsToDumpFile(customerId, this.getCleanUpTime(daysSpan), 2);
                //deleting the old incidents
                deletedIncidentRowsCount += removeOldIncidents(customerId, this.getCleanUpTime(daysSpan), 2);
                //deleting the process events of old alerts
                deletedProcessEventRowsCount += removeOldProcessEvent(customerId, this.getCleanUpTime(daysSpan));
            }

            logger.log(Level.INFO, "Deleted ProcessEvent Rows Count : {0}", deletedProcessEventRowsCount);
        } catch (DataAccessException dataAccessExp) {
            logger.log(Level.SEVERE, "Exception occurred during accessing Cleanup Data", dataAccessExp);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRSusEventCleanHandler", exp);
        } finally {
            logger.log(Level.INFO, "Old Alert Removal Completed");
        }
    }

    private Long getCleanUpTime(int daysSpan) {
        // Converts days to milliseconds and subtracts them from the current time; for example, 30
        // days gives 30 * 86400000 = 2,592,000,000 ms. The long literal keeps the product from
        // overflowing int, which would happen past about 24 days.
        return (SyMUtil.getCurrentTime() - (86400000L * daysSpan));
    }


        /**
         * @param customerId -> specific customer whose incidents have to be dumped
         * @param cleanUpTime -> incidents whose last occurrence time is before this time are dumped out
         * @param cleanUpType -> 1 dumps all incidents of the customer, 2 only the old or unmapped incidents of the customer
         * @throws Exception
         */
        public void addOldIncidentsToDumpFile(long customerId, Long cleanUpTime, int cleanUpType) throws Exception {
            // The array is null when no incident matches, and in that case no archive file is
            // written.
            JSONArray OldIncidentsArray = getOldIncidentsJSONArray(customerId, cleanUpTime, cleanUpType);
            if (OldIncidentsArray != null) {
                JSONObject incidentsObj = new JSONObject();
                incidentsObj.put("incidents", OldIncidentsArray);

                String baseDir = System.getProperty("server.home");
                // In SAS mode the file goes to the parent directory of server.home; otherwise it
                // goes to the logs folder under server.home.
                if (CustomerInfoUtil.getInstance().isSAS()) {
                    baseDir = new File(baseDir).getParent();
                } else {
                    baseDir += File.separator + "logs";
                }
                long ms = SyMUtil.getCurrentTime();
                Date curDate = new Date(ms);
                SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy");
                // The name joins the day-month-year date with the millisecond time, so two dumps
                // made on the same day get different names; the name carries no file extension.
                String fileName = "edr-incidents-archive-" + formatDate.format(curDate) + "-" + SyMUtil.getCurrentTime();
                String dirFilePath = baseDir + File.separator + fileName;

                // getBytes() with no argument encodes the JSON text in the platform default
                // charset.
                ApiFactoryProvider.getFileAccessAPI().writeFile(dirFilePath, incidentsObj.toString().getBytes());
            }
        }

        /**
         * Runs one joined query and then resolves related rows inside the returned DataObject by
         * criteria lookups, without further database calls. It returns null, not an empty array,
         * when nothing matches.
         */
        private JSONArray getOldIncidentsJSONArray(long customerId, Long cleanUpTime, int cleanUpType) throws DataAccessException {
            SelectQuery sq = getOldIncidentsSelectQuery(customerId, cleanUpTime, cleanUpType);
            DataObject DO = SyMUtil.getPersistence().get(sq);
            JSONArray jsonArray = null;
            ArrayList componentIdlist = null, resourceNameList = null;
            JSONObject incidentDetailsObj = null;
            if (!DO.isEmpty()) {
                jsonArray = new JSONArray();
                Iterator incidentRows = DO.getRows("MEEDRIncident");
                while (incidentRows.hasNext()) {
                    componentIdlist = new ArrayList();
                    resourceNameList = new ArrayList();
                    incidentDetailsObj = new JSONObject();
                    Row incidentRow = (Row) incidentRows.next();
                    incidentDetailsObj.put("incident_id", incidentRow.get("INCIDENT_ID"));
                    incidentDetailsObj.put("incident_name", incidentRow.get("NAME"));
                    incidentDetailsObj.put("incident_remarks", incidentRow.get("REMARKS"));
                    incidentDetailsObj.put("incident_type", incidentRow.get("TYPE"));
                    incidentDetailsObj.put("alert_count", incidentRow.get("STORY_VIEW_COUNT"));
                    incidentDetailsObj.put("customer_id", incidentRow.get("CUSTOMER_ID"));
                    incidentDetailsObj.put("alert_raised_time", incidentRow.get("ALERT_RAISED_TIME"));
                    incidentDetailsObj.put("first_occurrence_time", incidentRow.get("FIRST_OCCURRENCE_TIME"));
                    incidentDetailsObj.put("last_occurrence_time", incidentRow.get("LAST_OCCURRENCE_TIME"));
                    incidentDetailsObj.put("incident_status", incidentRow.get("INCIDENT_STATUS"));
                    incidentDetailsObj.put("ticket_status", incidentRow.get("TICKET_STATUS"));
                    // The process row comes from the EDRProcessInfo rows that the query joins on
                    // the incident's PROCESS_ID.
                    long processId = incidentRow.getLong("PROCESS_ID");
                    Row processRow = DO.getRow("EDRProcessInfo", new Criteria(new Column("EDRProcessInfo", "PROCESS_ID"), processId, QueryConstants.EQUAL));
                    incidentDetailsObj.put("sha256", processRow.getString("SHA256"));
                    long incidentId = incidentRow.getLong("INCIDENT_ID");
                    // Each mapping row links this incident to one alert. The loop walks alert,
                    // then suspicious event, then managed component, then resource, to collect the
                    // component ID and the resource name.
                    Iterator incidentAlertRows = DO.getRows("EDRIncidentAlertMapping", new Criteria(new Column("EDRIncidentAlertMapping", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL));
                    while (incidentAlertRows.hasNext()) {
                        Row incidentAlertRow = (Row) incidentAlertRows.next();
                        long alert_id = incidentAlertRow.getLong("ALERT_ID");
                        Row suspEventRow = DO.getRow("EDRSuspiciousEvent", new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), alert_id, QueryConstants.EQUAL));
                        long managedEdrComponentId = suspEventRow.getLong("COMPONENT_ID");
                        Row managedEdrComponentRow = DO.getRow("ManagedEDRComponent", new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), managedEdrComponentId, QueryConstants.EQUAL));
                        long resourceId = managedEdrComponentRow.getLong("RESOURCE_ID");
                        Row resourceRow = DO.getRow("Resource", new Criteria(new Column("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
                        String resourceName = resourceRow.getString("NAME");
                        componentIdlist.add(managedEdrComponentId);
                        resourceNameList.add(resourceName);
                    }
                    // Several alerts from the same endpoint add the same values more than once;
                    // for example, three alerts from two components give three entries that reduce
                    // to two after distinct().
                    incidentDetailsObj.put("resource_name_list", resourceNameList.stream().distinct().collect(Collectors.toList()));
                    incidentDetailsObj.put("component_id_list", componentIdlist.stream().distinct().collect(Collectors.toList()));
                    jsonArray.put(incidentDetailsObj);
                }
            }
            return jsonArray;
        }

        /**
         * @return select query for fetching the incidents to be cleaned up along with their relevant details
         */
        private SelectQuery getOldIncidentsSelectQuery(long customerId, Long cleanUpTime, int cleanUpType) {
            // Left joins keep incidents that have no alert mapping, so the unmapped-incident
            // criterion can match them with a null mapping INCIDENT_ID.
            SelectQuery sq = new SelectQueryImpl(new Table("MEEDRIncident"));
            sq.addSelectColumn(new Column("MEEDRIncident", "*"));
            sq.addSelectColumn(new Column("EDRIncidentAlertMapping", "ALERT_UNIQUE_VALUE_ID"));
            sq.addSelectColumn(new Column("EDRIncidentAlertMapping", "INCIDENT_ID"));
            sq.addSelectColumn(new Column("EDRIncidentAlertMapping", "ALERT_ID"));
            sq.addSelectColumn(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"));
            sq.addSelectColumn(new Column("EDRSuspiciousEvent", "COMPONENT_ID"));
            sq.addSelectColumn(new Column("ManagedEDRComponent", "COMPONENT_ID"));
            sq.addSelectColumn(new Column("ManagedEDRComponent", "RESOURCE_ID"));
            sq.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
            sq.addSelectColumn(new Column("Resource", "NAME"));
            sq.addSelectColumn(new Column("EDRProcessInfo", "SHA256"));
            sq.addSelectColumn(new Column("EDRProcessInfo", "PROCESS_ID"));
            sq.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[]{"ALERT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("EDRSuspiciousEvent", "ManagedEDRComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            // Process info is joined straight from the incident, not through the alert chain, so
            // there is one SHA256 per incident.
            sq.addJoin(new Join("MEEDRIncident", "EDRProcessInfo", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, Join.LEFT_JOIN));
            sq.setCriteria(getIncidentCleanUpCriteria(customerId, cleanUpTime, cleanUpType));
            return sq;
        }


    /**
     * @param customerId
     * @param cleanUpTime   --incidents whose last occurrence time is before this time are matched
     * @param cleanUpType   --1 matches all incidents of the customer, 2 matches the incidents of the customer that are older than cleanUpTime or have no mapped alerts
     * @return a common incident cleanup criteria that is used both in deleting and fetching the incidents of proper filters
     */
    private Criteria getIncidentCleanUpCriteria(long customerId, Long cleanUpTime, int cleanUpType) {
        // Type 1 matches every incident of the customer. Type 2 matches incidents of the customer
        // whose LAST_OCCURRENCE_TIME is before the cutoff, or that have no alert mapping; with a
        // null cutoff it matches only the unmapped ones. Any other type returns null. For example,
        // with cutoff T, an incident last seen at T-1 matches, and a newer incident that has
        // alerts does not.
        Criteria criteria = null;
        if (cleanUpType == 1) {
            criteria = getIncidentCustomerCriteria(customerId);
        } else if (cleanUpType == 2) {
            if (cleanUpTime != null) {
                // The OR is grouped inside the AND, so the customer filter applies to both the
                // time branch and the unmapped branch.
                criteria = getIncidentCustomerCriteria(customerId).and((getIncidentCleanUpCriteria(cleanUpTime.longValue()).or(getUnmappedIncidentCriteria())));
            } else {
                criteria = getIncidentCustomerCriteria(customerId).and((getUnmappedIncidentCriteria()));
            }
        }
        return criteria;
    }

        /**
         * @param customerId
         * @param cleanUpTime
         * @param cleanUpType  --1 deletes all incidents of the customer, 2 deletes the incidents of the customer that are older than cleanUpTime or have no mapped alerts
         * @return number of deleted incident rows
         * @throws DataAccessException
         */
        public int removeOldIncidents(long customerId, Long cleanUpTime, int cleanUpType) throws DataAccessException {
            // The left join to EDRIncidentAlertMapping is required because the unmapped-incident
            // criterion tests a column of that table.
            DeleteQuery deleteQuery = new DeleteQueryImpl("MEEDRIncident");
            deleteQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.LEFT_JOIN));
            deleteQuery.setCriteria(getIncidentCleanUpCriteria(customerId, cleanUpTime, cleanUpType));
            // Returns the count that the persistence layer reports for the delete; the caller adds
            // it into deletedIncidentRowsCount.
            return SyMUtil.getPersistenceLite().delete(deleteQuery);
        }

        private int removeOldProcessEvent(long customerId, long cleanUpTime) throws DataAccessException{
        // Both joins are inner joins, so only process events linked through ProcessEventToSusEvent
        // to a suspicious event of this customer detected before the cutoff are deleted. The
        // suspicious events themselves are not removed here.
        DeleteQuery deleteQuery = new DeleteQueryImpl("EDRProcessEvent");
        deleteQuery.addJoin(getProcessEventToProcessEventToSusEventJoin());
        deleteQuery.addJoin(getProcessEventToSusEventToSusEventJoin());
        deleteQuery.setCriteria(getSusEventCustomerCriteria(customerId)
                .and(getSusEventCleanUpCriteria(cleanUpTime)));
        return DataAccess.delete(deleteQuery);
    }

    /**
     * Adds one event-log entry per returned row, so an incident with several old alerts gets
     * several entries. Failures are logged at INFO without the stack trace and do not stop the
     * cleanup steps that follow.
     */
    private void addToEventLogs(long customerId, long cleanUpTime) {
        SelectQuery selectQuery = getCleanUpIncidentsSelectQuery(cleanUpTime);
        // Puts the customer filter in front of the detection-time criterion that the query builder
        // already set, and keeps both.
        selectQuery.setCriteria(getSusEventCustomerCriteria(customerId).and(selectQuery.getCriteria()));
        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try {
            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            while (ds.next()) {
                // NAME here is the incident name, the only NAME column the query selects;
                // COMPONENT_ID comes from the suspicious event.
                Long componentId = Long.parseLong(ds.getValue("COMPONENT_ID").toString());
                String remarksArgs = ds.getValue("NAME").toString();
                EDREventLogsUtil.getInstance().addEvent(
                        EventLogHandler.getInstance().setEventLogVariables(customerId, componentId, null,
                                1, 483, "dc.edr.incident.cleanup.remarks", remarksArgs));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in adding the cleanup events to eventLogs");
        } finally {
            // Closes the data set before its connection, and does so whether or not the query
            // failed.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in EDRHealthTrackingHandler", ex);
            }
        }

    }

    /**
     * Inner joins keep only suspicious events that are mapped to an incident, and the time
     * criterion keeps only those detected before the cutoff.
     */
    private SelectQuery getCleanUpIncidentsSelectQuery(long cleanUpTime) {
        SelectQuery query = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
        query.addJoin(getSuspEventToAlertJoin());
        query.addJoin(getAlertToIncidentJoin());
        query.setCriteria(getSusEventCleanUpCriteria(cleanUpTime));
        query.addSelectColumn(new Column("EDRSuspiciousEvent", "COMPONENT_ID"));
        query.addSelectColumn(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"));
        query.addSelectColumn(new Column("EDRIncidentAlertMapping", "ALERT_UNIQUE_VALUE_ID"));
        query.addSelectColumn(new Column("EDRIncidentAlertMapping", "INCIDENT_ID"));
        query.addSelectColumn(new Column("MEEDRIncident", "INCIDENT_ID"));
        query.addSelectColumn(new Column("MEEDRIncident", "NAME"));

        return query;
    }

    private Criteria getIncidentCustomerCriteria(long customerId) {
        return new Criteria(new Column("MEEDRIncident", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
    }

    /**
     * Single-argument overload that builds only the time test; the strict LESS_THAN keeps an
     * incident whose last occurrence equals the cutoff.
     */
    private Criteria getIncidentCleanUpCriteria(long cleanUpTime) {
        return new Criteria(new Column("MEEDRIncident", "LAST_OCCURRENCE_TIME"), cleanUpTime, QueryConstants.LESS_THAN);
    }

    private Criteria getUnmappedIncidentCriteria() {
        // Compares the mapping's INCIDENT_ID with null, which the left join leaves empty for
        // incidents that have no alerts.
        return new Criteria(new Column("EDRIncidentAlertMapping", "INCIDENT_ID"), null, QueryConstants.EQUAL);
    }

    private Criteria getSusEventCustomerCriteria(long customerId) {
        return new Criteria(new Column("EDRSuspiciousEvent", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
    }

    private Criteria getSusEventCleanUpCriteria(long cleanUpTime) {
        // Strict LESS_THAN, so a suspicious event detected exactly at the cutoff is kept.
        return new Criteria(new Column("EDRSuspiciousEvent", "DETECTION_TIME"), cleanUpTime, QueryConstants.LESS_THAN);
    }

    private Criteria getProcessInfoCustomerCriteria(long customerId) {
        return new Criteria(new Column("EDRProcessInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
    }

    /**
     * Second half of the chain EDRProcessEvent, then ProcessEventToSusEvent, then
     * EDRSuspiciousEvent, which lets the process-event delete filter on suspicious-event columns.
     */
    private Join getProcessEventToSusEventToSusEventJoin() {
        return new Join("ProcessEventToSusEvent",
                "EDRSuspiciousEvent", new String[]{"SUP_EVENT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.INNER_JOIN);
    }

    /**
     * First half of the chain; it must be added to the delete query before the join that starts
     * from ProcessEventToSusEvent.
     */
    private Join getProcessEventToProcessEventToSusEventJoin() {
        return new Join("EDRProcessEvent",
                "ProcessEventToSusEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, Join.INNER_JOIN);
    }

    private Join getSuspEventToAlertJoin() {
        // Links an alert mapping to its suspicious event through ALERT_ID, which holds the event's
        // SUP_EVENT_ID.
        return new Join("EDRSuspiciousEvent", "EDRIncidentAlertMapping", new String[]{"SUP_EVENT_ID"}, new String[]{"ALERT_ID"}, Join.INNER_JOIN);
    }

    private Join getAlertToIncidentJoin() {
        // Completes the path from a suspicious event to its incident so the incident NAME can be
        // read for the event-log remarks.
        return new Join("EDRIncidentAlertMapping", "MEEDRIncident", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.INNER_JOIN);
    }
}
