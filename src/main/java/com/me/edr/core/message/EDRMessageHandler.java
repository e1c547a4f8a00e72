/*
 * Routes each incoming agent message to a handler chosen by its MessageType and builds the JSON
 * reply. processEDRMessage parses the message, gets a fresh handler from getMessageHandler, and
 * calls its success or failure method according to the agent's Status. When an activation, update
 * or deactivation fails, it also adds an event log entry with localized remarks. An
 * EDRMessageException from lookup or handling becomes a failed reply through
 * generateFailureResponse, which also logs an event; otherwise generateSuccessResponse wraps the
 * handler's result.
 */
package com.me.edr.core.message;

import com.adventnet.i18n.I18N;
import com.me.edr.core.agenttoken.processor.EDRAgentTokenResetProcessor;
import com.me.edr.core.detection.processor.EDRRestoreReportMessageProcessor;
import com.me.edr.core.detection.processor.EDRSuspeciousEventMessageProcessor;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.health.EDRComponentHealthHandler;
import com.me.edr.core.health.EDRHealthTrackingMessageProcessor;
import com.me.edr.core.registration.handler.EDRComponentCrashHandler;
import com.me.edr.core.registration.handler.EDRComponentDeactivationHandler;
import com.me.edr.core.registration.handler.EDRComponentInfoLogger;
import com.me.edr.core.registration.handler.EDRComponentRegisterationHandler;
import com.me.edr.core.registration.handler.EDRComponentResourceChangeHandler;
import com.me.edr.core.registration.handler.EDRComponentUninstallHandler;
import com.me.edr.core.registration.handler.EDRComponentUpdateHandler;
import com.me.edr.core.registration.handler.EDRErrorCodeHandler;

