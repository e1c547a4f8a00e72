/*
 * Accepts event-data messages and records each event that carries a sha256 value in a custom log
 * through the util API. processEventDataMessage either hands the request to the EventData queue or
 * processes it at once, depending on a product property. processEventData sets the version field
 * before addEventDataToLog reads it for each entry.
 */
package com.me.edr.core.eventData.handler;

import com.me.edr.core.queue.EDRQueueProcessor;
import com.me.edr.core.servlet.EDRServletRequest;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDREventDataHandler {

    private static Logger logger = Logger.getLogger("EDRDetectionLogger");
    /**
     * Set per message by processEventData and read by addEventDataToLog, so one instance should
     * not process two messages at the same time.
     */
    private Float version;

    public JSONObject processEventDataMessage(EDRServletRequest servletRequest) {
        JSONObject jsonObject = new JSONObject();

        try {
            // Queueing stays on unless the property holds something other than true, and in that
            // case success means the message was accepted, not yet logged.
            String queueEnable = EDRApiFactoryProvider.getEDRUtilAPI().getProductResourceProperty("edrEventDataQueue.enable", "true");
            if (Boolean.parseBoolean(queueEnable)) {
                EDRQueueProcessor.addToQueue(servletRequest, "EventData");
            } else {
                processEventData(servletRequest.requestData);
            }

            jsonObject.put("status", "success");
            return jsonObject;
            
        } catch (Exception exp) {
            String expLogString = "EventData: " + servletRequest.requestData.toString() + "is not logged due to Exception: ";
            logger.log(Level.SEVERE, expLogString, exp);

            jsonObject.put("status", "failure");
            return jsonObject;
        }
    }

    /**
     * Expects {"Message": {"version": ..., "data": [...]}}; a missing Message or data throws, and
     * optFloat gives NaN when version is absent.
     */
    public void processEventData(JSONObject eventDataJSON) {
        JSONObject eventDataMessage = eventDataJSON.getJSONObject("Message");
        JSONArray eventDataArray = eventDataMessage.getJSONArray("data");

        version = eventDataMessage.optFloat("version");

        for (Object i : eventDataArray) {
            // A non-object entry throws and stops the remaining entries.
            JSONObject eventData = (JSONObject) i;
            addEventDataToLog(eventData);
        }
    }

    private void addEventDataToLog(JSONObject eventData) {
        try {
            String sha256 = eventData.optString("sha256", null);

            // Entries without sha256 are skipped with an info log, while errors in one entry are
            // logged and the loop moves on.
            if (sha256 != null) {
                EDRApiFactoryProvider.getEDRUtilAPI().addEventDataToCustomLog(eventData, version);
                
            } else {
                logger.log(Level.INFO, "EventData is not logged, as SHA256 is not present in EventData: " + eventData.toString());
            }
        } catch (Exception exp) {
            String expLogString = "EventData: " + eventData.toString() + "is not logged due to Exception: ";
            logger.log(Level.SEVERE, expLogString, exp);
        }
    }

}
