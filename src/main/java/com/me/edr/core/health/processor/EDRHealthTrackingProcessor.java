/*
 * Handles one queued component-health record. The queue payload is parsed as JSON text and written
 * to the tracking log. The record goes to EDRMessageHandler with its CustomerId only when
 * validateUVH accepts its ComponentId; otherwise a SEVERE log entry records the rejected id.
 */
package com.me.edr.core.health.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.edr.core.message.EDRMessageHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRHealthTrackingProcessor extends DCQueueDataProcessor {

	private static Logger logger = Logger.getLogger("EDRCommonLogger");    
    
    @Override
    public void processData(final DCQueueData dcQueueData) {
    	JSONObject queueDataJSON = new JSONObject((String) dcQueueData.queueData);
    	// optLong returns 0 when CustomerId is absent or not numeric, so a missing id reaches the
    	// handler as 0 instead of raising an error.
    	Long customerID = queueDataJSON.optLong("CustomerId");
    	EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Health : {0}", new Object[] {queueDataJSON.toString()});
    	if(EDRApiFactoryProvider.getEDRUtilAPI().validateUVH(Collections.singletonList(queueDataJSON.optLong("ComponentId")))){
        	new EDRMessageHandler().processEDRMessage(queueDataJSON, customerID);
        } else {
    	    String loggingStr = "The ComponentId(UVH):"+queueDataJSON.optLong("ComponentId")+" is out of the user scope";
    	    logger.log(Level.SEVERE, loggingStr);
    	}  	
    	
    }	
    
    
}
