/*
 * Names the EDR framework queues and the integer data-type codes that EDRQueueProcessor stamps on
 * queued items. Implementing DCQueueConstants makes the framework's queue constants reachable
 * through this type as well.
 */
package com.me.edr.core.queue;

import com.me.devicemanagement.framework.server.queue.DCQueueConstants;

public class EDRQueueConstants implements DCQueueConstants{

	
	public static final String EDR_SUP_EVENT_DETECTION_QUEUE = "edr-detection";
	public static final String EDR_IOC_DETECTION_QUEUE = "edr-ioc-detection";
	public static final String EDR_HEALTH_TRACKING_QUEUE = "edr-health-tracking";
	public static final String EDR_INCIDENT_TICKET_QUEUE = "edr-incident-ticket";
	public static final String EDR_EVENT_DATA_QUEUE = "edr-event-data";
	
	/**
	 * These codes are copied into DCQueueData.queueDataType, paired with a queue name in
	 * EDRQueueProcessor's table.
	 */
	public static final int SUSPECIOUS_EVENT_ALERT = 201;
	public static final int SUSPECIOUS_RESTORE_EVENT = 201;
	public static final int IOC_SWEEP_RESULT = 202; 
	public static final int HEALTH_TRACKING = 203; 
	public static final int INCIDENT_TICKET = 204; 
	public static final int EDR_EVENT_DATA = 205; 
}
