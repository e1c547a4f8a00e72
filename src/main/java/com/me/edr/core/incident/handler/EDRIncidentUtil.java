package com.me.edr.core.incident.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.edr.api.v1.model.AlertDetailsBean;
import com.me.edr.api.v1.model.PaginationBean;
import com.me.edr.api.v1.model.detection.EDRDeviceAlertListBean;
import com.me.edr.api.v1.model.detection.EDRDeviceAlertListBeanArray;
import com.me.edr.api.v1.model.detection.EDRIncidentSummaryBean;
import com.me.edr.core.detection.beanHandler.EDRSummaryHandler;
import com.me.edr.core.eventlogs.EventLogConstants;
import com.me.edr.core.incident.EDRFileOperationConstant;
import com.me.edr.core.incident.EDRRegistryNotifyClassConstant;
import com.me.edr.core.queue.EDRQueueProcessor;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.util.EDRDBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EDRIncidentUtil {

    /**
     * Every catch block in the class writes to this named logger, at SEVERE level except in
     * getIncidentName, which logs at INFO.
     */
    private Logger logger = Logger.getLogger("EDRIncidentLogger");
    /**
     * Stays null until the first getInstance call creates the shared instance.
     */
    private static EDRIncidentUtil edrIncidentUtilInstance =  null;
    /**
     * Compared with EDRIOA.BEHAVIOUR_TYPE in getBehaviourAlertRuleIdDetails, so that query only
     * matches IOA rows whose behaviour type is 2.
     */
    private static final int ALERTABLE_TYPE = 2;

    /**
     * Creates the instance on the first call and returns that same object on every later call; the
     * instance holds only a logger and no per-call state.
     */
    public static EDRIncidentUtil getInstance() {

        if(edrIncidentUtilInstance==null){
            edrIncidentUtilInstance = new EDRIncidentUtil();
        }
        return edrIncidentUtilInstance;
    } // Singleton pattern

    /**
     * Equality criterion on MEEDRIncident.INCIDENT_ID, used by deleteIncident and
     * getIncidentSelectQuery; incidentCriteria further down builds the same criterion.
     */
    private Criteria incidentIdCriteria(Long incidentId) {
        return new Criteria(new Column("MEEDRIncident","INCIDENT_ID"),incidentId,QueryConstants.EQUAL);
    }

    /**
     * Returns a map with the single key "incidentDeleteStatus". isIncidentDeleted starts at 1 and
     * only becomes 0 after the persistence update has run, so "success" means a row was found and
     * written; an unknown id and any exception both produce "failure", and neither case throws.
     */
    public Map deleteIncident(Long incidentId) {

        Map deletionResult = new HashMap();
        int isIncidentDeleted = 1;
        try {
            Criteria incidentIdCriteria = incidentIdCriteria(incidentId);
            DataObject dataObject = SyMUtil.getPersistence().get("MEEDRIncident", incidentIdCriteria);// get the incident with the given id.
            if (!dataObject.isEmpty()) { // check if the dataobject is empty - if not delete rows with the given id , otherwise no need for deletion
                // deleteRows only marks rows in this in-memory DataObject; nothing leaves the
                // database until the update call on the next line writes the change.
                dataObject.deleteRows("MEEDRIncident", incidentIdCriteria);
                SyMUtil.getPersistence().update(dataObject);
                // Set after the update so that a failing update jumps to the catch block with the
                // flag still at 1 and the result reports "failure".
                isIncidentDeleted = 0;
            }

        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRIncidentUtil", exp);
        }
        if (isIncidentDeleted == 0) {
            deletionResult.put("incidentDeleteStatus", "success");
        } else {
            deletionResult.put("incidentDeleteStatus", "failure");
        }
        return deletionResult;
    }

    /**
     * Deletes a customer's incidents with one DeleteQuery through EDRDBUtil's lite persistence
     * instead of loading rows first. The INCIDENT_ID criterion compares against null with
     * NOT_EQUAL and is ANDed with the customer criterion. Unlike most methods here, exceptions are
     * not caught and reach the caller.
     */
    public void cleanUpIncidents(final Long customerId) throws Exception {
        DeleteQuery dQuery   = new DeleteQueryImpl("MEEDRIncident");
        Criteria customerCriteria = getIncidentCustomerIdCriteria(customerId);
        Criteria incidentCriteria = new Criteria(Column.getColumn("MEEDRIncident", "INCIDENT_ID"), null, QueryConstants.NOT_EQUAL);
        dQuery.setCriteria(incidentCriteria.and(customerCriteria));
        EDRDBUtil.getPersistenceLite().delete(dQuery);
    }

    /**
     * Equality criterion on MEEDRIncident.CUSTOMER_ID, shared by the count queries and
     * cleanUpIncidents.
     */
    private Criteria getIncidentCustomerIdCriteria(final Long customerId) {
        return new Criteria(Column.getColumn("MEEDRIncident","CUSTOMER_ID"),customerId,QueryConstants.EQUAL);
    }

    /**
     * Calls getUnresolvedIncidentCount with a null loginId through the shared instance and ignores
     * the count it returns.
     */
    public void checkAndUpdateHomePageAlert(final Long customerId) {
        getInstance().getUnresolvedIncidentCount(customerId,null);
    }


    /**
     * Builds the dashboard map with five keys, each filled by its own query. totalIncidentsCount
     * takes no login and so is not scoped by getRBCAQueryUsingCG, while newIncidentsCount and
     * unresolvedIncidentsCount are; the last two keys come from EDRSummaryHandler. A failure in
     * one of this class's counts gives 0 for that key only, because each count method catches its
     * own exceptions.
     */
    public Map getAvailableIncidentCount(final Long customerId, final Long loginId) {
        Map incidentAvailableMap = new HashMap();
        incidentAvailableMap.put("totalIncidentsCount",getIncidentAvailability(customerId));
        incidentAvailableMap.put("newIncidentsCount",getNewIncidentCount(customerId,loginId));
        incidentAvailableMap.put("unresolvedIncidentsCount", getUnresolvedIncidentCount(customerId,loginId));
        incidentAvailableMap.put("infectedComponentsCount", EDRSummaryHandler.getInstance().getInfectedComponentsCount(customerId,loginId));
        incidentAvailableMap.put("managed_component", EDRSummaryHandler.getInstance().getManagedComponentsCount(customerId,loginId));
        return incidentAvailableMap;
    }


    /**
     * Counts distinct incidents of the customer that have at least one mapped alert with a
     * matching EDRSuspiciousEvent row; both joins are inner, so incidents without such an alert
     * are left out. No login scoping is applied, and the result is whatever DBUtil.getRecordCount
     * returns for the query, or 0 on an exception.
     */
    public int getIncidentAvailability(final Long customerId) {

        int incidentsCount = 0;
        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
            // distinct().count() makes an incident with several alerts count once even though the
            // joins repeat its row per alert.
            selectQuery.addSelectColumn(new Column("MEEDRIncident","INCIDENT_ID").distinct().count());
            selectQuery.addJoin(new Join("MEEDRIncident","EDRIncidentAlertMapping",new String[]{"INCIDENT_ID"}
                    ,new String[]{"INCIDENT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent",new String[]{"ALERT_ID"}
                    ,new String[]{"SUP_EVENT_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(getIncidentCustomerIdCriteria(customerId));
            selectQuery.setCriteria(getIncidentCustomerIdCriteria(customerId));
            incidentsCount=DBUtil.getRecordCount(selectQuery);
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurered in EDRIncidentUtil", exp);
        }
        return incidentsCount;
    }

    /**
     * Subtracts one day in milliseconds, 24 x 60 x 60 x 1000 = 86,400,000. For example, a
     * currentTime of 1,000,000,000 gives 913,600,000.
     */
    private long getPreviousDay(final long currentTime) {
        long milliSecondsInDay = 86400000L;
        return (currentTime - milliSecondsInDay);
    }

    /**
     * Counts distinct incidents of the customer whose ALERT_RAISED_TIME lies strictly between one
     * day ago and now, both bounds exclusive. For example, with now = T, an incident raised at T -
     * 3,600,000 counts, while one raised exactly at T - 86,400,000 does not. All joins are left
     * joins, so incidents without mapped alerts stay in the row set; getRBCAQueryUsingCG is
     * applied before the time and customer criteria are ANDed on. Returns 0 on any exception.
     */
    public int getNewIncidentCount(final Long customerId, final Long loginId) {
        int count = 0;
        try {
            Long currentTime = SyMUtil.getCurrentTime();
            // LESS_THAN the current time also drops incidents whose raised time lies in the
            // future.
            Criteria currentTimeCriteria = new Criteria(new Column("MEEDRIncident", "ALERT_RAISED_TIME"), currentTime, QueryConstants.LESS_THAN);
            Criteria previousTimeCriteria = new Criteria(new Column("MEEDRIncident", "ALERT_RAISED_TIME"), getPreviousDay(currentTime), QueryConstants.GREATER_THAN);
            Criteria incidentTimeCriteria = currentTimeCriteria.and(previousTimeCriteria);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
            Column incidentCol = new Column("MEEDRIncident","INCIDENT_ID");
            Column alerId = incidentCol.distinct().count();
            alerId.setColumnAlias("INCIDENT_COUNT");
            selectQuery.addSelectColumn(alerId);
            selectQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[]{"ALERT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("EDRSuspiciousEvent", "ManagedEDRComponent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
            // The component join above is in place before this call, and the time and customer
            // criteria are added afterwards through addAndCriteriaToSQ rather than setCriteria.
            selectQuery = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(selectQuery, loginId);
            Criteria criteria  = incidentTimeCriteria.and(getIncidentCustomerIdCriteria(customerId));
            selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery,criteria);
            // The count is read from the single result row through the INCIDENT_COUNT alias set
            // above.
            count  = getIncidentAlertCount(selectQuery,alerId.getColumnAlias());
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil",exp);
        }
        return count;
    }

    /**
     * Builds a criterion that TICKET_STATUS is neither 2 nor 3; the two NOT_EQUAL tests are ANDed,
     * so a row must pass both.
     */
    public Criteria getIncidentTicketCriteria() {

        Criteria falseTicketCriteria = new Criteria(new Column("MEEDRIncident","TICKET_STATUS"),2,QueryConstants.NOT_EQUAL);
        Criteria trueTicketCriteria = new Criteria(new Column("MEEDRIncident","TICKET_STATUS"),3,QueryConstants.NOT_EQUAL);
        Criteria ticketCriteria = falseTicketCriteria.and(trueTicketCriteria);
        return ticketCriteria;
    }

    /**
     * Counts distinct incidents of the customer whose INCIDENT_STATUS is not 3, scoped to the
     * login by getRBCAQueryUsingCG. The first join is inner, so incidents without any mapped alert
     * are not counted, while the later left joins keep alerts whose suspicious event or component
     * row is missing. newIncidentCount is only the fallback value returned after an exception.
     */
    public int getUnresolvedIncidentCount(final Long customerId, final Long loginId) {
        int newIncidentCount = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
            Column incidentId = new Column("MEEDRIncident","INCIDENT_ID");
            Column alerId = incidentId.distinct().count();
            alerId.setColumnAlias("UNRESOLVED_INCIDENT_COUNT");
            selectQuery.addSelectColumn(alerId);
            Criteria unresolvedCriteria  = new Criteria(new Column("MEEDRIncident","INCIDENT_STATUS"),3,QueryConstants.NOT_EQUAL);
            selectQuery.addJoin(new Join("MEEDRIncident","EDRIncidentAlertMapping",new String[]{"INCIDENT_ID"}
                    ,new String[]{"INCIDENT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent",new String[]{"ALERT_ID"}
                    ,new String[]{"SUP_EVENT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("EDRSuspiciousEvent","ManagedEDRComponent",new String[]{"COMPONENT_ID"}
                    ,new String[]{"COMPONENT_ID"}, Join.LEFT_JOIN));
            selectQuery = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(selectQuery, loginId);
            Criteria criteria  = unresolvedCriteria.and(getIncidentCustomerIdCriteria(customerId));
            selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery,criteria);
            // The count is read through the UNRESOLVED_INCIDENT_COUNT alias from the column built
            // above.
            int count  = getIncidentAlertCount(selectQuery,alerId.getColumnAlias());
            return count;
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil",exp);
        }
        return newIncidentCount;
    }

    /**
     * Counts distinct incidents of the customer whose INCIDENT_STATUS equals 3, the value
     * getUnresolvedIncidentCount excludes; unlike that method it applies no login scoping and
     * counts through DBUtil.getRecordCount. Returns 0 on any exception.
     */
    public int resolvedIncidentCount(final Long customerId) {
        int newIncidentCount = 0;
        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
            Criteria resolvedCriteria  = new Criteria(new Column("MEEDRIncident","INCIDENT_STATUS"),3,QueryConstants.EQUAL);
            selectQuery.addSelectColumn(new Column("MEEDRIncident","INCIDENT_ID").distinct().count());
            selectQuery.addJoin(new Join("MEEDRIncident","EDRIncidentAlertMapping",new String[]{"INCIDENT_ID"}
                    ,new String[]{"INCIDENT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent",new String[]{"ALERT_ID"}
                    ,new String[]{"SUP_EVENT_ID"}, Join.LEFT_JOIN));
            selectQuery.setCriteria(resolvedCriteria.and(getIncidentCustomerIdCriteria(customerId)));
            newIncidentCount=DBUtil.getRecordCount(selectQuery);

        }
        catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil", exp);
        }
        return newIncidentCount;
    }

    /**
     * Loads the incident row together with its EDRIncidentMitigation row, if any, through a left
     * join, so the DataObject always carries the incident and may or may not carry a mitigation
     * row. addOrUpdateIncidentAction relies on that to choose between insert and update.
     */
    private DataObject getIncidentDetails(final long incidentId) throws DataAccessException {
        SelectQuery selectQuery =new SelectQueryImpl(new Table("MEEDRIncident"));
        selectQuery.addSelectColumn(new Column("MEEDRIncident","INCIDENT_ID"));
        selectQuery.addSelectColumn(new Column("EDRIncidentMitigation","INCIDENT_ID"));
        Criteria incidentCriteria = new Criteria(new Column("MEEDRIncident", "INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
        selectQuery.setCriteria(incidentCriteria);
        selectQuery.addJoin(new Join("MEEDRIncident","EDRIncidentMitigation",new String[]{"INCIDENT_ID"}
                ,new String[]{"INCIDENT_ID"}, Join.LEFT_JOIN));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    public void setIncidentTicket(final Long customerId, final Long incidentId, final Map<String, Object> incidentTicketMap) {
        /*
         * Updates the ticket and incident status of the given incident,
         * stores the mitigation actions for a true positive and queues the ticket.
         */
        int ticketStatus;
        int incidentStatus;
        try {

            // Both values must be Strings holding integers; a non-String value or a non-numeric
            // string throws here, and the catch block logs it with nothing saved and no ticket
            // queued.
            ticketStatus = Integer.parseInt((String)incidentTicketMap.get("ticketStatus"));
            incidentStatus = Integer.parseInt((String)incidentTicketMap.get("incidentStatus"));
            DataObject dataObject = getIncidentDetails(incidentId.longValue());
            // When the incident is not found the status change is skipped, but the update and the
            // queued ticket further down still run.
            if (!dataObject.isEmpty()) {
                Row incidentRow = dataObject.getRow("MEEDRIncident");
                incidentRow.set("TICKET_STATUS", ticketStatus);
                incidentRow.set("INCIDENT_STATUS", incidentStatus);
                dataObject.updateRow(incidentRow);
                // Mitigation flags are stored only for ticket status 3 and only when the map
                // carries an "action" entry; other statuses leave any existing mitigation row
                // unchanged.
                if (ticketStatus == 3 && incidentTicketMap.containsKey("action")) {
                    addOrUpdateIncidentAction(dataObject, incidentId, incidentTicketMap);
                }
            }
            // Status and mitigation changes are written in one update before the ticket message is
            // built, because generateTicketProcess reads the mitigation row back from the database
            // through getIncidentAction; reversing these two steps would queue the previous flags.
            SyMUtil.getPersistence().update(dataObject);
            generateTicketProcess(customerId, incidentId, ticketStatus);
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil", exp);
        }
    }

    /**
     * Wraps the whole ticket map in a JSONObject and reads "action" as a nested object, so that
     * value must be a Map or JSONObject. Each of the four keys kill, cleanUp, restore and
     * quarantine is required: a missing key makes getBoolean throw, which aborts setIncidentTicket
     * before its update. For example
     * {"kill":true,"cleanUp":false,"restore":false,"quarantine":true} stores KILL=1, CLEAN_UP=0,
     * RESTORE=0, QUARANTINE=1. org.json getBoolean also accepts the strings "true" and "false".
     */
    private void addOrUpdateIncidentAction(final DataObject dataObject, final Long incidentId, final Map<String, Object> incidentTicketMap) throws Exception {
        JSONObject actions = new JSONObject(incidentTicketMap).getJSONObject("action");
        // The row comes from the left join in getIncidentDetails; null means the incident has no
        // mitigation row yet.
        Row incidentActionRow = dataObject.getRow("EDRIncidentMitigation");
        if (incidentActionRow == null) {
            // No mitigation row yet for this incident - add a new one
            incidentActionRow  = new Row("EDRIncidentMitigation");
            incidentActionRow.set("INCIDENT_ID",incidentId);
            incidentActionRow.set("KILL",getIntegerValue(actions.getBoolean("kill")));
            incidentActionRow.set("CLEAN_UP",getIntegerValue(actions.getBoolean("cleanUp")));
            incidentActionRow.set("RESTORE",getIntegerValue(actions.getBoolean("restore")));
            incidentActionRow.set("QUARANTINE",getIntegerValue(actions.getBoolean("quarantine")));
            // The new row is only added to the DataObject here; setIncidentTicket's update call
            // inserts it.
            dataObject.addRow(incidentActionRow);
        } else {
            // Update the existing mitigation row
            incidentActionRow.set("KILL",getIntegerValue(actions.getBoolean("kill")));
            incidentActionRow.set("CLEAN_UP",getIntegerValue(actions.getBoolean("cleanUp")));
            incidentActionRow.set("RESTORE",getIntegerValue(actions.getBoolean("restore")));
            incidentActionRow.set("QUARANTINE",getIntegerValue(actions.getBoolean("quarantine")));
            dataObject.updateRow(incidentActionRow);
        }
    }

    /**
     * Maps true to 1 and false to 0, the values stored in the mitigation columns; the argument is
     * unboxed, and callers pass getBoolean results, which are never null.
     */
    private int getIntegerValue(final Boolean bool) {
        if (bool) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the SUP_EVENT_ID values of the incident's alerts whose
     * EDRSuspiciousEvent.TICKET_STATUS is 1, within the Range built from startIndex and endIndex.
     * The mapping and suspicious event joins are both inner, so only alerts with an existing
     * suspicious event appear. The values are read from the EDRSuspiciousEvent rows of the fetched
     * DataObject, and an exception leaves the empty list.
     */
    public List getAlertsListForIncident(Long incidentId,int ticketStatus,int startIndex,int endIndex) {
        List alertsList = new ArrayList();
        try{
            Table incidentTable = new Table("MEEDRIncident");
            SelectQuery selectQuery = new SelectQueryImpl(incidentTable);
            selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping","ALERT_ID"));
            selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping","REASON"));
            Column suspColumn = new Column("EDRSuspiciousEvent","SUP_EVENT_ID");
            Column suspTicketStatusColumn =  new Column("EDRSuspiciousEvent","TICKET_STATUS");
            // The alias keeps this TICKET_STATUS apart from MEEDRIncident.TICKET_STATUS, which is
            // also selected through the "*" column on the next line.
            suspTicketStatusColumn.setColumnAlias("EDRSuspiciousEvent_TICKET_STATUS");
            selectQuery.addSelectColumn(new Column("MEEDRIncident","*"));
            selectQuery.addSelectColumn(suspColumn);
            selectQuery.addSelectColumn(suspTicketStatusColumn);
            Join incidentToAlertJoin = new Join("MEEDRIncident","EDRIncidentAlertMapping",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},Join.INNER_JOIN);
            Join alertToSuspJoin = new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent",new String[]{"ALERT_ID"},new String[]{"SUP_EVENT_ID"},Join.INNER_JOIN);
            selectQuery.addJoin(incidentToAlertJoin);
            selectQuery.addJoin(alertToSuspJoin);
            Criteria incidentCriteria = new Criteria(new Column("MEEDRIncident","INCIDENT_ID"),incidentId,QueryConstants.EQUAL);
            Criteria ticketCriteria = new Criteria(new Column("EDRSuspiciousEvent", "TICKET_STATUS"),1,QueryConstants.EQUAL);
            selectQuery.setCriteria(incidentCriteria.and(ticketCriteria));
            selectQuery.setRange(new Range(startIndex,endIndex));
            selectQuery.addSortColumn(new SortColumn("MEEDRIncident","INCIDENT_ID", false));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator itr = dataObject.getRows("EDRSuspiciousEvent");
            alertsList = DBUtil.getColumnValuesAsList(itr, "SUP_EVENT_ID");

        }
        catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil",exp);
        }
        return alertsList;
    }

    /**
     * Wraps the message as {"customerId": id, "requestData": {"Message": messageJSON,
     * "MessageType": "IncidentTickets", "Status": "success"}} and adds it to the "IncidentTickets"
     * queue. Failures are logged and not passed to the caller.
     */
    public void invokeIncidentTicketProcess(final Long customerId, final JSONObject messageJSON) {
        try {
            JSONObject alertsJSON = new JSONObject();
            alertsJSON.put("Message",messageJSON);
            alertsJSON.put("MessageType","IncidentTickets");
            alertsJSON.put("Status","success");
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("customerId",customerId);
            requestJSON.put("requestData",alertsJSON);
            EDRQueueProcessor.addToQueue(requestJSON,"IncidentTickets");
        }
        catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil",exp);
        }
    }

    /**
     * Builds the ticket message from the login id of the current auth context. Only a status of
     * exactly 2 is sent as 2; every other value is sent as 3 with the stored mitigation flags, so
     * a ticketStatus of 1 still produces a message with status 3. ticketStatus is unboxed in the
     * comparison, and any exception, including one from getIncidentAction, is logged and nothing
     * is queued.
     */
    public void generateTicketProcess(Long customerId,Long incidentId, Integer ticketStatus) {
        try {
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            JSONObject messageJSON = new JSONObject();
            messageJSON.put("incidentId",incidentId);
            messageJSON.put("loginId",loginID);
            if(ticketStatus == 2) {
                messageJSON.put("ticketStatus", 2);
                messageJSON.put("suspTicketType",2);
            } else {
                messageJSON.put("ticketStatus", 3);
                messageJSON.put("suspTicketType",3);
                // getIncidentAction returns null when the incident has no mitigation row, and
                // org.json put with a null value leaves the "action" key out of the message.
                messageJSON.put("action",getIncidentAction(incidentId));
            }
            invokeIncidentTicketProcess(customerId, messageJSON);
        }
        catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil",exp);
        }
    }

    /**
     * Reads the incident's mitigation row and returns its four flags as the 0 or 1 integers stored
     * by addOrUpdateIncidentAction, or null when no row exists. Exceptions reach
     * generateTicketProcess, which logs them and skips queueing.
     */
    private JSONObject getIncidentAction(Long incidentId) throws Exception {
        JSONObject action = null;
        Criteria incidentCriteria = new Criteria(new Column("EDRIncidentMitigation","INCIDENT_ID"), incidentId, QueryConstants.EQUAL);
        DataObject incidentAction = SyMUtil.getPersistence().get("EDRIncidentMitigation",incidentCriteria);
        if(!incidentAction.isEmpty()){
            action = new JSONObject();
            Row incidentActionRow = incidentAction.getRow("EDRIncidentMitigation");
            action.put("kill",incidentActionRow.getInt("KILL"));
            action.put("cleanUp",incidentActionRow.getInt("CLEAN_UP"));
            action.put("restore",incidentActionRow.getInt("RESTORE"));
            action.put("quarantine",incidentActionRow.getInt("QUARANTINE"));
        }
        return action;
    }

    /**
     * Returns a map with the single key "incident_alerts_list" holding the incident's alert ids.
     */
    public Map  getIncidentAlertsList(Long incidentId){
        Map alertsMap = new HashMap();
        alertsMap.put("incident_alerts_list",getAlertsList(incidentId));
        return alertsMap;
    }

    /**
     * Reads ALERT_ID from every mapping row of the incident, with no login scoping; no rows or an
     * exception both give an empty list.
     */
    private List getAlertsList(Long incidentId) {
        List alertsList = new ArrayList();
        try {
            Criteria incidentCriteria = new Criteria(new Column("EDRIncidentAlertMapping","INCIDENT_ID"),incidentId,QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("EDRIncidentAlertMapping",incidentCriteria);
            Iterator incidentIterator = dataObject.getRows("EDRIncidentAlertMapping");
            if(!dataObject.isEmpty()){
                alertsList  = DBUtil.getColumnValuesAsList(incidentIterator,"ALERT_ID");
            }
        } catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil",exp);
        }
        return alertsList;
    }

    /**
     * Turns a full path into its last segment. "C:\\Windows\\app.exe" first becomes
     * "C:/Windows/app.exe", then the split gives "app.exe". The character class also matches "|",
     * so that character splits too, and split drops trailing empty strings, so "a/b/" yields "b".
     * A null path throws.
     */
    public String transformIncidentName(String incidentPath) {
        incidentPath = incidentPath.replace("\\","/"); // Normalize slashes to "/"
        String[] dirPath = incidentPath.split("[\\\\|/]"); // Split the file name from complete path
        String filename = dirPath[dirPath.length-1];
        return filename;
    }

    /**
     * Builds one alert bean per EDRSuspiciousEvent row of the incident on the given component,
     * naming each alert after the file in its process image path. lastRecoveryTime ends as the
     * largest RESTORE_POINT seen: values 100, 300, 200 give 300. An exception is logged without
     * its stack trace and the array is returned as filled so far, possibly without its alert list.
     */
    public EDRDeviceAlertListBeanArray getComponentAlerts(Long incidentId, Long componentId, Integer pageIndex, Integer limitCount, Long login) {
        EDRDeviceAlertListBeanArray alertListBeanArray = new EDRDeviceAlertListBeanArray();
        List<EDRDeviceAlertListBean> deviceAlertArray = new ArrayList<>();
        // The query is built outside the try block, so an exception while building it reaches the
        // caller instead of being logged.
        SelectQuery selectQuery = getComponentIncidentSQ(incidentId,componentId,pageIndex,limitCount,login);
        Long lastRecoveryTime = null;
        Long currLastRecoveryTime = null;
        try{
            DataObject dataObj = SyMUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObj.getRows("EDRSuspiciousEvent");
            while (iterator.hasNext()){
                Row suspRow = iterator.next();
                EDRDeviceAlertListBean alertListBean = new EDRDeviceAlertListBean();
                // The process event row is found inside the already fetched DataObject by
                // PROCESS_EVENT_ID, so no extra query runs per alert.
                Row suspiciousEvent = dataObj.getRow("EDRProcessEvent", new Criteria(new Column("EDRProcessEvent","PROCESS_EVENT_ID"), suspRow.get("PROCESS_EVENT_ID"), QueryConstants.EQUAL));
                String imagePath = suspiciousEvent.getString("IMAGE_PATH");
                String Alertname = transformIncidentName(imagePath);
                alertListBean.setAlert_id((Long)suspRow.get("SUP_EVENT_ID"));
                alertListBean.setAlert_name(Alertname);
                alertListBean.setAlert_raised_time(Utils.getTime((Long)suspRow.get("DETECTION_TIME")));
                alertListBean.setProcess_started_time(Utils.getTime((Long)suspRow.get("REPORTED_TIME")));
                currLastRecoveryTime = (Long)suspRow.get("RESTORE_POINT");
                if(lastRecoveryTime == null || lastRecoveryTime < currLastRecoveryTime){
                    lastRecoveryTime = currLastRecoveryTime;
                }
                deviceAlertArray.add(alertListBean);
            }
            alertListBeanArray.setDeviceAlertsList(deviceAlertArray);
            alertListBeanArray.setLastRecoveryAvailable(Utils.getTime(lastRecoveryTime));
        } catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil");
        }
        return alertListBeanArray;
    }

    /**
     * Starts from the mapping table, inner-joins EDRSuspiciousEvent and left-joins EDRProcessEvent
     * and then ManagedEDRComponent on COMPONENT_ID taken from the process event. The incident and
     * component criteria are ANDed on after getRBCAQueryUsingCG has rewritten the query, and the
     * Range is built from pageIndex and limitCount.
     */
    private SelectQuery getComponentIncidentSQ(Long incidentId, Long componentId, Integer pageIndex, Integer limitCount, Long login) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("EDRIncidentAlertMapping"));
        selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping","ALERT_UNIQUE_VALUE_ID"));
        selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","SUP_EVENT_ID"));
        selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","DETECTION_TIME"));
        selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","RESTORE_POINT"));
        selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","PROCESS_EVENT_ID"));
        selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","REPORTED_TIME"));
        selectQuery.addSelectColumn(new Column("EDRProcessEvent","PROCESS_EVENT_ID"));
        selectQuery.addSelectColumn(new Column("EDRProcessEvent","IMAGE_PATH"));
        selectQuery.addSelectColumn(new Column("ManagedEDRComponent","COMPONENT_ID"));
        selectQuery.addSelectColumn(new Column("ManagedEDRComponent","RESOURCE_ID"));
        Criteria incidentCriteria = new Criteria(new Column("EDRIncidentAlertMapping","INCIDENT_ID"),incidentId,QueryConstants.EQUAL);
        Criteria componentCriteria = new Criteria(new Column("EDRSuspiciousEvent","COMPONENT_ID"),componentId,QueryConstants.EQUAL);
        Criteria criteria = incidentCriteria.and(componentCriteria);
        Join incidentSuspJoin = new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent",new String[]{"ALERT_ID"},new String[]{"SUP_EVENT_ID"},Join.INNER_JOIN);
        Join edrSuspicious = new Join("EDRSuspiciousEvent","EDRProcessEvent",new String[]{"PROCESS_EVENT_ID"},new String[]{"PROCESS_EVENT_ID"},Join.LEFT_JOIN);
        Join managedComputer =  new Join("EDRProcessEvent","ManagedEDRComponent",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.LEFT_JOIN);
        selectQuery.addSortColumn(new SortColumn("EDRIncidentAlertMapping","INCIDENT_ID", false));
        selectQuery.setRange(new Range(pageIndex,limitCount));
        selectQuery.addJoin(incidentSuspJoin);
        selectQuery.addJoin(edrSuspicious);
        selectQuery.addJoin(managedComputer);
        selectQuery = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(selectQuery, login);
        selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery, criteria);
        return selectQuery;
    }

    /**
     * Returns a map with "alertCount" and "infectedDeviceCount", both scoped to the login. An
     * exception is logged and the map is returned with whatever keys were set before it, possibly
     * none.
     */
    public Map getIncidentSummaryCount(Long incidentId,final Long loginId) {
        Map incidentSummaryCountMap = new HashMap();
        try {
            // A null range leaves the infected-devices query unpaged, so the incident criterion
            // alone limits it to one grouped row.
            SelectQuery infectedDevicesSQ  = getIncidentInfectedDevicesCountSQ(loginId,null);
            Criteria criteria = incidentCriteria(incidentId);
            infectedDevicesSQ = EDRDBUtil.getInstance().addAndCriteriaToSQ(infectedDevicesSQ, criteria);
            Integer infectedDevicesCount = getIncidentAlertCount(infectedDevicesSQ,"INFECTED_DEVICES_COUNT");
            incidentSummaryCountMap.put("alertCount",getIncidentAlertsCount(incidentId, loginId));
            incidentSummaryCountMap.put("infectedDeviceCount",infectedDevicesCount);
        }
        catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil",exp);
        }
        return incidentSummaryCountMap;
    }

    /**
     * Same infected-device count as in getIncidentSummaryCount, for callers that need an int;
     * getIncidentAlertCount already catches query errors and returns 0 in that case.
     */
    private int getInfectedDevicesCountInt(Long incidentId,final Long loginId){
        SelectQuery infectedDevicesSQ  = getIncidentInfectedDevicesCountSQ(loginId,null);
        Criteria criteria = incidentCriteria(incidentId);
        infectedDevicesSQ = EDRDBUtil.getInstance().addAndCriteriaToSQ(infectedDevicesSQ, criteria);
        return getIncidentAlertCount(infectedDevicesSQ,"INFECTED_DEVICES_COUNT");
    }

    /**
     * Wraps getAlertsCount so that any exception yields 0 instead of propagating.
     */
    private int getIncidentAlertsCount(Long incidentId,final Long loginId) {
        int alertsCount = 0;
        try{
            alertsCount = getAlertsCount(incidentId, loginId);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred in EDRIncidentUtil",e);
        }
        return alertsCount;
    }

    /**
     * Returns one detail map per behaviour row of the process event. When isMainProcessEventId is
     * set, the alert rule map from getBehaviourAlertRuleIdDetails is placed first if it is not
     * empty. Behaviour rows of event type 5 or 2 each run one more query for their file or
     * registry event. Database errors are thrown to the caller.
     */
    public ArrayList getBehaviourDetails(final Long processEventId, final Boolean isMainProcessEventId) throws DataAccessException, QueryConstructionException {
        ArrayList array = new ArrayList();
        // The reference comparison matches Boolean.TRUE and autoboxed true, not a separately
        // constructed Boolean, and a null argument simply skips the alert rule map.
        if (isMainProcessEventId == Boolean.TRUE) {
            Map map = getBehaviourAlertRuleIdDetails(processEventId);
            if (!map.isEmpty()) {
                array.add(map);
            }
        }
        // Behaviours are left-joined to EDRIOA and IOAMitre so that behaviours without an IOA
        // match still come back and can still carry file or registry details.
        SelectQuery sq = new SelectQueryImpl(new Table("EDRProcessBehaviour"));
        sq.addSelectColumn(new Column("EDRProcessBehaviour", "*"));
        sq.addSelectColumn(new Column("EDRIOA", "*"));
        sq.addSelectColumn(new Column("IOAMitre", "*"));
        sq.addJoin(new Join("EDRProcessBehaviour", "EDRIOA", new String[]{"PROCESS_BEHAVIOUR_ID"}, new String[]{"AGENT_BEHAVIOUR_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("EDRIOA", "IOAMitre", new String[]{"MITRE_ID"}, new String[]{"MITRE_ID"}, Join.LEFT_JOIN));
        Criteria ProcessEventId = new Criteria(new Column("EDRProcessBehaviour", "PROCESS_EVENT_ID"), processEventId, QueryConstants.EQUAL);
        sq.setCriteria(ProcessEventId);
        DataObject DO = SyMUtil.getPersistence().get(sq);
        if (!DO.isEmpty()) {
            Iterator iterator = DO.getRows("EDRProcessBehaviour");
            while (iterator.hasNext()) {
                Map map = new HashMap();
                Row processBehaviourRow = (Row) iterator.next();
                Long processBehaviourId = processBehaviourRow.getLong("PROCESS_BEHAVIOUR_ID");
                Long eventType = processBehaviourRow.getLong("EVENT_TYPE");
                // The IOA row is found in the fetched DataObject by AGENT_BEHAVIOUR_ID, the join
                // key; null means the behaviour has no IOA match and gets no name, type or
                // description.
                Row edrBehaviour = DO.getRow("EDRIOA", new Criteria(new Column("EDRIOA", "AGENT_BEHAVIOUR_ID"), processBehaviourId, QueryConstants.EQUAL));
                if (edrBehaviour != null) {
                    Long mitreId = edrBehaviour.getLong("MITRE_ID");
                    if (mitreId != null) {
                        Row behaviourMitre = DO.getRow("IOAMitre", new Criteria(new Column("IOAMitre", "MITRE_ID"), mitreId, QueryConstants.EQUAL));
                        String techniqueId = behaviourMitre.getString("TECHNIQUE_ID");
                        String techniqueName = behaviourMitre.getString("TECHNIQUE_NAME");
                        // Keeps the part after the first dot when there is one, else the whole
                        // value: "ab.cd" gives "cd", "ab" gives "ab", and "a.b.c" gives "b". The
                        // technique name is trimmed the same way on the next line.
                        map.put("mitreId", techniqueId.split("\\.")[techniqueId.contains(".") ? 1 : 0]);
                        map.put("mitreName", techniqueName.split("\\.")[techniqueName.contains(".") ? 1 : 0]);
                    }
                    String BehaviourName = edrBehaviour.getString("BEHAVIOR_NAME");
                    String BehaviourDescription = edrBehaviour.getString("DESCRIPTION");
                    int behaviourType = edrBehaviour.getInt("BEHAVIOUR_TYPE");
                    // Behaviour type 1 is labelled "normal" with a "Behavior : " prefix; every
                    // other type is labelled "alertAble" with an "Alert : " prefix.
                    if (behaviourType == 1) {
                        map.put("type", "normal");
                        map.put("name" , "Behavior : " + BehaviourName);
                    } else {
                        map.put("type", "alertAble");
                        map.put("name" , "Alert : " + BehaviourName);
                    }
                    map.put("description", BehaviourDescription);
                }
                // Event types 5 and 2 fetch their file or registry event through EVENT_ID with a
                // separate query per behaviour row; for other types no event details are added.
                if (eventType == 5) {
                    SelectQuery fileEvent = new SelectQueryImpl(Table.getTable("EDRProcessBehaviour"));
                    fileEvent.addSelectColumn(new Column("EDRFileEvent", "*"));
                    fileEvent.addSelectColumn(new Column("EDRProcessBehaviour", "*"));
                    fileEvent.addJoin(new Join("EDRProcessBehaviour", "EDRFileEvent", new String[]{"EVENT_ID"}, new String[]{"FILE_EVENT_ID"}, Join.LEFT_JOIN));
                    Criteria processBehaviourIdCriteria = new Criteria(new Column("EDRProcessBehaviour", "PROCESS_BEHAVIOUR_ID"), processBehaviourId, QueryConstants.EQUAL);
                    Criteria processEventIdCriteria = new Criteria(new Column("EDRProcessBehaviour", "PROCESS_EVENT_ID"), processEventId, QueryConstants.EQUAL);
                    fileEvent.setCriteria(processBehaviourIdCriteria.and(processEventIdCriteria));
                    DataObject DataObject1 = SyMUtil.getPersistence().get(fileEvent);
                    if (!DataObject1.isEmpty()) {
                        Row FileEventRow = DataObject1.getRow("EDRFileEvent");
                        int behaviourOperation = FileEventRow.getInt("FILE_OPERATION");
                        String behaviourFilePath = FileEventRow.getString("FILE_PATH");
                        map.put("behaviourEventType", "File Event");
                        // The int operation code goes through a String to a long for the constant
                        // lookup, so 4 becomes "4" and then 4L.
                        map.put("behaviourOperation", EDRFileOperationConstant.getFileOperation(Long.parseLong(String.valueOf(behaviourOperation))));
                        map.put("behaviourFilePath", behaviourFilePath);
                    }
                } else if (eventType == 2) {
                    SelectQuery registryEvent = new SelectQueryImpl(Table.getTable("EDRProcessBehaviour"));
                    registryEvent.addSelectColumn(new Column("EDRRegistryEvent", "*"));
                    registryEvent.addSelectColumn(new Column("EDRProcessBehaviour", "*"));
                    registryEvent.addJoin(new Join("EDRProcessBehaviour", "EDRRegistryEvent", new String[]{"EVENT_ID"}, new String[]{"REGISTRY_EVENT_ID"}, Join.LEFT_JOIN));
                    Criteria processBehaviourIdCriteria = new Criteria(new Column("EDRProcessBehaviour", "PROCESS_BEHAVIOUR_ID"), processBehaviourId, QueryConstants.EQUAL);
                    Criteria processEventIdCriteria = new Criteria(new Column("EDRProcessBehaviour", "PROCESS_EVENT_ID"), processEventId, QueryConstants.EQUAL);
                    registryEvent.setCriteria(processBehaviourIdCriteria.and(processEventIdCriteria));
                    DataObject DataObject1 = SyMUtil.getPersistence().get(registryEvent);
                    if (!DataObject1.isEmpty()) {
                        Row registryEventRow = DataObject1.getRow("EDRRegistryEvent");
                        int behaviourOperation = registryEventRow.getInt("NOTIFY_CLASS");
                        String behaviourFilePath = registryEventRow.getString("COMPLETE_PATH");
                        map.put("behaviourEventType", "Registry Event");
                        map.put("behaviourOperation", EDRRegistryNotifyClassConstant.getNotifyClass(Long.parseLong(String.valueOf(behaviourOperation))));
                        map.put("behaviourFilePath", behaviourFilePath);
                    }
                }
                // A behaviour with no IOA row and no file or registry details yields an empty map,
                // which is skipped so the list holds only rows with content.
                if (!map.isEmpty()) {
                    array.add(map);
                }
            }
        }
        return array;
    }

    /**
     * Finds the alertable IOA rule linked to a process event through ProcessEventToSusEvent,
     * EDRSuspiciousEvent and EDRBehaviourAlert. The BEHAVIOUR_TYPE filter means "type" is always
     * "alertAble". Only the first EDRIOA row of the DataObject is read, so when several rules
     * match, one map still comes back; no match gives an empty map.
     */
    public Map getBehaviourAlertRuleIdDetails(final Long processEventId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("ProcessEventToSusEvent"));
        sq.addSelectColumn(new Column("ProcessEventToSusEvent", "*"));
        sq.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
        sq.addSelectColumn(new Column("EDRBehaviourAlert", "*"));
        sq.addSelectColumn(new Column("EDRIOA", "*"));
        sq.addSelectColumn(new Column("IOAMitre", "*"));
        sq.addJoin(new Join("ProcessEventToSusEvent", "EDRSuspiciousEvent", new String[]{"SUP_EVENT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("EDRSuspiciousEvent", "EDRBehaviourAlert", new String[]{"SUP_EVENT_ID"}, new String[]{"SUSP_EVENT_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("EDRBehaviourAlert", "EDRIOA", new String[]{"ALERT_RULE_ID"}, new String[]{"AGENT_BEHAVIOUR_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("EDRIOA", "IOAMitre", new String[]{"MITRE_ID"}, new String[]{"MITRE_ID"}, Join.LEFT_JOIN));
        Criteria ProcessEventId = new Criteria(new Column("ProcessEventToSusEvent", "PROCESS_EVENT_ID"), processEventId, QueryConstants.EQUAL);
        // Placing an EDRIOA column in the WHERE criteria drops rows where the left join to EDRIOA
        // found nothing.
        Criteria behaviourType = new Criteria(new Column("EDRIOA", "BEHAVIOUR_TYPE"), ALERTABLE_TYPE, QueryConstants.EQUAL);
        sq.setCriteria(ProcessEventId.and(behaviourType));
        DataObject DO = SyMUtil.getPersistence().get(sq);
        Map map = new HashMap();
        if(!DO.isEmpty() ) {
            Row edrBehaviour = DO.getRow("EDRIOA");
            if (edrBehaviour != null) {
                Long mitreId = edrBehaviour.getLong("MITRE_ID");
                if(mitreId != null)
                {
                    Row behaviourMitre = DO.getRow("IOAMitre", new Criteria(new Column("IOAMitre", "MITRE_ID"), mitreId, QueryConstants.EQUAL));
                    String techniqueId = behaviourMitre.getString("TECHNIQUE_ID");
                    String techniqueName = behaviourMitre.getString("TECHNIQUE_NAME");
                    map.put("mitreId", techniqueId.split("\\.")[techniqueId.contains(".") ? 1 : 0]);
                    map.put("mitreName", techniqueName.split("\\.")[techniqueName.contains(".") ? 1 : 0]);
                }
                String BehaviourName = edrBehaviour.getString("BEHAVIOR_NAME");
                String BehaviourDescription = edrBehaviour.getString("DESCRIPTION");
                map.put("type", "alertAble");
                map.put("name" , "Alert : " + BehaviourName);
                map.put("description", BehaviourDescription);
            }
        }
        return map;
    }

    private Criteria incidentCriteria(Long incidentId) {
        return new Criteria(new Column("MEEDRIncident","INCIDENT_ID"),incidentId,QueryConstants.EQUAL);
    }

    /**
     * Runs the query over its own connection and returns the Integer under the alias alais,
     * keeping the value of the last row read: rows holding 3 and then 5 give 5, and no rows give
     * 0. A value that is not an Integer, or any query error, is logged and the count stays at its
     * last assigned value. The DataSet and connection are closed in finally, and close failures
     * are only logged.
     */
    private Integer getIncidentAlertCount(SelectQuery selectQuery,String alais) {

        Integer alertCount = 0;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
            try {
                conn = relAPI.getConnection();
                ds = relAPI.executeQuery(selectQuery , conn);
                while (ds.next()) {
                    alertCount = (Integer)ds.getValue(alais);
                }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while getting getIncidentAlerts",e);
        }
        finally {
            try {
                if(ds!=null)
                    ds.close();
                if(conn!=null)
                    conn.close();
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in EDRIncidentUtil ....", ex);
            }
        }
        return alertCount;

    }

    /**
     * Same flow as getIncidentAlertCount with the alias fixed to "INCIDENT_ALERT_COUNT", the alias
     * getAlertsCountsSQ gives its count column; it returns the last row's value, or 0 when there
     * are no rows or on error.
     */
    private Integer getIncidentDevicesCount(SelectQuery selectQuery) {
        Integer alertCount = 0;
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        try
        {
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(selectQuery , conn);
            while (ds.next()) {
                alertCount =(Integer) ds.getValue("INCIDENT_ALERT_COUNT");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while getting getIncidentDevicesCount",e);
        }
        finally {
            try {
                if(ds!=null) {
                    ds.close();
                }
                if(conn!=null) {
                    conn.close();
                }
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while closing connection in EDRIncidentUtil ....", ex);
            }
        }
        return alertCount;
    }

    /**
     * Wraps the per-component query for one incident as the derived table "CustomComponentTable",
     * so an outer query can join or select from it.
     */
    public DerivedTable getInfectedDevicesCount(Long incidentId) {
        SelectQuery selectQuery  = getComponentAlertsCountsSQ(incidentId);
        DerivedTable customComponentAlertsCount = new DerivedTable("CustomComponentTable",selectQuery);
        return customComponentAlertsCount;
    }

    /**
     * Yields one row per COMPONENT_ID of the incident: ALERT_COUNT counts mapped alerts,
     * ALERT_RAISED_TIME is the earliest DETECTION_TIME, PROCESS_STARTED_TIME the earliest process
     * EVENT_TIME and RECOVERY_STATUS the highest RESTORE_STATUS. For example, component 7 with
     * three alerts detected at 50, 20 and 40 gives ALERT_COUNT 3 and ALERT_RAISED_TIME 20. All
     * joins are inner, so alerts without a process event row are not counted.
     */
    private SelectQuery getComponentAlertsCountsSQ(Long incidentId) {
        Table incidentTable  = new Table("MEEDRIncident");
        SelectQuery selectQuery = new SelectQueryImpl(incidentTable);
        Column incidentIdCol = new Column("MEEDRIncident","INCIDENT_ID");
        Column incidentIdColCount  = new Column("EDRIncidentAlertMapping","ALERT_ID").count();
        Column componentCol  = new Column("EDRSuspiciousEvent","COMPONENT_ID");
        Column allColumns = new Column("EDRSuspiciousEvent","*");
        Column alertTimeCol  = new Column("EDRSuspiciousEvent","DETECTION_TIME").minimum();
        Column processStartedTimeCol = new Column("EDRProcessEvent","EVENT_TIME").minimum();
        Column recoveryStatusColumn =  new Column("EDRSuspiciousEvent", "RESTORE_STATUS").maximum();
        incidentIdColCount.setColumnAlias("ALERT_COUNT");
        alertTimeCol.setColumnAlias("ALERT_RAISED_TIME");
        processStartedTimeCol.setColumnAlias("PROCESS_STARTED_TIME");
        recoveryStatusColumn.setColumnAlias("RECOVERY_STATUS");
        selectQuery.addSelectColumn(incidentIdColCount);
        selectQuery.addSelectColumn(componentCol);
        selectQuery.addSelectColumn(alertTimeCol);
        selectQuery.addSelectColumn(processStartedTimeCol);
        selectQuery.addSelectColumn(recoveryStatusColumn);
        Criteria criteria = new Criteria(incidentIdCol,incidentId,QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        Join incidentToAlertJoin = new Join("MEEDRIncident","EDRIncidentAlertMapping",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},Join.INNER_JOIN);
        Join alertToSuspJoin  = new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent",new String[]{"ALERT_ID"},new String[]{"SUP_EVENT_ID"},Join.INNER_JOIN);
        Join suspToEventJoin =  new Join("EDRSuspiciousEvent", "EDRProcessEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(incidentToAlertJoin);
        selectQuery.addJoin(alertToSuspJoin);
        selectQuery.addJoin(suspToEventJoin);
        List grpByList = new ArrayList();
        grpByList.add(componentCol);
        GroupByClause groupByClause = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(groupByClause);
        return selectQuery;
    }

    /**
     * Yields one row per incident with the number of its mapping rows under the alias
     * INCIDENT_ALERT_COUNT; the inner join leaves out incidents without any mapping row.
     */
    private SelectQuery getAlertsCountsSQ(Long loginId){
        Table incidentTable  = new Table("MEEDRIncident");
        SelectQuery selectQuery = new SelectQueryImpl(incidentTable);
        Column incidentIdCol = new Column("MEEDRIncident","INCIDENT_ID");
        Column incidentIdColCount  = new Column("EDRIncidentAlertMapping","INCIDENT_ID").count();
        incidentIdColCount.setColumnAlias("INCIDENT_ALERT_COUNT");
        selectQuery.addSelectColumn(incidentIdCol);
        selectQuery.addSelectColumn(incidentIdColCount);
        Join incidentToAlertJoin = new Join("MEEDRIncident","EDRIncidentAlertMapping",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},Join.INNER_JOIN);
        selectQuery.addJoin(incidentToAlertJoin);
        List grpByList = new ArrayList();
        grpByList.add(incidentIdCol);
        GroupByClause groupByClause = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(groupByClause);
        return selectQuery;
    }

    /**
     * Wraps the per-incident alert count query as the derived table "AlertCountTable" for use
     * inside another query.
     */
    public DerivedTable getAlertsCounts(Long  loginId) {
        SelectQuery selectQuery  = getAlertsCountsSQ(loginId);
        DerivedTable alertCountTable = new DerivedTable("AlertCountTable",selectQuery);
        return alertCountTable;
    }

    /**
     * Yields one row per incident with INFECTED_DEVICES_COUNT as the number of distinct
     * components, the alert count under the alias "MEEDRIncident.STORY_VIEW_COUNT" and the highest
     * SEVERITY as INCIDENT_SEVERITY. For example, alerts on components 4, 4 and 9 give 2 infected
     * devices and 3 alerts. The final inner join to Resource drops alerts whose component has no
     * Resource row. Login scoping here goes through getEDRRBCAUsingCG rather than
     * getRBCAQueryUsingCG, and the group by clause is set after that call.
     */
    private SelectQuery getIncidentInfectedDevicesCountSQ(Long loginId,Range range){
        Table incidentTable  = new Table("MEEDRIncident");
        SelectQuery selectQuery = new SelectQueryImpl(incidentTable);
        Column incidentIdCol = new Column("MEEDRIncident","INCIDENT_ID");
        Column componentsCol = new Column("EDRSuspiciousEvent","COMPONENT_ID");
        Column componentsColCount  = componentsCol.distinct().count();
        componentsColCount.setColumnAlias("INFECTED_DEVICES_COUNT");
        Column alertsCol = new Column("EDRIncidentAlertMapping","ALERT_ID");
        Column alertsColCount =  alertsCol.count();
        alertsColCount.setColumnAlias("MEEDRIncident.STORY_VIEW_COUNT");
        Column severity = new Column("EDRSuspiciousEvent","SEVERITY").maximum();
        severity.setColumnAlias("INCIDENT_SEVERITY");
        selectQuery.addSelectColumn(incidentIdCol);
        selectQuery.addSelectColumn(componentsColCount);
        selectQuery.addSelectColumn(alertsColCount);
        selectQuery.addSelectColumn(severity);
        Join incidentToAlertJoin = new Join("MEEDRIncident","EDRIncidentAlertMapping",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},Join.INNER_JOIN);
        Join alertToSuspJoin  = new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent",new String[]{"ALERT_ID"},new String[]{"SUP_EVENT_ID"},Join.LEFT_JOIN);
        selectQuery.addJoin(incidentToAlertJoin);
        selectQuery.addJoin(alertToSuspJoin);
        selectQuery.addJoin(new Join("EDRSuspiciousEvent","ManagedEDRComponent",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ManagedEDRComponent","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
        selectQuery = EDRRBCAUtil.getInstance().getEDRRBCAUsingCG(selectQuery,loginId);
        List grpByList = new ArrayList();
        grpByList.add(incidentIdCol);
        GroupByClause groupByClause = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(groupByClause);
        if(range!=null) {
            selectQuery.setRange(range);
        }
        return selectQuery;
    }

    /**
     * Wraps the per-incident infected-device query as the derived table
     * "CustomInfectedDevicesTable"; a non-null range pages the inner query.
     */
    public DerivedTable getIncidentInfectedDevicesCount(final Long loginId, final Range range) {

        SelectQuery selectQuery  = getIncidentInfectedDevicesCountSQ(loginId,range);
        DerivedTable infectedDevices = new DerivedTable("CustomInfectedDevicesTable",selectQuery);
        return infectedDevices;
    }

    /**
     * Returns the localized yes or no text from the I18N keys dc.common.YES and dc.common.NO.
     */
    private String isSigned(boolean value){

        if(value){
            return I18N.getMsg("dc.common.YES", new Object[0]);
        }
        return I18N.getMsg("dc.common.NO", new Object[0]);
    }

    /**
     * Fills the summary bean from the first MEEDRIncident, Resource and EDRProcessInfo rows of the
     * login-scoped query, then runs two more queries for the component and alert counts. The query
     * sorts SEVERITY with the ascending flag true, and the severity comes from the first
     * EDRSuspiciousEvent row. An empty result leaves the bean unset, and an exception midway
     * returns the bean filled up to that point.
     */
    public EDRIncidentSummaryBean getIncidentDetails(final Long incidentId, final Long loginId) {

        EDRIncidentSummaryBean summaryBean  = new EDRIncidentSummaryBean();
        try {
            SelectQuery selectQuery = getIncidentSummarySQ(incidentId,loginId);
            DataObject DO = SyMUtil.getPersistence().get(selectQuery);
            if(!DO.isEmpty()){
                Row incidentRow = DO.getRow("MEEDRIncident");
                summaryBean.setIncidentName((String)incidentRow.get("NAME"));
                summaryBean.setLastDetectionTime(Utils.getTime((Long)incidentRow.get("LAST_OCCURRENCE_TIME")));
                summaryBean.setIncidentStatus((Integer)incidentRow.get("INCIDENT_STATUS"));
                summaryBean.setIncidentTicketStatus((Integer)incidentRow.get("TICKET_STATUS"));
                summaryBean.setIncidentRemarks((String)incidentRow.get("REMARKS"));
                summaryBean.setFirstInfectedTime(Utils.getTime((Long)incidentRow.get("FIRST_OCCURRENCE_TIME")));
                Row resourceRow = DO.getRow("Resource");
                summaryBean.setFirstInfectedDevice((String)resourceRow.get("NAME"));
                Row processRow = DO.getRow("EDRProcessInfo");
                // IS_SIGNED is cast to Boolean and unboxed, so a null value throws and ends
                // filling at this step.
                boolean isSignedTrue=(Boolean)processRow.get("IS_SIGNED");
                summaryBean.setProcessSigned(isSigned(isSignedTrue));
                summaryBean.setSignAlgorithm((String)processRow.get("SIGN_ALGORITHM"));
                summaryBean.setSignerName((String)processRow.get("PUBLISHER"));
                summaryBean.setProcessSHA256((String)processRow.get("SHA256"));
                summaryBean.setCompany(filterSpecialChar((String)processRow.get("COMPANY")));
                summaryBean.setProduct(filterSpecialChar((String)processRow.get("PRODUCT")));
                summaryBean.setDescription(filterSpecialChar((String)processRow.get("DESCRIPTION")));
                summaryBean.setFileType((String)processRow.get("FILE_TYPE_EXT"));
                summaryBean.setProductVersion((String)processRow.get("PRODUCT_VERSION"));
                summaryBean.setFileOriginalName((String)processRow.get("ORG_FILE_NAME"));
                summaryBean.setInternalName((String)processRow.get("INTERNAL_NAME"));
                summaryBean.setCopyRights(filterSpecialChar((String)processRow.get("COPY_RIGHTS")));
                summaryBean.setInfectedComponentsCount(getInfectedDevicesCountInt(incidentId, loginId));
                summaryBean.setAlertsCount(getIncidentAlertsCount(incidentId, loginId));
                summaryBean.setDetectionSource(incidentRow.get("TYPE").toString());
                Row suspRow = DO.getFirstRow("EDRSuspiciousEvent");
                summaryBean.setSeverity(suspRow.getInt("SEVERITY").toString());
            }
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception while getting incident details(handler)",exp);
        }
        return summaryBean;
    }

    public String filterSpecialChar(String inputString) {
        Pattern asciiPattern = Pattern.compile("[^\\p{ASCII}]");
        String asciiString = "";
        if (inputString != null) {
            Matcher matcher = asciiPattern.matcher(inputString);
            asciiString = matcher.replaceAll("");
        }
        return asciiString;
    }

    /**
     * Joins the incident to its process info and, through its mapped alerts, to the component and
     * resource rows. The joins after the left join to EDRSuspiciousEvent are inner, so alerts
     * without a component or resource drop out. The incident criterion is ANDed on after
     * getRBCAQueryUsingCG, and rows sort by SEVERITY with the ascending flag true.
     */
    private SelectQuery getIncidentSummarySQ(final Long incidentId,final Long loginId) {
        Table incidentTable = new Table("MEEDRIncident");
        SelectQuery selectQuery = new SelectQueryImpl(incidentTable);
        Column incidentColumn = new Column("MEEDRIncident","*");
        Column processInfoColumn = new Column("EDRProcessInfo","*");
        Column resourceColumn = new Column("Resource","*");
        Column suspIdColumn =  new Column("EDRSuspiciousEvent","SUP_EVENT_ID");
        Column severityColumn = new Column("EDRSuspiciousEvent","SEVERITY");
        selectQuery.addSelectColumn(incidentColumn);
        selectQuery.addSelectColumn(processInfoColumn);
        selectQuery.addSelectColumn(resourceColumn);
        selectQuery.addSelectColumn(suspIdColumn);
        selectQuery.addSelectColumn(severityColumn);
        Join incidentProcessJoin = new Join("MEEDRIncident","EDRProcessInfo",new String[]{"PROCESS_ID"},new String[]{"PROCESS_ID"},Join.INNER_JOIN);
        Join incidentToAlertJoin = new Join("MEEDRIncident","EDRIncidentAlertMapping",new String[]{"INCIDENT_ID"},new String[]{"INCIDENT_ID"},Join.INNER_JOIN);
        Join alertToSuspJoin  = new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent",new String[]{"ALERT_ID"},new String[]{"SUP_EVENT_ID"},Join.LEFT_JOIN);
        Join incidentComponentJoin = new Join("EDRSuspiciousEvent","ManagedEDRComponent",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN);
        Join componentResourceJoin = new Join("ManagedEDRComponent","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
        selectQuery.addJoin(incidentProcessJoin);
        selectQuery.addJoin(incidentToAlertJoin);
        selectQuery.addJoin(alertToSuspJoin);
        selectQuery.addJoin(incidentComponentJoin);
        selectQuery.addJoin(componentResourceJoin);
        selectQuery = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(selectQuery,loginId);
        Criteria incidentCriteria =   new Criteria(new Column("MEEDRIncident","INCIDENT_ID"),incidentId,QueryConstants.EQUAL);
        selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery,incidentCriteria);
        selectQuery.addSortColumn(new SortColumn(severityColumn,true));
        return selectQuery;

    }

    /**
     * Returns the incident's NAME, or null when the query fails or finds nothing: getRow then
     * returns null and the following get throws, which is caught and logged at INFO.
     */
    public String getIncidentName(Long incidentId){
        SelectQuery selectQuery = getIncidentSelectQuery(incidentId);
        String incidentName = null;
        try{
            DataObject DO = SyMUtil.getPersistence().get(selectQuery);
            Row incidentRow = DO.getRow("MEEDRIncident");
            incidentName =(String) incidentRow.get("NAME");
        }catch(Exception e){
            logger.log(Level.INFO,"Exception in fetching the incident details ",e);
        }
        return incidentName;

    }

    /**
     * Selects only INCIDENT_ID and NAME for the one incident, which is all getIncidentName reads.
     */
    public SelectQuery getIncidentSelectQuery(Long incidentId) {
        Table incidentTable = new Table("MEEDRIncident");
        SelectQuery selectQuery = new SelectQueryImpl(incidentTable);
        selectQuery.addSelectColumn(new Column("MEEDRIncident","INCIDENT_ID"));
        selectQuery.addSelectColumn(new Column("MEEDRIncident","NAME"));
        selectQuery.setCriteria(incidentIdCriteria(incidentId));
        return selectQuery;
    }

    /**
     * Only EventLogConstants.INCIDENT_TICKET_FALSE_POSITIVE maps to "FalsePositive"; every other
     * value, not one specific value, maps to "TruePositive".
     */
    public String getIncidentTicketStatusString(Integer incidentTicketStatus) {

        if(incidentTicketStatus == EventLogConstants.INCIDENT_TICKET_FALSE_POSITIVE) {
            return "FalsePositive";
        }
        else{
            return "TruePositive";
        }
    }

    /**
     * Counts the incident's mapping rows, grouped by INCIDENT_ID and scoped to the login; the left
     * joins bring in the suspicious event and component tables before the scoping call. Here the
     * incident criterion is added before getRBCAQueryUsingCG, the reverse of the other builders.
     * The alias reuses the name INFECTED_DEVICES_COUNT although the column counts alerts, and an
     * incident with no visible rows gives no group row, so the count is 0.
     */
    private int getAlertsCount(Long incidentId, Long loginId) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("EDRIncidentAlertMapping"));
        Column incidentCol = new Column("EDRIncidentAlertMapping","INCIDENT_ID");
        Column alertsColCount  = new Column("EDRIncidentAlertMapping","INCIDENT_ID").count();
        alertsColCount.setColumnAlias("INFECTED_DEVICES_COUNT");
        selectQuery.addSelectColumn(incidentCol);
        selectQuery.addSelectColumn(alertsColCount);
        selectQuery.addJoin(new Join("EDRIncidentAlertMapping","EDRSuspiciousEvent",new String[]{"ALERT_ID"},new String[]{"SUP_EVENT_ID"},Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("EDRSuspiciousEvent","ManagedEDRComponent",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.LEFT_JOIN));
        Criteria RBCACriteria = new Criteria(new Column("EDRIncidentAlertMapping","INCIDENT_ID"),incidentId,QueryConstants.EQUAL);
        selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery,RBCACriteria);
        selectQuery = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(selectQuery, loginId);
        List grpByList = new ArrayList<>();
        grpByList.add(incidentCol);
        GroupByClause grpBY = new GroupByClause(grpByList);
        selectQuery.setGroupByClause(grpBY);
        return getIncidentAlertCount(selectQuery,alertsColCount.getColumnAlias());
    }

    /**
     * Runs the alert details query and converts its rows into AlertDetailsBean objects; no
     * EDRSuspiciousEvent rows give an empty list, and database errors are thrown to the caller.
     */
    public List getAlertDetailsIncident(final Long incidentId, final PaginationBean paginationBean, final Long loginId) throws Exception {
        DataObject dataObject =  SyMUtil.getPersistence().get(getAlertDetailsSelectQuery(incidentId,paginationBean,loginId));
        List alertsList = new ArrayList();
        if(dataObject.size("EDRSuspiciousEvent")>0){
            alertsList  =  getAlertDetailsIncidentBatchWise(dataObject);
        }
        return alertsList;

    }

    /**
     * Starts from EDRSuspiciousEvent with inner joins to the mapping, component and resource
     * tables, so every alert returned has a device name, and left joins to the process event and
     * behaviour tables, which may be missing. Login scoping comes first, then the incident
     * criterion. With a null paginationBean there is no sort and no range, so all of the
     * incident's visible alerts come back.
     */
    public SelectQuery getAlertDetailsSelectQuery(Long incidentId, PaginationBean paginationBean,Long loginId) {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
        selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","SUP_EVENT_ID"));
        selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","AGENT_ACTION"));
        selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","REPORTED_TIME"));
        selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","AVAILABLE_DATA"));
        selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","PROCESS_EVENT_ID"));
        selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","COMPONENT_ID"));
        selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping","ALERT_UNIQUE_VALUE_ID"));
        selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping","ALERT_ID"));
        selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping","REASON"));
        selectQuery.addSelectColumn(new Column("ManagedEDRComponent","COMPONENT_ID"));
        selectQuery.addSelectColumn(new Column("ManagedEDRComponent","RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("EDRProcessEvent","PROCESS_EVENT_ID"));
        selectQuery.addSelectColumn(new Column("EDRProcessEvent","IMAGE_PATH"));
        selectQuery.addSelectColumn(new Column("EDRBehaviourAlert","SUSP_EVENT_ID"));
        selectQuery.addSelectColumn(new Column("EDRBehaviourAlert","ALERT_RULE_ID"));
        selectQuery.addSelectColumn(new Column("EDRIOA","BEHAVIOUR_ID"));
        selectQuery.addSelectColumn(new Column("EDRIOA","AGENT_BEHAVIOUR_ID"));
        selectQuery.addSelectColumn(new Column("EDRIOA","BEHAVIOR_NAME"));
        selectQuery.addSelectColumn(new Column("Resource","RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column("Resource","NAME"));
        Join incidentAlertEdrSuspicious =  new Join("EDRSuspiciousEvent","EDRIncidentAlertMapping",new String[]{"SUP_EVENT_ID"},new String[]{"ALERT_ID"},Join.INNER_JOIN);
        Join suspiciousEventManagededr = new Join("EDRSuspiciousEvent","ManagedEDRComponent",new String[]{"COMPONENT_ID"},new String[]{"COMPONENT_ID"},Join.INNER_JOIN);
        Join managedEdrResource  = new Join("ManagedEDRComponent","Resource",new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN);
        Join susEventProcessEvent = new Join("EDRSuspiciousEvent","EDRProcessEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, Join.LEFT_JOIN);
        Join alertableBehaviour = new Join("EDRIncidentAlertMapping", "EDRBehaviourAlert", new String[]{"ALERT_ID"}, new String[]{"SUSP_EVENT_ID"}, Join.LEFT_JOIN);
        Join behaviourIOA = new Join("EDRBehaviourAlert", "EDRIOA", new String[]{"ALERT_RULE_ID"}, new String[]{"AGENT_BEHAVIOUR_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(incidentAlertEdrSuspicious);
        selectQuery.addJoin(suspiciousEventManagededr);
        selectQuery.addJoin(managedEdrResource);
        selectQuery.addJoin(susEventProcessEvent);
        selectQuery.addJoin(alertableBehaviour);
        selectQuery.addJoin(behaviourIOA);
        selectQuery = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(selectQuery,loginId);
        Criteria incidentCriteria = new Criteria(new Column("EDRIncidentAlertMapping","INCIDENT_ID"),incidentId,QueryConstants.EQUAL);
        selectQuery = EDRDBUtil.getInstance().addAndCriteriaToSQ(selectQuery,incidentCriteria);
        if(paginationBean!=null){
            selectQuery.addSortColumn(new SortColumn(new Column("EDRIncidentAlertMapping","ALERT_ID"),true));
            // Paged results sort by ALERT_ID with the ascending flag true so that consecutive
            // pages follow one stable order.
            selectQuery.setRange(new Range(paginationBean.getRangeIndex(),paginationBean.getLimit()));
        }
        return selectQuery;
    }

    /**
     * Builds one bean per EDRSuspiciousEvent row, looking up the related component, resource,
     * mapping, behaviour and process rows inside the same DataObject by their join keys instead of
     * running new queries. AVAILABLE_DATA 1 marks the process tree unavailable and any other value
     * available. For example, REASON 0 with IMAGE_PATH "C:\\tools\\x.exe" gives the alert name
     * "x.exe".
     */
    public List getAlertDetailsIncidentBatchWise(final DataObject dataObject) throws DataAccessException {

        List beanList = new ArrayList();
        Iterator itr = dataObject.getRows("EDRSuspiciousEvent");
        while(itr.hasNext()) {
            Row row = (Row) itr.next();
            AlertDetailsBean bean  = new AlertDetailsBean();
            Long supEventId = row.getLong("SUP_EVENT_ID");
            Long processEventId = row.getLong("PROCESS_EVENT_ID");
            Long componentId = row.getLong("COMPONENT_ID");
            int status = row.getInt("AVAILABLE_DATA");
            bean.setActionTaken(row.getInt("AGENT_ACTION").toString());
            bean.setReportedTime(Utils.getTime(row.getLong("REPORTED_TIME")));
            bean.setAlertId(supEventId.toString());
            if(status == 1) {
                bean.setProcessTreeAvailable("FALSE");
            } else {
                bean.setProcessTreeAvailable("TRUE");
            }
            // The component row supplies RESOURCE_ID, which then selects the Resource row holding
            // the device name; both rows exist because these joins are inner in
            // getAlertDetailsSelectQuery.
            Long resource_id = dataObject.getRow("ManagedEDRComponent", new Criteria(new Column("ManagedEDRComponent","COMPONENT_ID"),componentId,QueryConstants.EQUAL)).getLong("RESOURCE_ID");
            String deviceName = dataObject.getRow("Resource",new Criteria(new Column("Resource","RESOURCE_ID"),resource_id,QueryConstants.EQUAL)).getString("NAME");
            bean.setDeviceName(deviceName);
            // The mapping row is matched on ALERT_ID equal to the suspicious event id, the same
            // key the query joins on, and its REASON decides how the alert is named.
            int type = dataObject.getRow("EDRIncidentAlertMapping", new Criteria(new Column("EDRIncidentAlertMapping","ALERT_ID"),supEventId,QueryConstants.EQUAL)).getInt("REASON");
            bean.setAlertType(String.valueOf(type));
            bean.setMainProcessEventId(processEventId.toString());
            // For REASON 2 the name starts as "Unknown Behavior" and is replaced only when both
            // the behaviour alert row and its IOA row exist.
            if(type == 2) {
                bean.setAlertName("Unknown Behavior");
                Row edrbehaviourRow = dataObject.getRow("EDRBehaviourAlert",new Criteria(new Column("EDRBehaviourAlert","SUSP_EVENT_ID"),supEventId,QueryConstants.EQUAL));
                if(edrbehaviourRow!=null) {
                    // ALERT_RULE_ID goes through toString before parseLong so the criterion gets a
                    // Long whatever numeric type the row holds: a stored 42 becomes "42" and then
                    // 42L.
                    Long processBehaviourId = Long.parseLong(edrbehaviourRow.get("ALERT_RULE_ID").toString());   // convert the object via string to long
                    Row edrIOARow = dataObject.getRow("EDRIOA", new Criteria(new Column("EDRIOA","AGENT_BEHAVIOUR_ID"),processBehaviourId,QueryConstants.EQUAL));
                    if (edrIOARow != null) {
                        String behaviourName = edrIOARow.getString("BEHAVIOR_NAME");
                        bean.setAlertName(behaviourName);
                    }
                }
            }
            else {
                Row edrProcessEventRow = dataObject.getRow("EDRProcessEvent", new Criteria(new Column("EDRProcessEvent","PROCESS_EVENT_ID"),processEventId,QueryConstants.EQUAL));
                // getInstance returns the same shared object as this, and the process event row
                // comes from the left join, matched on PROCESS_EVENT_ID.
                String orgFileName = getInstance().transformIncidentName(edrProcessEventRow.getString("IMAGE_PATH"));
                bean.setAlertName(orgFileName);
            }
            beanList.add(bean);
        }
        return beanList;

    }


}
