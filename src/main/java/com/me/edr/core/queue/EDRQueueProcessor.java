/*
 * Puts EDR messages onto framework queues. A caller names a message type; processorMap turns it
 * into a queue name and a type code, and addToQueue builds a DCQueueData whose payload is the
 * request data stamped with the customer id, then hands it to DCQueueHandler. One overload reads
 * from an EDRServletRequest, the other from a JSON object holding customerId and requestData. Both
 * add CustomerId into the caller's own request data.
 */
package com.me.edr.core.queue;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.servlet.EDRServletRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRQueueProcessor {
	
	    private static Logger logger = Logger.getLogger("EDRCommonLogger");	
	    
	    /**
	     * Keys are the message types callers pass in. An unlisted key gives null, the next field
	     * access throws, and the catch only logs it, so nothing is queued.
	     */
	    private static HashMap<String, QueueInformation> processorMap = new HashMap<String, QueueInformation>() {
	    	{
	    		put("SuspiciousEventAlert", new QueueInformation( EDRQueueConstants.EDR_SUP_EVENT_DETECTION_QUEUE, EDRQueueConstants.SUSPECIOUS_EVENT_ALERT));
	    		put("HealthTracking",       new QueueInformation( EDRQueueConstants.EDR_HEALTH_TRACKING_QUEUE, EDRQueueConstants.HEALTH_TRACKING));
	    		put("IncidentTickets",      new QueueInformation( EDRQueueConstants.EDR_INCIDENT_TICKET_QUEUE, EDRQueueConstants.INCIDENT_TICKET));
	    		put("EventData",            new QueueInformation( EDRQueueConstants.EDR_EVENT_DATA_QUEUE, EDRQueueConstants.EDR_EVENT_DATA));
	    	}
	    };

	    public static void addToQueue(EDRServletRequest request, String messageType) {
	        try {
	            DCQueueData qData =new DCQueueData();
	            Long customerId = request.getCustomerId();
	            
	            QueueInformation queueInfo = processorMap.get(messageType);
	                                                
	            qData.queueDataType=queueInfo.queueType;
	        	// CustomerId is put in before serialising so the queued text carries it.
	        	request.requestData.put("CustomerId", customerId);
	            qData.queueData=request.requestData.toString();
	            qData.postTime=SyMUtil.getCurrentTime();
	            // File name is the message type plus the current time, e.g. EventData-<time>.txt.
	            qData.fileName=messageType+"-"+SyMUtil.getCurrentTime()+".txt";
	            
	            // The customer id also travels as extension table data under CUSTOMER_ID, beside
	            // the payload.
	            Map extensionData = new HashMap();
	    	    extensionData.put("CUSTOMER_ID", customerId);
	    	    qData.queueExtnTableData = extensionData;
	            
	            DCQueueHandler.addToQueue(queueInfo.queueName,qData,request.requestData.toString());
	        } catch (Exception e) {
	            logger.log(Level.SEVERE, " Exception while adding data to Queue ", e);
	        }
	    	
	    }
	    
	    public static void addToQueue(JSONObject request, String messageType) {
	    	
	    	try {
				DCQueueData qData = new DCQueueData();
				// Expects customerId as a long and requestData as a nested JSON object; a missing
				// or mistyped key throws and is only logged.
				Long customerId = request.getLong("customerId");
				
				QueueInformation queueInfo = processorMap.get(messageType);
				
				qData.queueDataType=queueInfo.queueType;
				// Stamped into the nested object before it is serialised on the next line, so the
				// queued string includes it.
				request.getJSONObject("requestData").put("CustomerId", customerId);
				String requestData = request.get("requestData").toString();
				qData.queueData=requestData;
				qData.postTime=SyMUtil.getCurrentTime();
				qData.fileName=messageType+"-"+SyMUtil.getCurrentTime()+".txt";
				
				Map extensionData = new HashMap();
    	    	extensionData.put("CUSTOMER_ID", customerId);
    	    	qData.queueExtnTableData = extensionData;
				
				DCQueueHandler.addToQueue(queueInfo.queueName,qData,requestData);
			} catch (Exception exp) {
				logger.log(Level.SEVERE, "Exception while adding data to Queue", exp);
			}
	    	
	    
	    }
	    
	    
	    

}
