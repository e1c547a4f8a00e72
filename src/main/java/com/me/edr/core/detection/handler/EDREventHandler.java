/*
 * Stores one suspicious-event message from an agent and ties it to an incident. populateEvent runs
 * a fixed sequence of steps. It loads existing incident, alert and process rows into the shared
 * DataObject finalDO, then adds or updates the suspicious event and turns Base64 protobuf process
 * events into process rows and mappings. It then creates or updates the incident and its alert
 * mapping, writes finalDO in one update, and runs mail, notification, story-view and ticket
 * follow-ups. The message's DataLevel (BasicLevel or StoryViewLevel) decides what is queried and
 * created, and fields carry ids and names from one step to the next, so the step order matters.
 */
package com.me.edr.core.detection.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.protobuf.InvalidProtocolBufferException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.alertmail.EDRSuspEventAlertBean;
import com.me.edr.core.alertmail.EDRSuspEventAlertMail;
import com.me.edr.core.detection.beanHandler.EDRAlertMobileAppNotificationHandler;
import com.me.edr.core.detection.beanHandler.EDRSupEventDetailsHandler;
import com.me.edr.core.detection.proto.IocEvent;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.util.EDRDBUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance handles one message: its fields are set while populateEvent runs and are never
 * cleared afterwards.
 */
public class EDREventHandler 
{

	EDRMessage message;
	private Long componentId;
    private Long customerID; 
    /**
     * Set by addOrUpdateIncident and read by addIncidentAlert, so the incident step must run
     * first.
     */
    public Object incidentId;
    /**
     * SUP_EVENT_ID of this message's suspicious row, set by addOrUpdateEDRSuspiciousEvent;
     * processEventJson and addIncidentAlert both read it, so that step must run before them.
     */
    public Object suspeciousEventId;
    /**
     * PROCESS_EVENT_ID of the process row whose UUID equals message.processUUID; set in
     * processEventJson and null if no such event arrives.
     */
    public Object processEventId;
    public String processEventUUID;
    /**
     * Filled as a side effect of getSuspSHA256 during populateDO and later placed in the event-log
     * remarks.
     */
    private String suspiciousSHA;
    private Long processId;
    /**
     * IMAGE_PATH of the suspicious process, taken in processEventJson; the incident name and log
     * remarks are derived from it.
     */
    private String incidentName;
    /**
     * JSON text of SuspReason, set only when a new suspicious row is created; the new incident's
     * REMARKS are built from it.
     */
    private String suspReasonArray;
    /**
     * Story-view count of the incident after this message; postEventDataPopulationHandling
     * compares it with MAX_AUTO_STORYVIEW_REQ.
     */
    private int currentBasicViewCount;
    /**
     * Set together with ticketModifiedIncidentId and incidentTicketStatus when an existing
     * incident has TICKET_STATUS 2 or 3; read once the data is stored.
     */
    private boolean incidentTicketModified;
    private Long  ticketModifiedIncidentId;
    private int incidentTicketStatus;
	/**
	 * Working DataObject loaded by populateDO; every later step adds or updates rows in it, and
	 * populateEvent persists it in a single update.
	 */
	private DataObject finalDO;
	/**
	 * Maps a process SHA-256 to its PROCESS_ID and is supplied by the caller; a hash that is not
	 * present yields a null PROCESS_ID.
	 */
	private HashMap<String,Long> processIdMap=new HashMap<String,Long>();
	/**
	 * Maps a process UUID to its PROCESS_EVENT_ID so that child process rows can fill
	 * PARENT_PROCESS_EVENT_ID.
	 */
	private HashMap<String,Object> parentProcessIdMap=new HashMap<String,Object>();
	/**
	 * Maps the agent's numeric process id, as a string key, to the process UUID.
	 */
	private JSONObject processIdToUUIDJSON = new JSONObject();
	private JSONObject fileJSON = new JSONObject();
	/**
	 * Maps the agent's numeric process id to Base64-encoded protobuf ProcessData.
	 */
	private JSONObject processJSON = new JSONObject();
	private static Logger logger = Logger.getLogger("EDRDetectionLogger");
	/**
	 * Story-view count given to a newly created incident.
	 */
	private static final int STORYVIEW_REQ_DEFAULT = 1;
	/**
	 * Upper bound for automatic story-view requests: with counts 1 to 5 a request is sent, and
	 * from 6 on it is not.
	 */
	private static final int MAX_AUTO_STORYVIEW_REQ = 5;
	 
	/**
	 * The process map is kept as given, and the process UUID and customer id are copied from the
	 * message for later steps.
	 */
	public EDREventHandler(EDRMessage message,Long componentId,HashMap<String,Long> processIdMap) 
	{
		this.message = message;
		this.componentId = componentId;
		this.processIdMap=processIdMap;
		this.processEventUUID = message.processUUID;
		this.customerID = message.customerId;
	}
	
