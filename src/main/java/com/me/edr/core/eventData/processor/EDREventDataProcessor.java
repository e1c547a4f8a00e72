/*
 * Consumes queued event data: each queue item holds the request JSON as a string, which is parsed
 * and passed to a new EDREventDataHandler. This is the same processing used when queueing is off.
 */
package com.me.edr.core.eventData.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.edr.core.eventData.handler.EDREventDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDREventDataProcessor extends DCQueueDataProcessor {

    private static Logger logger = Logger.getLogger("EDRDetectionLogger");

    @Override
    public void processData(DCQueueData dcQueueData) {
        try {
            JSONObject queueDataJSON = new JSONObject((String) dcQueueData.queueData);
            (new EDREventDataHandler()).processEventData(queueDataJSON);
            
        } catch (Exception exp) {
            // Parse and processing errors are logged and not rethrown.
            logger.log(Level.SEVERE, "Exception while consuming edr-event-data Queue ", exp);
        }
    }
}
