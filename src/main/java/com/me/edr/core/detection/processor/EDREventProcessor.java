/*
 * Parses a queued payload as JSON and passes it, with its CustomerId, to EDRMessageHandler only
 * when validateUVH accepts its ComponentId; otherwise it logs the ID at SEVERE and drops the
 * payload.
 */
package com.me.edr.core.detection.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.edr.core.message.EDRMessageHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.Collections;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDREventProcessor extends DCQueueDataProcessor {

    @Override
    public void processData(DCQueueData dcQueueData) {
        // The queue data must be a JSON string; any other value fails either the cast or the
        // parse.
        JSONObject jsonObject = new JSONObject((String) dcQueueData.queueData);
        // optLong returns 0 when ComponentId is missing, so such a payload is validated as
        // component 0, and a missing CustomerId likewise becomes 0.
        if (EDRApiFactoryProvider.getEDRUtilAPI().validateUVH(Collections.singletonList(jsonObject.optLong("ComponentId")))) {
            Long customerID=jsonObject.optLong("CustomerId");
            EDRMessageHandler edrSEMessageHandler = new EDRMessageHandler();
            edrSEMessageHandler.processEDRMessage(jsonObject, customerID);
        } else {
            String loggingStr = "The ComponentId(UVH):" + jsonObject.optLong("ComponentId") + " is out of the user scope";
            logger.log(Level.SEVERE, loggingStr);
        }
    }
}