import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRMessageHandler {

    private static Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");

    /**
     * Only EDRMessageException is caught, so a JSONException, for example from a failed
     * activation, update or deactivation message with no integer Message.ErrorCode, propagates out
     * of this method.
     */
    public JSONObject processEDRMessage(JSONObject messageJSON, Long customerId) {

        String failureRemarks = null;
        // Built outside the try, so a parsing error here escapes the method instead of becoming a
        // failed reply.
        EDRMessage message = new EDRMessage(messageJSON, customerId);
        try {
            EDRMessageInterface messageHandler = getMessageHandler(message.messageType);

            JSONObject messageResponse;
            // Status in the reply reflects whether handling threw, not the agent's Status: a
            // "failed" agent message that processFailureMessage handles without throwing still
            // gets a "success" reply.
            if(message.isSuccess) {
                messageResponse = messageHandler.processSuccessMessage(message);
            }else{
                messageResponse =  messageHandler.processFailureMessage(message);
                // The remarks take the form "<action>@@@<computer name>@@@<text>", where the text
                // is the I18N message for the key that EDRErrorCodeHandler maps from
                // Message.ErrorCode; for any other message type failureRemarks is still null when
                // logged below.
                if(message.messageType.equals(EDRMessageConstants.COMPONENT_ACTIVATION)){
                    failureRemarks =EDRMessageConstants.ACTIVATION +"@@@"+EDREventLogsUtil.getInstance().getComputerName(message.componentId)+"@@@"+I18N.getMsg(EDRErrorCodeHandler.getInstance().getErrCodeVal(messageJSON.getJSONObject("Message").getInt("ErrorCode")), new Object[0]);
                } else if (message.messageType.equals(EDRMessageConstants.COMPONENT_UPDATE)) {
                    failureRemarks =EDRMessageConstants.UPDATION +"@@@"+EDREventLogsUtil.getInstance().getComputerName(message.componentId)+"@@@"+I18N.getMsg(EDRErrorCodeHandler.getInstance().getErrCodeVal(messageJSON.getJSONObject("Message").getInt("ErrorCode")), new Object[0]);
                } else if (message.messageType.equals(EDRMessageConstants.COMPONENT_DEACTIVATE)) {
                    failureRemarks =EDRMessageConstants.DEACTIVATION +"@@@"+EDREventLogsUtil.getInstance().getComputerName(message.componentId)+"@@@"+I18N.getMsg(EDRErrorCodeHandler.getInstance().getErrCodeVal(messageJSON.getJSONObject("Message").getInt("ErrorCode")), new Object[0]);
                }
                // Reached only after processFailureMessage returned; if it threw, this entry is
                // skipped and the catch path logs its own event instead.
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(message.customerId,message.componentId,null,2,446,"dc.edr.component.failure.remarks_new",failureRemarks));

            }
            return generateSuccessResponse(message, messageResponse);
        } catch (EDRMessageException e) {
            return generateFailureResponse(message, e);
        }
    }

    /**
     * Creates a new handler object on every call; matching is exact and case-sensitive, and any
     * unlisted value throws an exception with no error code.
     */
    private EDRMessageInterface getMessageHandler(String  messageType) throws EDRMessageException {

        EDRMessageInterface messageHandler;
        switch (messageType){
            case EDRMessageConstants.COMPONENT_ACTIVATION :
                messageHandler = new EDRComponentRegisterationHandler();
                break;
            case EDRMessageConstants.COMPONENT_DEACTIVATE :
                messageHandler = new EDRComponentDeactivationHandler();
                break;
            case EDRMessageConstants.COMPONENT_UPDATE :
                messageHandler = new EDRComponentUpdateHandler();
                break;
            case EDRMessageConstants.COMPONENT_UNINSTALLED :
                messageHandler = new EDRComponentUninstallHandler();
                break;
            case EDRMessageConstants.COMPONENT_RESOURCE_CHANGE :
                messageHandler = new EDRComponentResourceChangeHandler();
                break;
            case EDRMessageConstants.COMPONENT_HEALTH :
                messageHandler = new EDRComponentHealthHandler();
                break;
            case EDRMessageConstants.COMPONENT_STALLED :
                messageHandler = new EDRComponentCrashHandler();
                break;
            case EDRMessageConstants.SUSPICIOUS_EVENT_ALERT :
                messageHandler = new EDRSuspeciousEventMessageProcessor();
                break;
            case EDRMessageConstants.SUSPICIOUS_RECOVERY_REPORT :
                messageHandler = new EDRRestoreReportMessageProcessor();
                break;
            case EDRMessageConstants.HEALTH_TRACKING :
                messageHandler = new EDRHealthTrackingMessageProcessor();
                break;
            case EDRMessageConstants.REFRESH_MAINTENANCE_TOKEN :
                messageHandler = new EDRAgentTokenResetProcessor();
                break;
            case EDRMessageConstants.COMPONENT_INFO_LOGGGER :
                messageHandler = new EDRComponentInfoLogger();
                break;
            default:
                throw new EDRMessageException("Not supported message type");
        }

        return messageHandler;
    }

    /**
     * The MessageResponse key is left out when the handler returned null.
     */
    private JSONObject generateSuccessResponse(EDRMessage message, JSONObject messageResponse) {

        JSONObject responseJSON = new JSONObject();
        responseJSON.put(EDRMessageConstants.MESSAGE_TYPE, message.messageType);
        responseJSON.put(EDRMessageConstants.STATUS, EDRMessageConstants.SUCCESS_STATUS);

        if(messageResponse != null) {
            responseJSON.put(EDRMessageConstants.MESSAGE_RESPONSE, messageResponse);
        }
        return responseJSON;
    }

    private JSONObject generateFailureResponse(EDRMessage message, EDRMessageException e) {

        JSONObject responseJSON = new JSONObject();
        responseJSON.put(EDRMessageConstants.MESSAGE_TYPE, message.messageType);
        responseJSON.put(EDRMessageConstants.STATUS, EDRMessageConstants.FAILED_STATUS);

        JSONObject messageResponse = e.getErrorBody();
        responseJSON.put(EDRMessageConstants.MESSAGE_RESPONSE, messageResponse);
        // getFailureMessageRemarks picks an event log key from the message type; activation
        // failures are always logged, with no component id, while other types are logged only when
        // the key is not "eventlogs invalid".
        String remarks = EventLogHandler.getInstance().getFailureMessageRemarks(message.messageType);
        if(message.messageType.equals(EDRMessageConstants.COMPONENT_ACTIVATION)){
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(message.customerId,null,null,2,446,remarks,EDREventLogsUtil.getInstance().getComputerName(message.componentId)));
        } else if(!remarks.equals("eventlogs invalid")){
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(message.customerId,message.componentId,null,2,446,remarks,EDREventLogsUtil.getInstance().getComputerName(message.componentId)));
        }

        return responseJSON;
    }
}
