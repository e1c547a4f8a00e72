/*
 * Queue consumer that parses each queued string as JSON and hands it, with its customer id, to a
 * new EDRIncidentMessageHandler.
 */
package com.me.edr.core.incident.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.edr.core.incident.handler.EDRIncidentMessageHandler;

import org.json.JSONObject;

public class EDRIncidentProcessor extends DCQueueDataProcessor {

	@Override
	public void processData(DCQueueData dcQueueData) {
		JSONObject queueDataJSON = new JSONObject((String) dcQueueData.queueData);
		// optLong yields 0 when CustomerId is absent, and the handler's response is discarded.
		Long customerID = queueDataJSON.optLong("CustomerId");
		new EDRIncidentMessageHandler().processEDRIncidentMessage(queueDataJSON, customerID);
	}

}
