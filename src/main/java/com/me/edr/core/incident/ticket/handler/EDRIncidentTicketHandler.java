/*
 * Applies a true- or false-positive verdict on an incident to that incident's suspicious-event
 * alerts. Both verdict paths fetch the alerts in pages of THRESHOLD ids and write the new ticket
 * and restore status to those rows with updateSuspiciousAlertDetails. They then queue one agent
 * command per alert through callSuspEventCommand and addListOfCommands. Each path repeats until a
 * page comes back short or an update fails, and reports that outcome as ticketsChanged. The
 * handler keeps no per-request state, and callers here reach the one shared instance through
 * getInstance.
 */
package com.me.edr.core.incident.ticket.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.command.EDRCommand;
import com.me.edr.core.command.EDRCommandHandler;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.core.incident.message.EDRIncidentMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRIncidentTicketHandler {

    private Logger logger = Logger.getLogger("EDRIncidentLogger");

    private static EDRIncidentTicketHandler edrIncidentTicketHandler = null;

    /**
     * Page size for fetching alerts: a page of exactly 50 means more alerts may remain, so if
     * pages of 50, 50 and 20 come back, three passes run and the short third page ends the loop.
     */
    private static final int THRESHOLD = 50;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static EDRIncidentTicketHandler getInstance() {
        if (edrIncidentTicketHandler == null) {
            edrIncidentTicketHandler = new EDRIncidentTicketHandler();
        }
        return edrIncidentTicketHandler;
    }

    /**
     * incidentId and suspTicketType are required, and their getters throw if absent, while loginId
     * and action are optional and stay null when missing.
     */
    public JSONObject processTruePositiveTicket(EDRIncidentMessage message) {
        boolean ticketStatus = true;
        JSONObject ticketJSON = new JSONObject();
        JSONObject action = null;
        Long incidentId = message.messageBody.getLong("incidentId");
        Long loginId;
        if (message.messageBody.has("loginId")) {
            loginId = message.messageBody.getLong("loginId");
        } else {
            loginId = null;
        }
        int suspTicketType = message.messageBody.getInt("suspTicketType");
        if (message.messageBody.has("action")) {
            action = message.messageBody.getJSONObject("action");
        }
        boolean getTickets = true;
        while (getTickets) {
            List alertsList = EDRIncidentUtil.getInstance().getAlertsListForIncident(incidentId, suspTicketType, 0, THRESHOLD);
            // Because of short-circuiting, once one update has failed no further update is
            // attempted, and the loop condition below then stops the loop.
            ticketStatus = ticketStatus && updateSuspiciousAlertDetails(alertsList, loginId, suspTicketType, 1);
            // A present action selects command type 6 and is attached to every command; otherwise
            // type 2 is queued with a null action.
            if(action != null) {
                callSuspEventCommand(alertsList, message.customerId, 6,action);
            } else {
                callSuspEventCommand(alertsList, message.customerId, 2,action);
            }
            // the alerts just ticketed leave the query (TICKET_STATUS = 1), so the next page starts at the first row again
            getTickets = ticketStatus && alertsList.size() == THRESHOLD;
        }
        // False here means at least one page update threw.
        ticketJSON.put("ticketsChanged", ticketStatus);
        return ticketJSON;
    }

    /**
     * Loads the suspicious events for the given alerts and queues a command of the given type
     * for each of them, so that the agent can pick up the command and carry out the operation.
     *
     * @param alertsList  ids of the suspicious events
     * @param customerId  customer the commands are added for
     * @param commandType type of command to queue
     * @param subAction   optional action details attached to each command
     */
    public void callSuspEventCommand(List alertsList, Long customerId, int commandType,JSONObject subAction) {
        // Failures here, such as a failed query or a component id that is not a Long, are logged
        // and swallowed, so neither the caller's loop nor ticketsChanged is affected by them.
        try {
            Table suspTable = new Table("EDRSuspiciousEvent");
            SelectQuery selectQuery = new SelectQueryImpl(suspTable);
            selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
            // Only the alerts of the given page are loaded, and an id with no matching row simply
            // produces no command.
            selectQuery.setCriteria(new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), alertsList.toArray(), QueryConstants.IN));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            Iterator itr = dataObject.getRows("EDRSuspiciousEvent");
            List suspCommandsList = new ArrayList();
            while (itr.hasNext()) {
                JSONObject suspiciousEvent = new JSONObject();
                Row suspiciousEventRow = (Row) itr.next();
                suspiciousEvent.put("suspEventID", suspiciousEventRow.get("SUP_EVENT_ID"));
                suspiciousEvent.put("SuspEventUUID", suspiciousEventRow.get("EVENT_UUID"));
                suspiciousEvent.put("componentId", suspiciousEventRow.get("COMPONENT_ID"));
                // With org.json, putting a null value removes the key, so commands built without
                // an action carry no subAction entry.
                suspiciousEvent.put("subAction",subAction);
                suspCommandsList.add(suspiciousEvent);
            }
            addListOfCommands(suspCommandsList, customerId, commandType);
        } catch(Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred in EDRIncidentTicketHandler", exp);
        }
    }

    /**
     * Turns each prepared event JSON into an EDRCommand aimed at its component, with the whole
     * JSON as command data, and submits them together in one bulk call for the customer.
     */
    private void addListOfCommands(List suspCommandsList, Long customerId, int commandType) {
        List commandsList = new ArrayList();
        for (int i = 0; i < suspCommandsList.size(); i++) {
            JSONObject suspiciousEvent = (JSONObject) suspCommandsList.get(i);
            EDRCommand command = new EDRCommand();
            // The cast requires COMPONENT_ID to come back as a Long; anything else throws
            // ClassCastException, which the catch in callSuspEventCommand logs.
            command.componentId = (Long) suspiciousEvent.get("componentId");
            command.commandType = commandType;
            command.commandData = suspiciousEvent;
            commandsList.add(command);
        }
        EDRCommandHandler.getInstance().addBulkCommand(commandsList, customerId);
    }

    /**
     * Same paging loop as the true-positive path, but each page is stored with restore status 5
     * and is always queued as command type 5 without an action.
     */
    public JSONObject processFalsePositiveIncident(EDRIncidentMessage message) {
        JSONObject ticketJSON = new JSONObject();
        boolean ticketStatus = true;
        JSONObject messageBodyJSON=message.messageBody;
        Long incidentId  = message.messageBody.getLong("incidentId");
        Long loginId;
        if (message.messageBody.has("loginId")) {
            loginId = message.messageBody.getLong("loginId");
        } else {
            loginId = null;
        }
        int suspTicketType = message.messageBody.getInt("suspTicketType");
        boolean getTickets = true;
        while (getTickets) {
            List alertsList = EDRIncidentUtil.getInstance().getAlertsListForIncident(incidentId, suspTicketType, 0, THRESHOLD);
            ticketStatus = ticketStatus && updateSuspiciousAlertDetails(alertsList, loginId, suspTicketType, 5);
            callSuspEventCommand(alertsList, message.customerId, 5, null);
            // the alerts just ticketed leave the query (TICKET_STATUS = 1), so the next page starts at the first row again
            getTickets = ticketStatus && alertsList.size() == THRESHOLD;
        }
        ticketJSON.put("ticketsChanged",ticketStatus);
        return ticketJSON;
    }

    /**
     * Sets TICKET_STATUS to the given status (callers pass suspTicketType), RESTORE_STATUS to
     * restoreStatus, and one timestamp, read once before the query, on every listed alert. It
     * returns true whenever the update runs without throwing, however many rows changed; any
     * exception is logged and yields false.
     */
    public boolean updateSuspiciousAlertDetails(List alertsList, Long loginId, int ticketStatus, int restoreStatus) {
        boolean ticketsModified = false;
        Long currentTime = SyMUtil.getCurrentTime();
        try {
            UpdateQuery updateQuery =  new UpdateQueryImpl("EDRSuspiciousEvent");
            updateQuery.setCriteria(new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), alertsList.toArray(), QueryConstants.IN));
            updateQuery.setUpdateColumn("TICKET_STATUS", ticketStatus);
            updateQuery.setUpdateColumn("LAST_UPDATED_TIME", currentTime);
            updateQuery.setUpdateColumn("RESTORE_STATUS", restoreStatus);
            SyMUtil.getPersistence().update(updateQuery);
            ticketsModified = true;
        } catch(Exception exp) {
            logger.log(Level.SEVERE,"Exception occurred in IncidentTicketHandler", exp);
        }
        return ticketsModified;
    }
}
