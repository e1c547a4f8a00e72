/*
 * Carries out an incident message. A success message is routed by its ticketStatus to the false-
 * or true-positive handling in EDRIncidentTicketHandler. After that the verdict is logged,
 * checkAndUpdateHomePageAlert is called for the customer, and, when collection consent is set, the
 * message body is passed to sendMalwareStatus. A failure message is only logged.
 */
package com.me.edr.core.incident.ticket.processor;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detectioncollector.scheduler.EDRDetectionCollectorUtil;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.core.incident.message.EDRIncidentMessage;
import com.me.edr.core.incident.ticket.handler.EDRIncidentTicketHandler;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRIncidentTicketProcessor {

    Logger logger = Logger.getLogger("EDRIncidentLogger");

    public JSONObject processSuccessMessage(EDRIncidentMessage message) {
        JSONObject resultJSON = new JSONObject();
        Long incidentId = message.messageBody.getLong("incidentId");
        int incidentStatus = message.messageBody.getInt("ticketStatus");
        String incidentStatusStr ="";
        // Only ticketStatus 2 is treated as false positive; every other value, including
        // unexpected ones, takes the true-positive path.
        if(incidentStatus == 2 ) {
            incidentStatusStr = "False Positive";
            resultJSON = EDRIncidentTicketHandler.getInstance().processFalsePositiveIncident(message);
        } else {
            incidentStatusStr = "True Positive";
            resultJSON = EDRIncidentTicketHandler.getInstance().processTruePositiveTicket(message);
        }
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Incident Id , Status : {0} , {1}", new Object[] {incidentId, incidentStatusStr});
        EDRIncidentUtil.getInstance().checkAndUpdateHomePageAlert(message.customerId);
        // Boolean.parseBoolean returns false for a missing parameter or any value other than
        // "true" in any letter case, so sending happens only when the parameter is explicitly
        // true.
        if (Boolean.parseBoolean(SyMUtil.getSyMParameter("EDRDetectionCollectorConsent"))) {
            EDRDetectionCollectorUtil.getInstance().sendMalwareStatus(message.messageBody);
        }
        return  resultJSON;
    }

    public JSONObject processFailureMessage(EDRIncidentMessage message) throws EDRMessageException {
        logger.log(Level.SEVERE, "--------------INCIDENT-----TICKET-----FAIL-----------------");
        logger.log(Level.SEVERE, "message::" + message);
        return null;
    }
}
