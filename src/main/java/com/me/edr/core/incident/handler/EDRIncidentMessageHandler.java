/*
 * Turns one incident message into a response by wrapping the raw JSON and customer id in an
 * EDRIncidentMessage, then sending it to the ticket processor's success or failure path according
 * to the message's own status. An EDRMessageException from either path becomes a failed response
 * built here. Other exceptions are not caught, including those thrown while reading the message,
 * since that happens before the try.
 */
package com.me.edr.core.incident.handler;

import com.me.edr.core.incident.message.EDRIncidentMessage;
import com.me.edr.core.incident.ticket.processor.EDRIncidentTicketProcessor;
import com.me.edr.core.message.EDRMessageException;

import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRIncidentMessageHandler {

    private static Logger logger = Logger.getLogger("EDRIncidentLogger");

    public JSONObject processEDRIncidentMessage(JSONObject messageJSON, Long customerId) {
        JSONObject responseJSON;
        EDRIncidentMessage incidentMessage = new EDRIncidentMessage(messageJSON, customerId);
        try {
            EDRIncidentTicketProcessor ticketProcessor = new EDRIncidentTicketProcessor();
            if (incidentMessage.isSuccess) {
                responseJSON = ticketProcessor.processSuccessMessage(incidentMessage);
            } else {
                responseJSON = ticketProcessor.processFailureMessage(incidentMessage);
            }
        } catch (EDRMessageException exp) {
            return generateFailureResponse(incidentMessage, exp);
        }
        return responseJSON;
    }

    /**
     * The result holds the original MessageType, the fixed Status "failed" and the exception's
     * error body under MessageResponse.
     */
    private JSONObject generateFailureResponse(EDRIncidentMessage message, EDRMessageException exception) {
        JSONObject responseJSON = new JSONObject();
        responseJSON.put("MessageType", message.messageType);
        responseJSON.put("Status", "failed");
        JSONObject responseBody = exception.getErrorBody();
        responseJSON.put("MessageResponse", responseBody);
        return responseJSON;
    }

}
