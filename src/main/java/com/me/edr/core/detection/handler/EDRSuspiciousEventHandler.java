/*
 * Stores the process image details of a suspicious-event message first, then passes the returned
 * map of long IDs, together with the message, to an event handler chosen by the message's alert
 * version.
 */
package com.me.edr.core.detection.handler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.me.edr.core.message.EDRMessage;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRSuspiciousEventHandler {
    EDRMessage message;
    private static Logger logger = Logger.getLogger("EDRAlertArchiveLogger");

    public EDRSuspiciousEventHandler(EDRMessage message) {
        this.message = message;
    }

    /**
     * Leaves message null, so calling populateSuspeciousEvent on such an instance fails with a
     * NullPointerException.
     */
    public EDRSuspiciousEventHandler() {
    }

    public void populateSuspeciousEvent() throws InvalidProtocolBufferException {
        logger.log(Level.INFO, message.messageBody.toString());
        // getJSONObject throws a JSONException if ProcessImageDetails is absent or is not an
        // object, and in that case no event handler runs.
        JSONObject processImage = message.messageBody.getJSONObject(EDRSuspiciousAlertConstants.PROCESS_IMAGE_DETAILS);
        EDRProcessInfoHandler processInfoHandler = new EDRProcessInfoHandler(processImage, message.customerId);
        HashMap<String, Long> processIDMap = processInfoHandler.addOrUpdateEDRProcessInfo();
        // alert version 2 messages are handled by the advanced event handler
        if(message.alertVersion == 2) {
            EDRAdvancedEventHandler advancedEventHandler = new EDRAdvancedEventHandler(this.message, this.message.componentId, processIDMap);
            advancedEventHandler.populateEvent();
        }
        else {
            // Any alert version other than 2 is handled here.
            EDREventHandler eventHandler = new EDREventHandler(this.message, this.message.componentId, processIDMap);
            eventHandler.populateEvent();
        }
    }
}