	public void  populateEvent() {
		try{
		// ProcessUUIDtoString and Process are required because getJSONObject throws when they are
		// missing; FileIdToString is optional and is null when absent.
		processIdToUUIDJSON = message.messageBody.getJSONObject("ProcessUUIDtoString");
		fileJSON = message.messageBody.optJSONObject("FileIdToString");
		processJSON = message.messageBody.getJSONObject("Process"); 

		// Must come first because every later step reads finalDO; it also fills suspiciousSHA
		// through getSuspSHA256.
		populateDO();
		addOrUpdateEDRSuspiciousEvent();	              
		processEventJson();
		populateProcessToSuspEvent();
		addOrUpdateIncident();
		addIncidentAlert();
		// Updates the health table directly, outside finalDO.
		updateLastContactTime(componentId);
		
		// The single write of all rows gathered above; the returned DataObject is passed on so the
		// follow-ups read the stored values, such as INCIDENT_ID for the alert mail.
		DataObject updatedDO= SyMUtil.getPersistence().update(finalDO); 
		postEventDataPopulationHandling(updatedDO);		
		// Log arguments are the incident file name, the computer name and the SHA-256, joined by
		// "@@@".
		String remarksArgs = transformIncidentName(this.incidentName) + "@@@"
				+ EDREventLogsUtil.getInstance().getComputerName(componentId) + "@@@" + suspiciousSHA;
		// updating event logs
		EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(message.customerId, message.componentId, null,
				1, 481, "dc.edr.incident.detected.remarks_new", remarksArgs));
		}
		catch(Exception e) {
			// An exception thrown directly in this method ends the remaining steps, including the
			// write, and is only logged; several steps catch their own errors and let the sequence
			// continue.
			logger.log(Level.SEVERE, "Exception while processing event data ", e);
		}
	}

	/**
	 * Sets LAST_CONTACT_TIME to the current time in its own query and update; does nothing when
	 * the component has no health row.
	 */
	private void updateLastContactTime(Long componentId) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("EDRComponentHealthTrackingInfo"));
		sq.addSelectColumn(new Column("EDRComponentHealthTrackingInfo", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("EDRComponentHealthTrackingInfo", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
		DataObject DO = SyMUtil.getPersistence().get(sq);
		if(!DO.isEmpty()) {
			Row contactRow = DO.getRow("EDRComponentHealthTrackingInfo");
			contactRow.set("LAST_CONTACT_TIME", SyMUtil.getCurrentTime());
			SyMUtil.getPersistence().update(DO);
		}
		
	}

	/**
	 * Each entry of Events is a Base64 protobuf AlertEvents, and only type 0 entries become
	 * process rows. The row matching the suspicious process UUID supplies processEventId,
	 * processId and incidentName. Each process row also gets a ProcessEventToSusEvent mapping
	 * queued unless finalDO already holds one, and the queued rows are added after the loop.
	 */
	private void processEventJson() throws DataAccessException,InvalidProtocolBufferException {
		JSONArray eventArray=message.messageBody.getJSONArray("Events");
		Row processRow;
		List processToSusEventRowList = new ArrayList();
		for(int i=0;i<eventArray.length();i++) {
			byte[] eventStr = Base64.getDecoder().decode(eventArray.getString(i));
			IocEvent.AlertEvents event = IocEvent.AlertEvents.parseFrom(eventStr);
			int eventType = event.getEventType();
			long eventTime = event.getEventTime();
			IocEvent.EventData eventData = event.getEventData();
			if(eventType == 0) {				
				processRow = populateEDRProcessEvent(eventData,eventTime);	
				if(processRow!=null) {
					// Only the process named in the message becomes the suspicious process; other
					// processes in the event list only get rows and mappings.
					if(processRow.get("PROCESS_UUID").equals(this.processEventUUID)){
						this.processEventId = processRow.get("PROCESS_EVENT_ID");
						this.processId = (Long) processRow.get("PROCESS_ID");
						this.incidentName = (String) processRow.get("IMAGE_PATH");
					}
					// a mapping row is created only when the lookup fails
					try {
						Long localProcessEventId = (Long) processRow.get("PROCESS_EVENT_ID");
						Criteria processEventCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"), localProcessEventId, QueryConstants.EQUAL);						
						if(finalDO.getRow("ProcessEventToSusEvent", processEventCriteria)==null) {
							throw new DataAccessException("ProcessEventToSusEvent row not found");
						}
					}
					catch(Exception exp) {
						// The new mapping links this process event to the suspicious event id set
						// earlier by addOrUpdateEDRSuspiciousEvent.
						Row processToSusEventRow = null;
						processToSusEventRow = new Row("ProcessEventToSusEvent");
						processToSusEventRow.set("PROCESS_EVENT_ID", processRow.get("PROCESS_EVENT_ID"));
						processToSusEventRow.set("SUP_EVENT_ID", suspeciousEventId);
						processToSusEventRowList.add(processToSusEventRow);
					}
				}
			}
		}
		// Removes duplicate mapping rows by passing them through a HashSet, under the Row class's
		// own equality; the original order is not kept.
		Set<String> processToSusEventRowSet = new HashSet(processToSusEventRowList);
		processToSusEventRowList.clear();
		processToSusEventRowList.addAll(processToSusEventRowSet);
		// Rows are added to finalDO only here, after all events are decoded, so the duplicate
		// check above sees every candidate.
		for(int itr=0;itr<processToSusEventRowList.size();itr++) {
			finalDO.addRow((Row)processToSusEventRowList.get(itr));
		}
	}
	
	private boolean isBasicView() {
		// Case-insensitive; a missing DataLevel gives an empty string from optString, so both this
		// and isStoryView return false.
		return this.message.messageBody.optString("DataLevel").equalsIgnoreCase("BasicLevel");
	}

	private boolean isStoryView() {
		return this.message.messageBody.optString("DataLevel").equalsIgnoreCase("StoryViewLevel");
	}
	
	private void populateProcessToSuspEvent() {
		// Only basic-view messages mark the suspicious event's own process, and only when both ids
		// were found.
		if(isBasicView() && suspeciousEventId!=null && processEventId!=null) {
			populateEDREventToProcessEvent(suspeciousEventId,processEventId);
		}
		
	}

	private Row populateEDRProcessEvent(IocEvent.EventData eventData,long eventTime) throws InvalidProtocolBufferException {
		long processUUIDAgentId = eventData.getProcessUUID();
		// Resolves the agent id to a UUID; a missing key throws here, outside the try below, so
		// the whole message is aborted.
		String processUUID = processIdToUUIDJSON.getString(Long.toString(processUUIDAgentId));
		Row processRow = new Row("EDRProcessEvent");
		try
		{
			Criteria processUUIDCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_UUID"), processUUID, QueryConstants.EQUAL,false);
			Criteria componentIdCriteria = new Criteria(new Column("EDRProcessEvent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
			// Reuses a process row already in finalDO for this UUID and component, either loaded
			// by populateDO or added earlier in this message.
			processRow = finalDO.getRow("EDRProcessEvent",processUUIDCriteria.and(componentIdCriteria));
			// Rows are built or changed only when finalDO has data or the message is basic view; a
			// story-view message with nothing loaded changes nothing, and the null from getRow is
			// returned.
			if(!finalDO.isEmpty() || isBasicView())
			{
				if(processRow==null)
				{	
					processRow = new Row("EDRProcessEvent");
					processRow.set("COMPONENT_ID", componentId);
					byte[] processStr = Base64.getDecoder().decode(processJSON.getString(Long.toString(processUUIDAgentId))); 
					IocEvent.ProcessData processData = IocEvent.ProcessData.parseFrom(processStr);
					String sha256 = processData.getSha256();
					// Stores this UUID with the id the new row holds, so later processes in the
					// same message can find it as their parent.
					parentProcessIdMap.put(processUUID,processRow.get("PROCESS_EVENT_ID"));

					processRow.set("IMAGE_PATH", processData.getImagePath());
					String cmdLine=processData.getCommandLine();
					// Keeps the last 2500 characters: a 3000-character command line becomes
					// substring(500, 3000).
					if(cmdLine.length()>2500) {
						int actualSize = cmdLine.length();
						cmdLine=cmdLine.substring(actualSize - 2500, actualSize);
					}
					processRow.set("COMMAND_LINE", cmdLine);
					processRow.set("PROCESS_UUID", processUUID);
					processRow.set("PROCESS_ID", processIdMap.get(sha256));
					processRow.set("AGENT_LOCAL_PROCESS_ID",processData.getLocalProcessId());
					Long parentProcessUUIDAgentId = processData.getParentProcessUUID();
					// Parent ids null, -1 and 0 skip the lookup; the parent is set only if its
					// UUID is already in parentProcessIdMap, and otherwise it stays null.
					if(parentProcessUUIDAgentId!=null && parentProcessUUIDAgentId!=-1 && parentProcessUUIDAgentId!=0) {
						String parentProcessUUID = processIdToUUIDJSON.getString(Long.toString(parentProcessUUIDAgentId));	
						processRow.set("PARENT_PROCESS_EVENT_ID", parentProcessIdMap.get(parentProcessUUID));
					}
					
					processRow.set("CREATED_TIME", processData.getCreatedTime());
					processRow.set("END_TIME",processData.getEndTime());
					processRow.set("EVENT_TIME",eventTime);
					finalDO.addRow(processRow);
				}
				else if(processRow.get("PARENT_PROCESS_EVENT_ID")==null && isStoryView())
				{
					byte[] processStr = Base64.getDecoder().decode(processJSON.getString(Long.toString(processUUIDAgentId))); 
					IocEvent.ProcessData processData = IocEvent.ProcessData.parseFrom(processStr);	
					Long parentProcessUUIDAgentId = processData.getParentProcessUUID();
					String parentProcessUUID = processIdToUUIDJSON.getString(Long.toString(parentProcessUUIDAgentId));	
					processRow.set("PARENT_PROCESS_EVENT_ID", parentProcessIdMap.get(parentProcessUUID));
					finalDO.updateRow(processRow);
				}
			}
		}
		catch(Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in EDREventHandler", exp);
		}
		return processRow;	
	}
	
	/**
	 * The basic view selects incidents with the suspicious process's PROCESS_ID and their alert
	 * mappings. The story view also joins the suspicious event, its process mappings and process
	 * events, restricted to this SuspEventUUID and component. Column aliases keep same-named
	 * columns of different tables apart. If the query fails, finalDO stays unset and the later
	 * steps log errors.
	 */
	private void populateDO() {
		try{
		org.json.JSONObject alertJson = message.messageBody;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MEEDRIncident"));	
		selectQuery.addSelectColumn(new Column("MEEDRIncident","*"));
		selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping","ALERT_ID"));
		selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping","REASON"));
		Criteria cSusUdid = new Criteria(new Column("EDRSuspiciousEvent", "EVENT_UUID"), alertJson.getString("SuspEventUUID"), QueryConstants.EQUAL,false);
		Criteria cComponentId = new Criteria(new Column("EDRSuspiciousEvent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
		// getSuspSHA256 is called here and sets suspiciousSHA; a hash that is not in processIdMap
		// gives a null PROCESS_ID in the criteria.
		Criteria suspSHACriteria = new Criteria(new Column("MEEDRIncident", "PROCESS_ID"), getSuspProcessId(getSuspSHA256()),QueryConstants.EQUAL);
		selectQuery.addJoin(new Join("MEEDRIncident","EDRIncidentAlertMapping",	new String[] {	"INCIDENT_ID" }, new String[] { "INCIDENT_ID" },	2));		
		if(isBasicView()) {
			selectQuery.setCriteria(suspSHACriteria);
		}
		else {	
			selectQuery.addSelectColumn(new Column("EDRProcessEvent","PROCESS_EVENT_ID"));
			Column column1 = new Column("EDRProcessEvent","COMPONENT_ID");
			column1.setColumnAlias("EDRPROCESSEVENT_COMPONENT_ID");
			selectQuery.addSelectColumn(column1);
			selectQuery.addSelectColumn(new Column("EDRProcessEvent","IMAGE_PATH"));
			selectQuery.addSelectColumn(new Column("EDRProcessEvent","COMMAND_LINE"));
			selectQuery.addSelectColumn(new Column("EDRProcessEvent","PROCESS_UUID"));
			Column column2 = new Column("EDRProcessEvent","PROCESS_ID");
			column2.setColumnAlias("EDRPROCESSEVENT_PROCESS_ID");
			selectQuery.addSelectColumn(column2);
			selectQuery.addSelectColumn(new Column("EDRProcessEvent","PARENT_PROCESS_EVENT_ID"));
			selectQuery.addSelectColumn(new Column("EDRProcessEvent","CREATED_TIME"));
			selectQuery.addSelectColumn(new Column("EDRProcessEvent","END_TIME"));
			selectQuery.addSelectColumn(new Column("EDRProcessEvent","EVENT_TIME"));
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","SUP_EVENT_ID"));
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","COMPONENT_ID"));
			Column column3 = new Column("EDRSuspiciousEvent","PROCESS_EVENT_ID");
			column3.setColumnAlias("EDRSUSPICIOUSEVENT_PROCESS_EVENT_ID");
			selectQuery.addSelectColumn(column3);
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","CRITICAL_PROCESS"));
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","EVENT_UUID"));
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","ATTACK_STATUS"));
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","EVENT_STATUS"));
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","AVAILABLE_DATA"));
			Column column4 = new Column("EDRSuspiciousEvent","TICKET_STATUS");
			column4.setColumnAlias("EDRSUSPICIOUSEVENT_TICKET_STATUS");
			selectQuery.addSelectColumn(column4);
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","AGENT_ACTION"));
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","PRIORITY_RATING"));
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","RESTORE_POINT"));
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","DETECTION_TIME"));
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","REPORTED_TIME"));
			Column column5 = new Column("EDRSuspiciousEvent","LAST_UPDATED_TIME");
			column5.setColumnAlias("EDRSUSPICIOUSEVENT_LAST_UPDATED_TIME");
			selectQuery.addSelectColumn(column5);
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","ERROR_STATUS"));
			selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent","SUSP_REASON"));
			Column column6 = new Column("EDRSuspiciousEvent","CUSTOMER_ID");
			column6.setColumnAlias("EDRSUSPICIOUSEVENT_CUSTOMER_ID");
			selectQuery.addSelectColumn(column6);
			Column column7 = new Column("ProcessEventToSusEvent","PROCESS_EVENT_ID");
			column7.setColumnAlias("PROCESSEVENTTOSUSEVENT_PROCESS_EVENT_ID");
			selectQuery.addSelectColumn(column7);	
			Column column8 = new Column("ProcessEventToSusEvent","SUP_EVENT_ID");
			column8.setColumnAlias("PROCESSEVENTTOSUSEVENT_SUP_EVENT_ID");
			selectQuery.addSelectColumn(column8);					
			selectQuery.setCriteria(suspSHACriteria.and(cSusUdid.and(cComponentId)));		
			selectQuery.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent",new String[] {	"ALERT_ID" }, new String[] { "SUP_EVENT_ID" },1));
			selectQuery.addJoin(new Join("EDRSuspiciousEvent", "ProcessEventToSusEvent",new String[] {	"SUP_EVENT_ID" }, new String[] { "SUP_EVENT_ID" },2));
			selectQuery.addJoin(new Join("ProcessEventToSusEvent", "EDRProcessEvent",new String[] {	"PROCESS_EVENT_ID" }, new String[] { "PROCESS_EVENT_ID" },2));
		}
		
		// Sorted by INCIDENT_ID in descending order, and limited by Range(0, 5) for basic view.
		selectQuery.addSortColumn(new SortColumn( "MEEDRIncident", "INCIDENT_ID" ,false));
		if(isBasicView()) {
			selectQuery.setRange(new Range(0, 5));
		}
		finalDO = SyMUtil.getPersistence().get(selectQuery);
		}
		catch(Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in EDREventHandler", exp);
		}
	}
	
	 /**
	  * Looks up this message's suspicious row by UUID and component. If none exists, a new row is
	  * built from the message fields and its SUP_EVENT_ID is read back from finalDO. If one
	  * exists, only AVAILABLE_DATA is refreshed and parentProcessIdMap is filled from the process
	  * rows already loaded.
	  */
	 private void addOrUpdateEDRSuspiciousEvent() {
		 
		 try {
			 org.json.JSONObject alertJson = message.messageBody;
			 Criteria cSusUdid = new Criteria(new Column("EDRSuspiciousEvent", "EVENT_UUID"), alertJson.getString("SuspEventUUID"), QueryConstants.EQUAL,false);
			 Criteria cComponentId = new Criteria(new Column("EDRSuspiciousEvent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
			 Row suspRow = finalDO.getRow("EDRSuspiciousEvent", cSusUdid.and(cComponentId));
			 // Same rule as for process rows: a story-view message with an empty finalDO leaves
			 // suspeciousEventId null.
			 if(!finalDO.isEmpty() || isBasicView())
			 {
				if(suspRow==null)
				{
					suspRow=new Row("EDRSuspiciousEvent");
					suspRow.set("COMPONENT_ID",componentId);
					suspRow.set("EVENT_UUID", alertJson.getString("SuspEventUUID"));
					suspRow.set("ATTACK_STATUS", alertJson.getInt("Status"));
					suspRow.set("EVENT_STATUS", 1);
					// A missing or zero Priority is stored as 3, through getSuspEventPriority.
					suspRow.set("PRIORITY_RATING",getSuspEventPriority(alertJson.optInt("Priority")));
					suspRow.set("DETECTION_TIME", alertJson.getLong("DetectedTime"));
					suspRow.set("REPORTED_TIME", alertJson.getLong("ReportingTime"));
					suspRow.set("AGENT_ACTION", alertJson.getLong("ActionTaken"));
					suspRow.set("RESTORE_POINT", alertJson.getLong("LastRestorePoint"));
					suspRow.set("AGENT_RECORDED_TIME", alertJson.optLong("RecordedTime"));
					suspReasonArray=alertJson.getJSONArray("SuspReason").toString();
					suspRow.set("SUSP_REASON", suspReasonArray);
					suspRow.set("AVAILABLE_DATA", getAvailableData(alertJson.optString("DataLevel")));
					suspRow.set("CUSTOMER_ID", customerID);
					suspRow.set("TICKET_STATUS", 1);
					suspRow.set("LAST_UPDATED_TIME", SyMUtil.getCurrentTime());			
					finalDO.addRow(suspRow);
					// Read back from finalDO so the id is the value the DataObject holds for the
					// row just added.
					suspeciousEventId=finalDO.getRow("EDRSuspiciousEvent", cSusUdid.and(cComponentId)).get("SUP_EVENT_ID"); 
				}
				else
				{
					suspRow.set("AVAILABLE_DATA", getAvailableData(alertJson.optString("DataLevel")));
					finalDO.updateRow(suspRow);
					suspeciousEventId=suspRow.get("SUP_EVENT_ID");
					// Fills the parent map before processEventJson runs, so new child rows can
					// point at processes stored earlier.
					populateParentEventIdMap();
				}	         
			 }	
		 }		 
		 catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while adding suspicious event ", e);
		}
	}

private int getSuspEventPriority(int priority) {
	
	// optInt returns 0 when Priority is absent, so 0 becomes 3 while 2 stays 2.
	if(priority==0) {		                                                              	
		return 3;
	}
	else {
		return priority;
	}
}

private int getAvailableData(String dataType) {
	
	int availableData =0;
	// BasicLevel gives 1, StoryViewLevel gives 3, and any other text, including an empty
	// DataLevel, gives 0.
	if(dataType.equalsIgnoreCase("BasicLevel")) {
		availableData=1;
	}
	else if(dataType.equalsIgnoreCase("StoryViewLevel")) {
		availableData=3;
	}
	return availableData;
}

/**
 * Collects every UUID in the message, finds this component's EDRProcessEvent rows for them in
 * finalDO, and maps each UUID to its PROCESS_EVENT_ID; on error the map stays partial and the
 * error is logged.
 */
private void populateParentEventIdMap() {
	
	try {
		List<String> processIdToUUIDList = new ArrayList<String>();
		for (Iterator keySet = processIdToUUIDJSON.keySet().iterator(); keySet.hasNext();) {
			String key = (String) keySet.next();
			processIdToUUIDList.add(processIdToUUIDJSON.getString(key));
		}
		Criteria uuidCriteria = EDRDBUtil.getInstance().getNestedCriteria(processIdToUUIDList, "EDRProcessEvent", "PROCESS_UUID");
		Criteria cComponentId = new Criteria(new Column("EDRProcessEvent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
		Iterator rows = finalDO.getRows("EDRProcessEvent",uuidCriteria.and(cComponentId));		
		while(rows.hasNext()) {
			Row processRow = (Row)rows.next();
			parentProcessIdMap.put((String)processRow.get("PROCESS_UUID"), (Long)processRow.get("PROCESS_EVENT_ID"));
		}
	}
	catch(Exception e) {
		logger.log(Level.SEVERE, "Exception while adding suspicious event ", e);
	}
}

	/**
	 * Sets PROCESS_EVENT_ID and CRITICAL_PROCESS on this message's suspicious row inside finalDO,
	 * so the values are written by populateEvent's single update; nothing happens when finalDO is
	 * empty.
	 */
	public void populateEDREventToProcessEvent(Object eventId, Object processEventId) {
		try{
			if(!finalDO.isEmpty()) {
				Criteria cSusUdid = new Criteria(new Column("EDRSuspiciousEvent", "EVENT_UUID"), message.messageBody.getString("SuspEventUUID"), QueryConstants.EQUAL,false);
				Criteria cComponentId = new Criteria(new Column("EDRSuspiciousEvent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
				Row susEventRow=finalDO.getRow("EDRSuspiciousEvent", cSusUdid.and(cComponentId));
				susEventRow.set("PROCESS_EVENT_ID",processEventId);
				susEventRow.set("CRITICAL_PROCESS", true);
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while populate EDREventToProcessEvent", e);
		}
	}
	
	/**
	 * This method returns the machine name of the component using the resource_id
	 * @param resourceId   Long
	 * @throws DataAccessException
	 */	
	 public String getMachineNameFromComponentResourceId(Long resourceId) throws DataAccessException 
	{
		// Stays null when no component has this RESOURCE_ID or when the query fails; the exception
		// is logged, not thrown.
		String machineName=null;	
		try{
		Table table = new Table("ManagedEDRComponent");
		SelectQuery sq = new SelectQueryImpl(table);
		Column col1 = new Column("ManagedEDRComponent", "COMPONENT_ID");
		Column col2 = new Column("ManagedEDRComponent", "RESOURCE_ID");
		Column col3 = new Column("Resource", "RESOURCE_ID");
		Column col4 = new Column("Resource", "NAME");
		ArrayList colList = new ArrayList();
		colList.add(col1);
		colList.add(col2);
		colList.add(col3);
		colList.add(col4);
		sq.addSelectColumns(colList);
		Join join1 = new Join("ManagedEDRComponent", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1);
		sq.addJoin(join1);
		Criteria componentIdCriteria = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
		sq.setCriteria(componentIdCriteria);
		DataObject DO = SyMUtil.getPersistence().get(sq);
		if(!DO.isEmpty()) {
			// Takes NAME from the first joined Resource row.
			machineName = (String) DO.getFirstRow("Resource").get("NAME");
		}
	}
	catch(Exception e) {
		logger.log(Level.SEVERE, "Exception while getMachineNameFromComponent", e);
	}
		return machineName;
	}
	 
	 
	/**
	 * This method returns the machine name of the component 
	 * @param componentId   Long
	 * @throws DataAccessException
	 */	
	 public static String getMachineNameFromComponent(Long componentId) throws DataAccessException 
	{
		// Same join as the resource-id lookup but filtered by COMPONENT_ID, and static so no
		// handler is needed; it returns null when nothing matches or on error.
		String machineName=null;	
		try{
		Table table = new Table("ManagedEDRComponent");
		SelectQuery sq = new SelectQueryImpl(table);
		Column col1 = new Column("ManagedEDRComponent", "COMPONENT_ID");
		Column col2 = new Column("ManagedEDRComponent", "RESOURCE_ID");
		Column col3 = new Column("Resource", "RESOURCE_ID");
		Column col4 = new Column("Resource", "NAME");
		ArrayList colList = new ArrayList();
		colList.add(col1);
		colList.add(col2);
		colList.add(col3);
		colList.add(col4);
		sq.addSelectColumns(colList);
		Join join1 = new Join("ManagedEDRComponent", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1);
		sq.addJoin(join1);
		Criteria componentIdCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
		sq.setCriteria(componentIdCriteria);
		DataObject DO = SyMUtil.getPersistence().get(sq);
		if(!DO.isEmpty()) {
			machineName = (String) DO.getFirstRow("Resource").get("NAME");
		}
	}
	catch(Exception e) {
		logger.log(Level.SEVERE, "Exception while getMachineNameFromComponent", e);
	}
		return machineName;
	}

	/**
	 * Mail, mobile notification and story-view request happen only for basic-view messages, and
	 * each receives its own alert bean from addSuspAlertMail. Ticket processing runs for either
	 * view when addOrUpdateIncident flagged a ticket status of 2 or 3.
	 */
	private void postEventDataPopulationHandling(DataObject updatedDO) {
		
		try {
			if(isBasicView()) {
				EDRSuspEventAlertMail.getInstance().sendMail(componentId,addSuspAlertMail(),getIncidentId(updatedDO));
				EDRAlertMobileAppNotificationHandler.getInstance().sendNotification(componentId,addSuspAlertMail());
				Row suspEventRow = updatedDO.getRow("EDRSuspiciousEvent");
				// With a story-view count of 5 a request is still made; at 6 it is not.
				if(suspEventRow!=null && currentBasicViewCount<=MAX_AUTO_STORYVIEW_REQ) {
					EDRSupEventDetailsHandler.getInstance().autoPopulateStoryView(suspEventRow);
				}
			}
			if(incidentTicketModified) {
				EDRIncidentUtil.getInstance().generateTicketProcess(customerID,ticketModifiedIncidentId,incidentTicketStatus);
			}
		}
		catch(Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in EDREventHandler", exp);
		}
	}

	/**
	 * Reads INCIDENT_ID from the MEEDRIncident row of the stored DataObject.
	 */
	private Long getIncidentId(DataObject dataObject) throws DataAccessException {
		Row row = dataObject.getRow("MEEDRIncident");		
		return row.getLong("INCIDENT_ID");
	}

	private Long getSuspProcessId(String suspSHA256) {
	    return processIdMap.get(suspSHA256);
	}

	/**
	 * ProcessUUIDtoString maps agent id to UUID, so its keys are scanned for the first value equal
	 * to message.processUUID; that key selects the Base64 ProcessData whose SHA-256 is returned
	 * and kept in suspiciousSHA.
	 */
	private String getSuspSHA256() throws InvalidProtocolBufferException {

		String suspSHA256 = "";
		String suspProcessUUID = message.processUUID;
		JSONObject processUUIDToString = message.messageBody.getJSONObject("ProcessUUIDtoString");
		Iterator keyItr = processUUIDToString.keys();
		String  suspProcessUUIDKey = "";
		while(keyItr.hasNext()) {
			String processUUIDKey = (String)keyItr.next();
			String processUUIDValue = processUUIDToString.getString(processUUIDKey);
			if(processUUIDValue.equals(suspProcessUUID)) {
				suspProcessUUIDKey = processUUIDKey;
				break;
			}
		}
		JSONObject processJSON = message.messageBody.getJSONObject("Process");
		byte[] processStr = Base64.getDecoder().decode(processJSON.getString(suspProcessUUIDKey));
		IocEvent.ProcessData processData = IocEvent.ProcessData.parseFrom(processStr);
		suspiciousSHA = processData.getSha256();
		suspSHA256 = suspiciousSHA;
		return suspSHA256;
	}

	/**
	 * Builds the alert bean from the message fields, normalising priority the same way as the
	 * stored row so the mail and the database agree.
	 */
	private EDRSuspEventAlertBean addSuspAlertMail() {
		
		EDRSuspEventAlertBean edrSuspEventAlertBean = new EDRSuspEventAlertBean();
		org.json.JSONObject alertJson = message.messageBody;
		edrSuspEventAlertBean.setAgent_action(alertJson.getInt("ActionTaken"));
		edrSuspEventAlertBean.setAttack_status(alertJson.getInt("Status"));
		edrSuspEventAlertBean.setDetection_time(alertJson.getLong("DetectedTime"));
		edrSuspEventAlertBean.setReported_time(alertJson.getLong("ReportingTime"));
		edrSuspEventAlertBean.setSusp_reason(alertJson.getJSONArray("SuspReason").toString());
		edrSuspEventAlertBean.setPriority_rating(getSuspEventPriority(alertJson.optInt("Priority")));
		return edrSuspEventAlertBean;
	}
	

	/**
	 * In basic view with no incident loaded, a new incident is built with story-view count 1 and
	 * first and last occurrence both set to DetectedTime. Otherwise the loaded incident gets a new
	 * LAST_OCCURRENCE_TIME, has its count increased in basic view (for example 3 becomes 4), and
	 * is flagged for ticket handling when TICKET_STATUS is 2 or 3.
	 */
	private void addOrUpdateIncident() {

		try {
			Row incidentRow = finalDO.getRow("MEEDRIncident");
			if(isBasicView() && incidentRow == null) {
				incidentRow = new Row("MEEDRIncident");
				// Depends on suspReasonArray, which addOrUpdateEDRSuspiciousEvent set when it
				// created the suspicious row.
				incidentRow.set("REMARKS", EDRSuspEventAlertMail.getInstance().getSuspReason(suspReasonArray));
				incidentRow.set("INCIDENT_STATUS", 1);
				incidentRow.set("TICKET_STATUS", 1);
				// incidentName comes from processEventJson, so that step must already have run.
				incidentRow.set("NAME", transformIncidentName(this.incidentName));
				incidentRow.set("TYPE", 1);
				incidentRow.set("FIRST_COMPONENT_ID", componentId);
				incidentRow.set("CUSTOMER_ID", customerID);
				incidentRow.set("PROCESS_ID", processId);
				currentBasicViewCount=STORYVIEW_REQ_DEFAULT;
				incidentRow.set("STORY_VIEW_COUNT", currentBasicViewCount);
				incidentRow.set("FIRST_OCCURRENCE_TIME", message.messageBody.getLong("DetectedTime"));
				incidentRow.set("LAST_OCCURRENCE_TIME", message.messageBody.getLong("DetectedTime"));
				incidentRow.set("ALERT_RAISED_TIME", SyMUtil.getCurrentTime());
				// Read from the new row before it is added, so the alert mapping refers to the
				// same id held in finalDO.
				incidentId=incidentRow.get("INCIDENT_ID");
				finalDO.addRow(incidentRow);
			}
			else {
				incidentId=incidentRow.get("INCIDENT_ID");
				incidentRow.set("LAST_OCCURRENCE_TIME", message.messageBody.getLong("DetectedTime"));	
				if(isBasicView()) {
					currentBasicViewCount=(Integer) incidentRow.get("STORY_VIEW_COUNT");
					currentBasicViewCount++;
					incidentRow.set("STORY_VIEW_COUNT", currentBasicViewCount);
				}
				incidentTicketStatus = incidentRow.getInt("TICKET_STATUS");
				finalDO.updateRow(incidentRow);
				if(incidentTicketStatus==2 || incidentTicketStatus==3) {
					incidentTicketModified=true;
					ticketModifiedIncidentId=(Long) incidentRow.get("INCIDENT_ID");
				}
			}
		}
		catch(Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in EDREventHandler", exp);
		}
	}

	private String transformIncidentName(String incidentPath) {
		// Turns backslashes into slashes and keeps the last path segment: "C:\Windows\cmd.exe"
		// gives "cmd.exe". The regex also splits on '|', and trailing empty parts are dropped, so
		// "C:/dir/" gives "dir".
		incidentPath=incidentPath.replace("\\", "/");
		String[] dirPath = incidentPath.split("[\\\\|/]");	
		String filename=dirPath[dirPath.length-1];
		return filename;
	}
	
	public void addIncidentAlert() {
		
		try {
			// Basic-view messages only: maps the incident to the suspicious event with REASON 1,
			// using the ids set by the earlier steps.
			if(isBasicView()) {
				Row incidentAlertRow = new Row("EDRIncidentAlertMapping");
				incidentAlertRow.set("INCIDENT_ID",incidentId);
				incidentAlertRow.set("REASON",1);
				incidentAlertRow.set("ALERT_ID",suspeciousEventId);
				finalDO.addRow(incidentAlertRow);
			}
		}
		catch(Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in EDREventHandler", exp);
		}
	}
}
