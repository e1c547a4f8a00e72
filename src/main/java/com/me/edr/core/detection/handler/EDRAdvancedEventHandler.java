/*
 * Turns one detection message from an endpoint agent into database rows for a suspicious event,
 * the processes behind it, their file and registry activity, behaviour links, a source-specific
 * alert record and the incident that groups them. populateDO loads any existing incident and event
 * rows into one DataObject (finalDO), the populate and addOrUpdate steps add or change rows in it,
 * and a single persistence update writes everything at the end. A message is either basic level,
 * which creates the suspicious event, incident and alert rows, or story-view level, which adds
 * process detail to an event already stored. Several HashMaps and JSON objects carry IDs from one
 * step to the next, so populateEvent must call the steps in its fixed order. After the write,
 * basic-level messages can send a mail and app notification, request an automatic story view and
 * log an event.
 */
package com.me.edr.core.detection.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.me.edr.core.detection.proto.EDREvents;
import com.me.edr.core.detection.proto.IocEvent;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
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
 * Each instance handles a single message: the constructor only stores its inputs, and
 * populateEvent does the work while building up state in the fields below, so an instance is not
 * meant to be reused for a second message.
 */
public class EDRAdvancedEventHandler {

    /**
     * Used both as the TICKET_STATUS written to new suspicious events and incidents and as one of
     * the two ticket statuses (with 3) that make a basic-level detection eligible for
     * notification.
     */
    private static final int STORYVIEW_REQ_DEFAULT = 1;
    /**
     * Upper bound on the incident's STORY_VIEW_COUNT for an automatic story-view request; counts 1
     * through 5 trigger it, so only the first five basic-level detections of an incident do.
     */
    private static final int MAX_AUTO_STORYVIEW_REQ = 5;

    /**
     * Set only when an existing incident has TICKET_STATUS 2 or 3; after the write it makes
     * postEventDataPopulationHandling call generateTicketProcess with ticketModifiedIncidentId and
     * the status.
     */
    private boolean incidentTicketModified;
    private Long ticketModifiedIncidentId;
    /**
     * Starts at 1 so that a newly created incident, which has no stored status to read, passes
     * checkEligibleForNotification; addOrUpdateIncident overwrites it with the stored
     * TICKET_STATUS of an existing incident.
     */
    private int incidentTicketStatus = STORYVIEW_REQ_DEFAULT;
    /**
     * Serialized SuspMode array from RansomwareAlertData, set only when a new suspicious event is
     * created for detection source 1; it is reused as SUSP_MODE of the ransomware row and as input
     * to the incident REMARKS.
     */
    private String suspReasonArray;
    /**
     * STORY_VIEW_COUNT after this message: 1 for a new incident, the stored count plus one for an
     * existing incident in basic view, and 0 when neither path runs.
     */
    private int currentBasicViewCount;

    EDRMessage message;
    private Long componentId,customerID;
    /**
     * Filled while populateEvent runs: suspeciousEventId by addOrUpdateEDRSuspiciousEvent,
     * processEventId by processEventJson when a process matches processEventUUID, and incidentId
     * by addOrUpdateIncident.
     */
    public Object incidentId, suspeciousEventId, processEventId;
    /**
     * processEventUUID is the message's process UUID and marks which process record is the
     * suspicious one; multipleDetectionSrc holds the comma-separated source list read from an
     * existing incident.
     */
    public String processEventUUID, multipleDetectionSrc;
    /**
     * PROCESS_ID of the process row whose UUID matches processEventUUID; written to a new
     * incident's PROCESS_ID.
     */
    private Long processId;

    /**
     * hash256 and commandLine are set only by getSuspSHA256, which runs from populateDO in basic
     * view, so they remain null for story-view messages; incidentName is first the matched image
     * path and is replaced by an existing incident's NAME.
     */
    private String incidentName, commandLine, hash256;

    /**
     * Loaded by populateDO and shared by every later step; rows are added or updated here and
     * written in one persistence update in populateEvent.
     */
    private DataObject finalDO;
    /**
     * Read from AlertData.DetectionSource before populateDO runs; 1 to 4 pick the alert table in
     * populateAlertData, and 1 also adds the ransomware join and SuspMode handling.
     */
    private int detectionSrc;
    /**
     * Maps a SHA-256 to a PROCESS_ID; the constructor replaces this empty initial map with the
     * caller's map as given.
     */
    private HashMap<String, Long> processIdMap = new HashMap<>();
    /**
     * Maps a process UUID to the PROCESS_EVENT_ID of its row in finalDO, filled by
     * populateEDRProcessEvent for new rows and by populateParentEventIdMap for stored ones;
     * parent, file, registry and behaviour rows read it to point at their process.
     */
    private HashMap<String, Object> parentProcessIdMap = new HashMap<>();
    /**
     * Maps an agent event ID (a key of the Events object) to a JSON object holding the row's
     * EventId and EventType (0 process, 2 registry, 5 file); populateProcessBehaviourData resolves
     * telemetry IDs through it.
     */
    private HashMap<Long, JSONObject> eventIdMap = new HashMap<>();
    /**
     * Copy of the message's ProcessUUIDtoString object, mapping an agent-local process key to the
     * process UUID string; the same keys index the Process object.
     */
    private JSONObject processIdToUUIDJSON = new JSONObject();
    private JSONObject processBehaviourObject = new JSONObject();
    private JSONObject processJSON = new JSONObject();
    private JSONObject alertData = new JSONObject();
    private static Logger logger = Logger.getLogger("EDRDetectionLogger");


    /**
     * Only stores references; no JSON parsing or database access happens until populateEvent is
     * called.
     */
    public EDRAdvancedEventHandler(EDRMessage message, Long componentId, HashMap<String, Long> processIdMap) {
        this.message = message;
        this.componentId = componentId;
        this.processIdMap = processIdMap;
        this.processEventUUID = message.processUUID;
        this.customerID = message.customerId;
    }

    /**
     * Runs the whole message pipeline and swallows every exception after logging it, so a failure
     * in any step before the update call means nothing from this message is written.
     */
    public void populateEvent()
    {
        try {
            processIdToUUIDJSON = message.messageBody.getJSONObject("ProcessUUIDtoString");
            processJSON = message.messageBody.getJSONObject("Process");
            alertData = message.messageBody.getJSONObject("AlertData");
            // Must be read before populateDO, which adds the ransomware join only when this value
            // is 1.
            detectionSrc = alertData.getInt("DetectionSource");
            populateDO();
            // Runs before the event passes because mapping and alert rows need suspeciousEventId,
            // and on the update path it fills parentProcessIdMap from process rows already stored.
            addOrUpdateEDRSuspiciousEvent();
            processEventJson();
            // File and registry rows point at process rows through parentProcessIdMap, so this
            // second pass needs processEventJson to have created or recorded every process first.
            populateOtherEvents();
            // Behaviour rows resolve their telemetry IDs through eventIdMap, which the two event
            // passes fill.
            populateProcessBehaviourData();
            populateProcessToSuspEvent();
            // Throws EDRMessageException for a detection source outside 1 to 4; that lands in the
            // catch below before the update call, so nothing is persisted for such a message.
            populateAlertData();
            // The incident needs incidentName and processId from processEventJson, and
            // addIncidentAlert after it needs the incidentId this sets.
            addOrUpdateIncident();
            addIncidentAlert();

            // Everything collected in finalDO is written in this single call; the returned
            // DataObject is what the notification and story-view steps read.
            DataObject updatedDO = SyMUtil.getPersistence().update(finalDO);

            postEventDataPopulationHandling(updatedDO);
            if(isBasicView()) {
                // Remarks arguments are the executable name, the computer name and the SHA-256
                // joined with "@@@"; hash256 is available here because basic view runs
                // getSuspSHA256 in populateDO.
                String remarksArgs = transformIncidentName(this.incidentName) + "@@@" + EDREventLogsUtil.getInstance().getComputerName(this.componentId) + "@@@" + hash256;
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(this.message.customerId, this.message.componentId, null, 1, 481, "dc.edr.incident.detected.remarks_new", remarksArgs));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while processing event data ",e);
        }
    }

    /**
     * First pass over the message's events: creates or finds a process row for each process record
     * (type 0), notes the suspicious process, and queues a ProcessEventToSusEvent row for each
     * process not yet linked to this suspicious event.
     */
    private void processEventJson() throws DataAccessException, InvalidProtocolBufferException
    {
        JSONObject eventsObject = message.messageBody.getJSONObject("Events");
        List processToSusEventRowList = new ArrayList();
        Iterator<String> keys = eventsObject.keys();

        while(keys.hasNext())
        {
            String key = keys.next();
            // Each value is a Base64-encoded protobuf Event and each key is the agent's event ID,
            // later parsed to a long for eventIdMap.
            byte[] eventStr = Base64.getDecoder().decode(eventsObject.getString(key));
            EDREvents.Event event =  EDREvents.Event.parseFrom(eventStr);

            int eventType = event.getEventTypeValue();
            long eventTime = event.getEventTime();
            long eventId = Long.parseLong(key);
            //Process event
            if(eventType == 0)
            {
                EDREvents.ProcessRecord processRecordData = event.getProcessRecord();
                Row processRow = populateEDRProcessEvent(processRecordData, eventTime, eventId);

                try {
                    if (processRow != null) {
                        // The record whose UUID equals the message's process UUID is the
                        // suspicious process; its event ID, PROCESS_ID and image path feed
                        // populateProcessToSuspEvent and addOrUpdateIncident.
                        if (processRow.get("PROCESS_UUID").equals(this.processEventUUID)) {
                            this.processEventId = processRow.get("PROCESS_EVENT_ID");
                            this.processId = (Long) processRow.get("PROCESS_ID");
                            this.incidentName = (String) processRow.get("IMAGE_PATH");
                        }
                        // Absence of a link is signalled by throwing, so both a null lookup and a
                        // failing lookup end in the catch block, which queues a new mapping row to
                        // suspeciousEventId.
                        try {
                            Long localProcessEventId = (Long) processRow.get("PROCESS_EVENT_ID");
                            Criteria processEventCriteria = new Criteria(new Column("ProcessEventToSusEvent", "PROCESS_EVENT_ID"), localProcessEventId, QueryConstants.EQUAL);
                            if (finalDO.getRow("ProcessEventToSusEvent", processEventCriteria) == null) {
                                throw new Exception("ProcessEventToSusEvent row not present");
                            }
                        } catch (Exception exp) {
                            Row processToSusEventRow = null;
                            processToSusEventRow= new Row("ProcessEventToSusEvent");
                            processToSusEventRow.set("PROCESS_EVENT_ID", processRow.get("PROCESS_EVENT_ID"));
                            processToSusEventRow.set("SUP_EVENT_ID", suspeciousEventId);
                            processToSusEventRowList.add(processToSusEventRow);
                        }
                    }
                }
                catch(Exception exp)
                {
                    logger.log(Level.SEVERE,"Exception occurred in processEventJson()",exp);
                }
            }
        }
        //removing duplicate event id if exists.
        Set<String> processToSusEventRowSet = new HashSet<String>(processToSusEventRowList);
        processToSusEventRowList.clear();
        processToSusEventRowList.addAll(processToSusEventRowSet);

        for(int itr=0; itr<processToSusEventRowList.size(); itr++)
        {
            finalDO.addRow((Row) (processToSusEventRowList.get(itr)));
        }
        // Runs after all process rows exist, so a child whose parent record came later in the
        // Events iteration still gets its PARENT_PROCESS_EVENT_ID.
        populateParentProcessEvent();
    }

    /**
     * Second pass over the same Events object, handling only registry (type 2) and file (type 5)
     * records; process records were handled in processEventJson and other types are ignored.
     */
    private void populateOtherEvents() throws DataAccessException, InvalidProtocolBufferException
    {
        JSONObject eventsObject = message.messageBody.getJSONObject("Events");
        Iterator<String> keys = eventsObject.keys();

        while(keys.hasNext())
        {
            String key = keys.next();
            byte[] eventStr = Base64.getDecoder().decode(eventsObject.getString(key));
            EDREvents.Event event =  EDREvents.Event.parseFrom(eventStr);

            int eventType = event.getEventTypeValue();
            long eventTime = event.getEventTime();
            long eventId = Long.parseLong(key);

            //Registry event
            if(eventType == 2)
            {
                EDREvents.RegistryRecord registryRecordData = event.getRegistryRecord();
                populateEDRRegistryEvent(registryRecordData, eventTime, eventId,key);
            }
            //File event
            else if(eventType == 5)
            {
                EDREvents.FileRecord fileRecordData = event.getFileRecord();
                populateEDRFileEvent(fileRecordData, eventTime, eventId,key);
            }
        }
    }

    /**
     * Adds a file event row unless one with the same agent unique ID is already in finalDO, which
     * avoids duplicates when a story-view message repeats events loaded by populateDO.
     */
    private Row populateEDRFileEvent(EDREvents.FileRecord fileRecord, long eventTime, long eventId,String agentUniqueId)
    {
        Row fileRow = new Row("EDRFileEvent");
        try {
            Criteria criteria = new Criteria(new Column("EDRFileEvent", "AGENT_UNIQUE_ID"), agentUniqueId, QueryConstants.EQUAL);
            fileRow = finalDO.getRow("EDRFileEvent", criteria);
            if (fileRow == null) {
                fileRow = new Row("EDRFileEvent");
                fileRow.set("AGENT_UNIQUE_ID", Long.parseLong(agentUniqueId));
                fileRow.set("FILE_PATH", fileRecord.getFilePath().toStringUtf8());
                fileRow.set("NEW_FILE_PATH", fileRecord.getNewFilePath().toStringUtf8());
                fileRow.set("FILE_OPERATION", fileRecord.getOperationValue());
                fileRow.set("EVENT_TIME", eventTime);
                String processUUIDAgentId = fileRecord.getProcessuuid();
                // Resolves the owning process as agent process key to UUID to PROCESS_EVENT_ID; if
                // the key is not in ProcessUUIDtoString, getString throws, the catch logs it and
                // neither a row nor an eventIdMap entry is made.
                String processUUID = processIdToUUIDJSON.getString(processUUIDAgentId);
                fileRow.set("PROCESS_EVENT_ID", parentProcessIdMap.get(processUUID));
                finalDO.addRow(fileRow);
            }
            // Recorded for existing rows as well as new ones, so behaviour data in this message
            // can still refer to a file event stored earlier.
            JSONObject eventObject = new JSONObject();
            eventObject.put("EventId", fileRow.get("FILE_EVENT_ID"));
            eventObject.put("EventType",5);
            eventIdMap.put(eventId, eventObject);
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in populateEDRFileEvent()", exp);
        }
        return fileRow;
    }

    /**
     * Same lookup-or-add pattern as populateEDRFileEvent, keyed on AGENT_UNIQUE_ID, with registry
     * fields and EventType 2 in eventIdMap.
     */
    private Row populateEDRRegistryEvent(EDREvents.RegistryRecord registryRecord, long eventTime, long eventId,String agentUniqueId)
    {
        Row registryRow = new Row("EDRRegistryEvent");
        try {
            Criteria criteria = new Criteria(new Column("EDRRegistryEvent", "AGENT_UNIQUE_ID"), agentUniqueId, QueryConstants.EQUAL);
            registryRow = finalDO.getRow("EDRRegistryEvent", criteria);
            if (registryRow == null) {
                registryRow = new Row("EDRRegistryEvent");

                int dataType = registryRecord.getDatatype();
                final String blockReason = registryRecord.getBlockReason();
                registryRow.set("AGENT_UNIQUE_ID", Long.parseLong(agentUniqueId));
                registryRow.set("NOTIFY_CLASS", registryRecord.getNotifyClassValue());
                registryRow.set("COMPLETE_PATH", registryRecord.getCompletePath().toStringUtf8());
                registryRow.set("VALUE_NAME", registryRecord.getValueName().toStringUtf8());
                registryRow.set("IS_BLOCKED", registryRecord.getIsBlocked());
                registryRow.set("BLOCK_REASON", blockReason);
                registryRow.set("DATA_TYPE", dataType);
                registryRow.set("EVENT_TIME", eventTime);
                String processUUIDAgentId = registryRecord.getProcessuuid();
                String processUUID = processIdToUUIDJSON.getString(processUUIDAgentId);
                registryRow.set("PROCESS_EVENT_ID", parentProcessIdMap.get(processUUID));

                finalDO.addRow(registryRow);
            }
            JSONObject eventObject = new JSONObject();
            eventObject.put("EventId", registryRow.get("REGISTRY_EVENT_ID"));
            eventObject.put("EventType",2);
            eventIdMap.put(eventId, eventObject);
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in populateEDRRegistryEvent()", exp);
        }
        return registryRow;
    }

    /**
     * A missing DataLevel gives an empty string, so the message then counts as neither basic nor
     * story view; the match ignores case.
     */
    private boolean isBasicView(){
        return message.messageBody.optString("DataLevel").equalsIgnoreCase("BasicLevel");
    }

    private boolean isStoryView(){
        return message.messageBody.optString("DataLevel").equalsIgnoreCase("StoryViewLevel");
    }
    /**
     * Basic view only; both IDs must have been set by the earlier steps or the suspicious event
     * keeps no critical-process link.
     */
    private void populateProcessToSuspEvent()
    {
        if(!isBasicView()){return;}
        if((suspeciousEventId!=null) && (processEventId!=null))
        {
            populateEDREventToProcessEvent(suspeciousEventId,processEventId);
        }
    }

    /**
     * Fills PARENT_PROCESS_EVENT_ID for process rows of this message after all of them exist in
     * finalDO; any exception stops the loop for the remaining processes.
     */
    private void populateParentProcessEvent()
    {
        try
        {
            Iterator<String> keys = processJSON.keys();
            while (keys.hasNext()) {
                String processKey = keys.next();
                byte[] processStr = Base64.getDecoder().decode(processJSON.getString(processKey));
                IocEvent.ProcessData processData = IocEvent.ProcessData.parseFrom(processStr);
                Long parentProcessUUIDAgentId = processData.getParentProcessUUID();
                // Looks up the row by process UUID and component, the same pair
                // populateEDRProcessEvent uses, so it finds both new rows and rows loaded from the
                // database.
                Criteria processUUIDCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_UUID"), processIdToUUIDJSON.getString(processKey), QueryConstants.EQUAL, false);
                Criteria componentIdCriteria = new Criteria(new Column("EDRProcessEvent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
                Row processRow = finalDO.getRow("EDRProcessEvent", processUUIDCriteria.and(componentIdCriteria));
                // An existing parent link is never overwritten, and agent parent IDs of -1 or 0
                // are treated as having no parent.
                if (processRow != null && processRow.get("PARENT_PROCESS_EVENT_ID") == null && parentProcessUUIDAgentId != null && parentProcessUUIDAgentId != -1 && parentProcessUUIDAgentId != 0) {
                    final String parentProcessUUID = processIdToUUIDJSON.optString(Long.toString(parentProcessUUIDAgentId));
                    processRow.set("PARENT_PROCESS_EVENT_ID", parentProcessIdMap.get(parentProcessUUID));
                    finalDO.updateRow(processRow);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in updating parent process event id",e);
        }
    }

    /**
     * Returns the process row for a process record, creating it when finalDO has none for this
     * UUID and component, and records its event ID in eventIdMap; it returns null when no row is
     * found and none may be created.
     */
    private Row populateEDRProcessEvent(EDREvents.ProcessRecord processRecordData, long eventTime, long eventId) throws InvalidProtocolBufferException
    {
        Row processRow = new Row("EDRProcessEvent");
        try
        {
            String processUUIDAgentId = processRecordData.getProcessuuid();
            String processUUID = processIdToUUIDJSON.getString(processUUIDAgentId);
            Criteria processUUIDCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_UUID"), processUUID, QueryConstants.EQUAL, false);
            Criteria componentIdCriteria = new Criteria(new Column("EDRProcessEvent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
            processRow = finalDO.getRow("EDRProcessEvent", processUUIDCriteria.and(componentIdCriteria));

            // In story view an empty finalDO means no stored suspicious event matched, so no rows
            // are made and the null lookup result is returned; basic view always creates rows.
            if(!finalDO.isEmpty() || isBasicView())
            {
                if (processRow == null) {
                    processRow = new Row("EDRProcessEvent");
                    processRow.set("COMPONENT_ID", componentId);

                    byte[] processStr = Base64.getDecoder().decode(processJSON.getString(processUUIDAgentId));
                    IocEvent.ProcessData processData = IocEvent.ProcessData.parseFrom(processStr);
                    String sha256 = processData.getSha256();
                    // Records the PROCESS_EVENT_ID the fresh Row reports before it is added, so
                    // file, registry, behaviour and child rows in the same DataObject can refer to
                    // this process.
                    parentProcessIdMap.put(processUUID, processRow.get("PROCESS_EVENT_ID"));
                    processRow.set("IMAGE_PATH",processData.getImagePath());
                    String cmdLine = processData.getCommandLine();
                    // Keeps the last 2500 characters: a 3000-character command line becomes
                    // substring(500, 3000).
                    if (cmdLine.length() > 2500) {
                        int actualSize = cmdLine.length();
                        cmdLine = cmdLine.substring(actualSize-2500,actualSize);
                    }
                    processRow.set("COMMAND_LINE", cmdLine);
                    processRow.set("PROCESS_UUID", processUUID);
                    // PROCESS_ID comes from the constructor's SHA-256 map and is null when the
                    // image's hash is not in it.
                    processRow.set("PROCESS_ID", processIdMap.get(sha256));
                    processRow.set("AGENT_LOCAL_PROCESS_ID", processData.getLocalProcessId());
                    processRow.set("CREATED_TIME", processData.getCreatedTime());
                    processRow.set("END_TIME", processData.getEndTime());
                    processRow.set("EVENT_TIME", eventTime);

                    finalDO.addRow(processRow);

                }
                else
                {
                    // A stored row without a parent gets one in story view only if the parent was
                    // already recorded in parentProcessIdMap; populateParentProcessEvent covers
                    // parents recorded later.
                    if(processRow.get("PARENT_PROCESS_EVENT_ID") == null && this.isStoryView()) {
                        byte[] processStr = Base64.getDecoder().decode(processJSON.getString(processUUIDAgentId));
                        IocEvent.ProcessData processData = IocEvent.ProcessData.parseFrom(processStr);
                        final Long parentProcessUUIDAgentId = processData.getParentProcessUUID();
                        final String parentProcessUUID = processIdToUUIDJSON.optString(Long.toString(parentProcessUUIDAgentId));
                        processRow.set("PARENT_PROCESS_EVENT_ID", parentProcessIdMap.get(parentProcessUUID));
                        finalDO.updateRow(processRow);
                    }
                }
                // A record with isCreate false is a later report for a known process, so in story
                // view it refreshes END_TIME from the process data.
                if(this.isStoryView() && (!processRecordData.getIsCreate())){
                    byte[] processStr = Base64.getDecoder().decode(processJSON.getString(processUUIDAgentId));
                    IocEvent.ProcessData processData = IocEvent.ProcessData.parseFrom(processStr);
                    processRow.set("END_TIME",processData.getEndTime());
                    finalDO.updateRow(processRow);
                }
                // Entry is made for new and existing rows alike, using EventType 0 for process
                // events.
                JSONObject eventObject = new JSONObject();
                eventObject.put("EventId", processRow.get("PROCESS_EVENT_ID"));
                eventObject.put("EventType",0);
                eventIdMap.put(eventId, eventObject);
            }
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in EDRAdvancedEventHandler while populating EDRProcessEvent", exp);
        }
        return processRow;
    }

    /**
     * Builds and runs one query whose result becomes finalDO; the query shape depends on the data
     * level, and on failure finalDO is left as it was.
     */
    private void populateDO()
    {
        try
        {
            JSONObject alertJson = message.messageBody;

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MEEDRIncident"));
            selectQuery.addSelectColumn(new Column("MEEDRIncident", "*"));
            selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "ALERT_ID"));
            selectQuery.addSelectColumn(new Column("EDRIncidentAlertMapping", "REASON"));

            Criteria cSusUdid = new Criteria(new Column("EDRSuspiciousEvent", "EVENT_UUID"), alertJson.getString("SuspEventUUID"), QueryConstants.EQUAL, false);
            Criteria cComponentId = new Criteria(new Column("EDRSuspiciousEvent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
            selectQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, 2));

            // Basic view looks only for incidents (with their alert mappings) on the suspicious
            // process's PROCESS_ID; getSuspSHA256 also sets hash256 and commandLine as a side
            // effect.
            if(isBasicView()) {
                Criteria suspSHACriteria = new Criteria(new Column("MEEDRIncident", "PROCESS_ID"), getSuspProcessId(getSuspSHA256()), QueryConstants.EQUAL);
                selectQuery.setCriteria(suspSHACriteria);
            }else{
                Criteria suspEventUUIDCriteria = new Criteria(new Column("EDRSuspiciousEvent", "EVENT_UUID"), message.messageBody.getString("SuspEventUUID"), QueryConstants.EQUAL);

                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"));
                
                // Aliased because COMPONENT_ID, PROCESS_ID and the other aliased names occur in
                // more than one joined table and need distinct names in the result.
                Column componentCol = new Column("EDRProcessEvent", "COMPONENT_ID");
                componentCol.setColumnAlias("EDRPROCESSEVENT_COMPONENT_ID");
                selectQuery.addSelectColumn(componentCol);
                
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "IMAGE_PATH"));
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "COMMAND_LINE"));
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "PROCESS_UUID"));
                
                Column processCol = new Column("EDRProcessEvent", "PROCESS_ID");
                processCol.setColumnAlias("EDRPROCESSEVENT_PROCESS_ID");
                selectQuery.addSelectColumn(processCol);
                
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "PARENT_PROCESS_EVENT_ID"));
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "CREATED_TIME"));
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "END_TIME"));
                selectQuery.addSelectColumn(new Column("EDRProcessEvent", "EVENT_TIME"));

                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "COMPONENT_ID"));
                
                Column processEventCol = new Column("EDRSuspiciousEvent", "PROCESS_EVENT_ID");
                processEventCol.setColumnAlias("EDRSUSPICIOUSEVENT_PROCESS_EVENT_ID");
                selectQuery.addSelectColumn(processEventCol);
                
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "CRITICAL_PROCESS"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "EVENT_UUID"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "ATTACK_STATUS"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "EVENT_STATUS"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "AVAILABLE_DATA"));
                
                Column ticketStatusCol = new Column("EDRSuspiciousEvent", "TICKET_STATUS");
                ticketStatusCol.setColumnAlias("EDRSUSPICIOUSEVENT_TICKET_STATUS");
                selectQuery.addSelectColumn(ticketStatusCol);

                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "AGENT_ACTION"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "PRIORITY_RATING"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "RESTORE_POINT"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "DETECTION_TIME"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "REPORTED_TIME"));
               
                Column lastUpdateTimeCol = new Column("EDRSuspiciousEvent", "LAST_UPDATED_TIME");
                lastUpdateTimeCol.setColumnAlias("EDRSUSPICIOUSEVENT_LAST_UPDATED_TIME");
                selectQuery.addSelectColumn(lastUpdateTimeCol);

                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "ERROR_STATUS"));
                selectQuery.addSelectColumn(new Column("EDRSuspiciousEvent", "SUSP_REASON"));
                
                Column customerIdCol = new Column("EDRSuspiciousEvent", "CUSTOMER_ID");
                customerIdCol.setColumnAlias("EDRSUSPICIOUSEVENT_CUSTOMER_ID");
                selectQuery.addSelectColumn(customerIdCol);
               
                Column processEventP2SCol = new Column("ProcessEventToSusEvent", "PROCESS_EVENT_ID");
                processEventP2SCol.setColumnAlias("PROCESSEVENTTOSUSEVENT_PROCESS_EVENT_ID");
                selectQuery.addSelectColumn(processEventP2SCol);
                
                Column suspEventP2SCol = new Column("ProcessEventToSusEvent", "SUP_EVENT_ID");
                suspEventP2SCol.setColumnAlias("PROCESSEVENTTOSUSEVENT_SUP_EVENT_ID");
                selectQuery.addSelectColumn(suspEventP2SCol);

                selectQuery.addSelectColumn(new Column("EDRProcessBehaviour", "BEHAVIOUR_ID"));
                selectQuery.addSelectColumn(new Column("EDRProcessBehaviour", "PROCESS_EVENT_ID"));
                selectQuery.addSelectColumn(new Column("EDRProcessBehaviour", "EVENT_ID"));
                selectQuery.addSelectColumn(new Column("EDRProcessBehaviour", "EVENT_TYPE"));
                selectQuery.addSelectColumn(new Column("EDRProcessBehaviour", "PROCESS_BEHAVIOUR_ID"));
                selectQuery.addSelectColumn(new Column("EDRFileEvent", "*"));
                selectQuery.addSelectColumn(new Column("EDRRegistryEvent", "*"));
                // Both UUID criteria filter on the same SuspEventUUID; with the component
                // criterion the result is limited to this agent's suspicious event.
                selectQuery.setCriteria(suspEventUUIDCriteria.and(cSusUdid.and(cComponentId)));

                // Join chain: incident to alert mapping to suspicious event to its process links
                // and process rows, then behaviours and the file and registry events of those
                // processes.
                selectQuery.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[]{"ALERT_ID"}, new String[]{"SUP_EVENT_ID"}, 1));

                selectQuery.addJoin(new Join("EDRSuspiciousEvent", "ProcessEventToSusEvent", new String[]{"SUP_EVENT_ID"}, new String[]{"SUP_EVENT_ID"}, 2));

                selectQuery.addJoin(new Join("ProcessEventToSusEvent", "EDRProcessEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, 2));

                selectQuery.addJoin(new Join("EDRProcessEvent", "EDRProcessBehaviour", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, 1));

                selectQuery.addJoin(new Join("EDRProcessBehaviour", "EDRFileEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, 1));

                selectQuery.addJoin(new Join("EDRProcessBehaviour", "EDRRegistryEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, 1));

                // Only ransomware detections load EDRRansomwareAlert, which
                // populateRansomwareAlertData updates in story view.
                if (detectionSrc == 1) {
                    selectQuery.addSelectColumn(new Column("EDRRansomwareAlert", "SUSP_EVENT_ID"));
                    selectQuery.addSelectColumn(new Column("EDRRansomwareAlert", "SUSP_MODE"));
                    selectQuery.addSelectColumn(new Column("EDRRansomwareAlert", "TOTAL_FILES_ENCRYPTED"));
                    selectQuery.addSelectColumn(new Column("EDRRansomwareAlert", "CONFIDENCE"));
                    selectQuery.addJoin(new Join("EDRSuspiciousEvent", "EDRRansomwareAlert", new String[]{"SUP_EVENT_ID"}, new String[]{"SUSP_EVENT_ID"}, 2));
                }
            }
            selectQuery.addSortColumn(new SortColumn("MEEDRIncident", "INCIDENT_ID", false));
            finalDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in EDRAdvancedEventHandler while populating DO", exp);
        }
    }

    /**
     * Creates the suspicious event row for a new event or updates the stored one, and sets
     * suspeciousEventId either way; in story view with an empty finalDO it does nothing and the ID
     * stays null.
     */
    private void addOrUpdateEDRSuspiciousEvent() {
        try {
            JSONObject alertJson = message.messageBody;

            Criteria cSusUdid = new Criteria(new Column("EDRSuspiciousEvent", "EVENT_UUID"), alertJson.getString("SuspEventUUID"), QueryConstants.EQUAL, false);
            Criteria cComponentId = new Criteria(new Column("EDRSuspiciousEvent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);

            //addOrUpdateSuspiciousEvent
            Row suspRow = finalDO.getRow("EDRSuspiciousEvent", cSusUdid.and(cComponentId));
            if (!finalDO.isEmpty() || isBasicView()) {
                if (suspRow == null) {
                    suspRow = new Row("EDRSuspiciousEvent");
                    suspRow.set("COMPONENT_ID", componentId);
                    suspRow.set("EVENT_UUID", alertJson.getString("SuspEventUUID"));
                    suspRow.set("ATTACK_STATUS", alertJson.getInt("Status"));
                    suspRow.set("EVENT_STATUS", 1); //suspEvent has been added to the DB
                    // A missing or zero Priority is stored as 3; see getSuspEventPriority.
                    suspRow.set("PRIORITY_RATING", getSuspEventPriority(alertJson.optInt("Priority")));
                    suspRow.set("DETECTION_TIME", alertJson.getLong("DetectedTime"));
                    suspRow.set("REPORTED_TIME", alertJson.getLong("ReportingTime"));
                    suspRow.set("AGENT_ACTION", alertJson.getLong("ActionTaken"));
                    suspRow.set("RESTORE_POINT", alertJson.getLong("LastRestorePoint"));
                    suspRow.set("AGENT_RECORDED_TIME",alertJson.getLong("RecordedTime"));
                    // For ransomware the SuspMode array is stored as its JSON string and kept in
                    // suspReasonArray for later steps.
                    if (detectionSrc == 1) {
                        suspReasonArray = alertData.getJSONObject("RansomwareAlertData").optJSONArray("SuspMode").toString();
                        suspRow.set("SUSP_REASON", suspReasonArray);
                    }
                    suspRow.set("AVAILABLE_DATA", getAvailableData(alertJson.optString("DataLevel")));
                    suspRow.set("CUSTOMER_ID", customerID);
                    suspRow.set("TICKET_STATUS",STORYVIEW_REQ_DEFAULT);
                    suspRow.set("LAST_UPDATED_TIME", SyMUtil.getCurrentTime());
                    // Severity defaults to 2 when the message has none.
                    suspRow.set("SEVERITY", alertJson.optInt("Severity",2));

                    finalDO.addRow(suspRow);
                    // Reads the row back from finalDO to take its SUP_EVENT_ID for the mapping,
                    // alert and incident rows.
                    suspeciousEventId = finalDO.getRow("EDRSuspiciousEvent", cSusUdid.and(cComponentId)).get("SUP_EVENT_ID");
                } else {
                    // For a stored event only status, agent action and data level change;
                    // detection times and priority keep their first values.
                    suspRow.set("ATTACK_STATUS", alertJson.getInt("Status"));
                    suspRow.set("AGENT_ACTION", alertJson.getLong("ActionTaken"));
                    suspRow.set("AVAILABLE_DATA", getAvailableData(alertJson.optString("DataLevel")));

                    finalDO.updateRow(suspRow);
                    suspeciousEventId = suspRow.get("SUP_EVENT_ID");
                    // Stored process rows loaded by populateDO are entered into parentProcessIdMap
                    // so new file, registry and behaviour rows can point at them.
                    populateParentEventIdMap();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while adding suspicious event ",e);
        }
    }

    /**
     * Maps 0, which is also what optInt returns for a missing key, to 3; any other value passes
     * through, so 2 stays 2.
     */
    private int getSuspEventPriority(final int priority){
        if(priority==0){
            return 3;
        }
        return priority;
    }

    /**
     * BasicLevel gives 1, StoryViewLevel gives 3, and anything else, including an empty string,
     * gives 0; the match ignores case.
     */
    private int getAvailableData(String dataType){
        int availableData = 0;
        if(dataType.equalsIgnoreCase("BasicLevel")){
            availableData = 1;
        }else if (dataType.equalsIgnoreCase("StoryViewLevel")){
            availableData = 3;
        }
        return availableData;
    }

    /**
     * Collects every process UUID named in ProcessUUIDtoString and maps each matching process row
     * of this component in finalDO to its PROCESS_EVENT_ID; UUIDs without a row get no entry.
     */
    private void populateParentEventIdMap() {
        try {
            List<String> processIdToUUIDList = new ArrayList<>();
            Iterator keySet = processIdToUUIDJSON.keySet().iterator();
            while (keySet.hasNext()) {
                String key = (String) keySet.next();
                processIdToUUIDList.add(processIdToUUIDJSON.getString(key));
            }
            Criteria uuidCriteria = EDRDBUtil.getInstance().getNestedCriteria(processIdToUUIDList, "EDRProcessEvent", "PROCESS_UUID");
            Criteria cComponentId = new Criteria(new Column("EDRProcessEvent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
            Iterator rows = finalDO.getRows("EDRProcessEvent", uuidCriteria.and(cComponentId));
            while (rows.hasNext()) {
                Row processRow = (Row) rows.next();
                parentProcessIdMap.put((String) processRow.get("PROCESS_UUID"), (Long) processRow.get("PROCESS_EVENT_ID"));
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding suspicious event ", e);
        }
    }

    /**
     * Points the suspicious event row at the given process event and marks it critical; eventId is
     * not used and the row is found again by the message's event UUID and component.
     */
    public void populateEDREventToProcessEvent(Object eventId, Object processEventId) {
        try {
            if(!finalDO.isEmpty()) {
                Criteria cSusUdid = new Criteria(new Column("EDRSuspiciousEvent", "EVENT_UUID"), message.messageBody.getString("SuspEventUUID"), QueryConstants.EQUAL, false);
                Criteria cComponentId = new Criteria(new Column("EDRSuspiciousEvent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
                Row susEventRow = finalDO.getRow("EDRSuspiciousEvent", cSusUdid.and(cComponentId));
                susEventRow.set("PROCESS_EVENT_ID", processEventId);
                susEventRow.set("CRITICAL_PROCESS", true);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while populate EDREventToProcessEvent", e);
        }
    }

    /**
     * Joins ManagedEDRComponent to Resource filtered on RESOURCE_ID and returns the NAME of the
     * first Resource row; it returns null when nothing matches or the query fails.
     */
    public String getMachineNameFromComponentResourceId(Long resourceId) throws DataAccessException {
        String machineName = null;
        try {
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

            Join join1 = new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);
            sq.addJoin(join1);
            Criteria componentIdCriteria = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
            sq.setCriteria(componentIdCriteria);

            DataObject DO = SyMUtil.getPersistence().get(sq);
            if (!DO.isEmpty()) {
                machineName = (String) DO.getFirstRow("Resource").get("NAME");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getMachineNameFromComponent", e);
        }
        return machineName;
    }

    /**
     * Same query as getMachineNameFromComponentResourceId but filtered on COMPONENT_ID; the result
     * is null when no component matches or an error is logged.
     */
    public static String getMachineNameFromComponent(Long componentId) throws DataAccessException {
        String machineName = null;
        try {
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

            Join join1 = new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1);
            sq.addJoin(join1);
            Criteria componentIdCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
            sq.setCriteria(componentIdCriteria);

            DataObject DO = SyMUtil.getPersistence().get(sq);
            if (!DO.isEmpty()) {
                machineName = (String) DO.getFirstRow("Resource").get("NAME");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getMachineNameFromComponent", e);
        }
        return machineName;
    }

    /**
     * Runs after the write so that mail, notification and story-view requests see persisted rows;
     * any exception is logged and the remaining actions are skipped.
     */
    private void postEventDataPopulationHandling(DataObject updatedDO){
        try{
            if(isBasicView()) {
                // Mail and app notification go out only for ticket status 1 or 3; each call builds
                // its own alert bean from the same message data.
                if (checkEligibleForNotification(incidentTicketStatus)) {
                    EDRSuspEventAlertMail.getInstance().sendMail(componentId, addSuspAlertMail(),getIncidentId(updatedDO));
                    EDRAlertMobileAppNotificationHandler.getInstance().sendNotification(componentId, addSuspAlertMail());
                }
                Row suspEventRow = updatedDO.getRow("EDRSuspiciousEvent");
                // Requests an automatic story view while the incident's count is at most
                // MAX_AUTO_STORYVIEW_REQ, for example for counts 1 to 5 but not 6.
                if (suspEventRow != null && currentBasicViewCount <= MAX_AUTO_STORYVIEW_REQ) {
                    EDRSupEventDetailsHandler.getInstance().autoPopulateStoryView(suspEventRow);
                }
            }
            // Set by addOrUpdateIncident for existing incidents with ticket status 2 or 3,
            // regardless of data level.
            if(incidentTicketModified){
                EDRIncidentUtil.getInstance().generateTicketProcess(customerID, ticketModifiedIncidentId, incidentTicketStatus);
            }
        }
        catch(Exception exp){
            logger.log(Level.SEVERE, "Exception occurred in EDRAdvancedEventHandler", exp);
        }
    }

    /**
     * Takes the INCIDENT_ID of the first MEEDRIncident row; a DataObject without such a row makes
     * getRow return null and the call throw.
     */
    private Long getIncidentId(final DataObject dataObject) throws DataAccessException {
        final Row row = dataObject.getRow("MEEDRIncident");
        return row.getLong("INCIDENT_ID");
    }

    /**
     * Returns null when the SHA-256 is not in the constructor's map, and populateDO then filters
     * incidents on a null PROCESS_ID.
     */
    private Long getSuspProcessId(String suspSHA256){
        return processIdMap.get(suspSHA256);
    }

    /**
     * Finds the ProcessUUIDtoString key whose value equals the message's process UUID, decodes
     * that key's Process entry and returns its SHA-256, also storing the hash and command line for
     * the log, mail and alert steps.
     */
    private String getSuspSHA256() throws InvalidProtocolBufferException {
        String suspSHA256 = "";
        String suspProcessUUID = message.processUUID;
        JSONObject processUUIDToString = message.messageBody.getJSONObject("ProcessUUIDtoString");
        Iterator keyItr = processUUIDToString.keys();
        String suspProcessUUIDKey = "";
        while (keyItr.hasNext()) {
            String processUUIDKey = (String) keyItr.next();
            String processUUIDValue = processUUIDToString.getString(processUUIDKey);
            if (processUUIDValue.equals(suspProcessUUID)) {
                suspProcessUUIDKey = processUUIDKey;
                break;
            }
        }
        JSONObject processJSON = message.messageBody.getJSONObject("Process");
        byte[] processStr = Base64.getDecoder().decode(processJSON.getString(suspProcessUUIDKey));
        IocEvent.ProcessData processData = IocEvent.ProcessData.parseFrom(processStr);
        String sha256 = processData.getSha256();
        suspSHA256 = sha256;
        this.hash256 = sha256;
        this.commandLine = processData.getCommandLine();
        return suspSHA256;
    }

    /**
     * Builds the notification bean from the message and from fields set earlier; it relies on
     * incidentName, commandLine and hash256 having been filled by the preceding steps.
     */
    private EDRSuspEventAlertBean addSuspAlertMail() {

        EDRSuspEventAlertBean edrSuspEventAlertBean = new EDRSuspEventAlertBean();
        JSONObject alertJson = message.messageBody;
        edrSuspEventAlertBean.setDetectionSource(detectionSrc);
        edrSuspEventAlertBean.setImagePath(incidentName);
        edrSuspEventAlertBean.setProcessName(transformIncidentName(this.incidentName));
        edrSuspEventAlertBean.setCommandLine(commandLine);
        edrSuspEventAlertBean.setSha256(hash256);
        edrSuspEventAlertBean.setAgent_action(alertJson.getInt("ActionTaken"));
        edrSuspEventAlertBean.setAttack_status(alertJson.getInt("Status"));
        edrSuspEventAlertBean.setDetection_time(alertJson.getLong("DetectedTime"));
        edrSuspEventAlertBean.setReported_time(alertJson.getLong("ReportingTime"));
        if (detectionSrc == 1) {
            edrSuspEventAlertBean.setSusp_reason(alertData.getJSONObject("RansomwareAlertData").getJSONArray("SuspMode").toString());
        } else {
            edrSuspEventAlertBean.setSusp_reason(new JSONArray().toString());
        }
        // The bean's priority is derived from Severity, while the suspicious event row's
        // PRIORITY_RATING uses Priority; both go through the same 0-to-3 mapping.
        edrSuspEventAlertBean.setPriority_rating(getSuspEventPriority(alertJson.optInt("Severity")));
        edrSuspEventAlertBean.setNewAlert(Boolean.TRUE);

        return edrSuspEventAlertBean;
    }

    /**
     * Creates an incident for a basic-level detection with no incident found by populateDO;
     * otherwise updates the first incident row, adding this detection source, moving
     * LAST_OCCURRENCE_TIME and reading the ticket status.
     */
    private void addOrUpdateIncident() {
        try {
            Row incidentRow = finalDO.getRow("MEEDRIncident");

            // New incidents start with status 1, ticket status 1, a story-view count of 1 and
            // equal first and last occurrence times.
            if(isBasicView() && incidentRow==null) {
                incidentRow = new Row("MEEDRIncident");
                if (detectionSrc == 1) {
                    incidentRow.set("REMARKS", EDRSuspEventAlertMail.getInstance().getSuspReason(suspReasonArray));
                }
                incidentRow.set("INCIDENT_STATUS", 1);
                incidentRow.set("TICKET_STATUS", STORYVIEW_REQ_DEFAULT);
                incidentRow.set("NAME", transformIncidentName(incidentName));
                incidentRow.set("TYPE", alertData.getInt("DetectionSource"));
                incidentRow.set("FIRST_COMPONENT_ID", this.componentId);
                incidentRow.set("CUSTOMER_ID", this.customerID);
                incidentRow.set("PROCESS_ID", processId);

                currentBasicViewCount = 1;
                incidentRow.set("STORY_VIEW_COUNT", currentBasicViewCount);

                incidentRow.set("FIRST_OCCURRENCE_TIME", message.messageBody.getLong("DetectedTime"));
                incidentRow.set("LAST_OCCURRENCE_TIME", message.messageBody.getLong("DetectedTime"));
                incidentRow.set("ALERT_RAISED_TIME", SyMUtil.getCurrentTime());
                incidentRow.set("MULTIPLE_DETECTION_SOURCE", String.valueOf(detectionSrc));

                // Taken from the new Row before it is added, so addIncidentAlert can map the alert
                // to this incident in the same DataObject.
                incidentId = incidentRow.get("INCIDENT_ID");
                finalDO.addRow(incidentRow);
            }
            else {
                incidentId = incidentRow.get("INCIDENT_ID");
                incidentName = (String) incidentRow.get("NAME");
                multipleDetectionSrc = incidentRow.getString("MULTIPLE_DETECTION_SOURCE");
                // For example a stored list "1,3" with source 2 becomes "1,3,2", while source 3
                // leaves it unchanged.
                boolean isDetectionSrcAlreadyPresent = splitMultipleDetectionSrcString(multipleDetectionSrc);
                //Multiple detection source is added.
                if (!isDetectionSrcAlreadyPresent) {
                    String multipleDetectionSrcString = multipleDetectionSrc.concat(",").concat(String.valueOf(detectionSrc));
                    incidentRow.set("MULTIPLE_DETECTION_SOURCE", multipleDetectionSrcString);
                }
                incidentRow.set("LAST_OCCURRENCE_TIME", message.messageBody.getLong("DetectedTime"));
                // Only basic-level messages count as new detections for STORY_VIEW_COUNT;
                // story-view messages for the same incident leave it unchanged.
                if(isBasicView()){
                    currentBasicViewCount = (Integer) incidentRow.get("STORY_VIEW_COUNT");
                    ++currentBasicViewCount;
                    incidentRow.set("STORY_VIEW_COUNT", currentBasicViewCount);
                }
                this.incidentTicketStatus = incidentRow.getInt("TICKET_STATUS");
                finalDO.updateRow(incidentRow);
                // Statuses 2 and 3 schedule generateTicketProcess after the write; status 3 also
                // stays eligible for notification.
                if(incidentTicketStatus==2||incidentTicketStatus==3) {
                    this.incidentTicketModified = true;
                    ticketModifiedIncidentId = (Long) incidentRow.get("INCIDENT_ID");
                }
            }
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in EDRAdvancedEventHandler while addOrUpdateIncident", exp);
        }
    }

    /**
     * For example "C:\Windows\System32\cmd.exe" becomes "C:/Windows/System32/cmd.exe" and then
     * "cmd.exe"; trailing empty parts are dropped by split, so "a/b/" gives "b", and a null path
     * throws.
     */
    private String transformIncidentName(String incidentPath) {
        //First, replace with "/"
        //Second, split with special char.
        //Third, return last value which is actually name of exe.
        incidentPath = incidentPath.replace("\\", "/");
        final String[] dirPath = incidentPath.split("[\\\\|/]");
        String filename = dirPath[dirPath.length - 1];
        return filename;
    }

    /**
     * Compares the whole entries of the comma-separated list with the current source as text, so
     * with source 1 the list "11,2" does not count as containing it.
     */
    private boolean splitMultipleDetectionSrcString(String multipleDetectionSrc) {
        final String[] multipleDetectionSrcStringArray = multipleDetectionSrc.split(",");
        boolean isDetectionSrcAlreadyPresent = Arrays.asList(multipleDetectionSrcStringArray).contains(String.valueOf(detectionSrc));
        return isDetectionSrcAlreadyPresent;
    }

    /**
     * Basic view only; adds a new mapping from incidentId to the suspicious event with the
     * detection source as REASON, without checking for an existing mapping.
     */
    public void addIncidentAlert() {
        try {
            if(!isBasicView()){return;}
            Row incidentAlertRow = new Row("EDRIncidentAlertMapping");
            incidentAlertRow.set("INCIDENT_ID", incidentId);
            incidentAlertRow.set("REASON", alertData.getInt("DetectionSource"));
            incidentAlertRow.set("ALERT_ID", suspeciousEventId);
            finalDO.addRow(incidentAlertRow);
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in EDRAdvancedEventHandler while mapping incident to suspicious event", exp);
        }
    }

    /**
     * For each process key in ProcessBehaviourData, links each behaviour ID to every telemetry
     * event of that behaviour that this message stored or found, skipping links already present in
     * finalDO.
     */
    private void populateProcessBehaviourData()
    {
        if(message.messageBody.has("ProcessBehaviourData"))
        {
            processBehaviourObject = message.messageBody.getJSONObject("ProcessBehaviourData");
            try
            {
                Iterator<String> keys = processBehaviourObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray behaviourListArray = processBehaviourObject.getJSONObject(key).getJSONArray("BehaviourList");
                    for (int i=0; i<behaviourListArray.length(); i++)
                    {
                        // BehaviourId arrives as a string and is parsed to a long; a non-numeric
                        // value throws and ends the whole loop through the catch below.
                        long behaviourId = Long.parseLong(behaviourListArray.getJSONObject(i).getString("BehaviourId"));

                        JSONArray telemetryEventIdArray = behaviourListArray.getJSONObject(i).getJSONArray("TelemetryEventId");
                        for(int j=0; j<telemetryEventIdArray.length(); j++) {
                            JSONObject event = eventIdMap.get(Long.parseLong(telemetryEventIdArray.getString(j)));
                            // Telemetry IDs of events this message did not turn into rows, such as
                            // unhandled event types, have no eventIdMap entry and are skipped.
                            if (event == null) {
                                continue;
                            }

                            Object eventIdUVH = event.get("EventId");
                            // The process key is turned into a UUID and then into its
                            // PROCESS_EVENT_ID, so a process without a row yields a null criterion
                            // and a null PROCESS_EVENT_ID.
                            Criteria processEventId = new Criteria(new Column("EDRProcessBehaviour", "PROCESS_EVENT_ID"), parentProcessIdMap.get(processIdToUUIDJSON.getString(key)), QueryConstants.EQUAL);
                            Criteria processBehaviourId = new Criteria(new Column("EDRProcessBehaviour", "PROCESS_BEHAVIOUR_ID"), behaviourId, QueryConstants.EQUAL);
                            Criteria eventId = new Criteria(new Column("EDRProcessBehaviour", "EVENT_ID"), eventIdUVH, QueryConstants.EQUAL);
                            Criteria eventType = new Criteria(new Column("EDRProcessBehaviour", "EVENT_TYPE"), event.getInt("EventType"), QueryConstants.EQUAL);

                            Criteria criteria = processEventId.and(processBehaviourId).and(eventId).and(eventType);
                            // A link is identified by process event, behaviour ID, event ID and
                            // event type together; only when all four match an existing row is the
                            // add skipped.
                            Row processBehaviourRowInDO = finalDO.getRow("EDRProcessBehaviour",criteria);

                            if(processBehaviourRowInDO == null) {
                                Row processBehaviourRow = new Row("EDRProcessBehaviour");
                                processBehaviourRow.set("PROCESS_EVENT_ID", parentProcessIdMap.get(processIdToUUIDJSON.getString(key)));
                                processBehaviourRow.set("PROCESS_BEHAVIOUR_ID", behaviourId);
                                processBehaviourRow.set("EVENT_ID", eventIdUVH);
                                processBehaviourRow.set("EVENT_TYPE",event.getInt("EventType"));
                                finalDO.addRow(processBehaviourRow);
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"Exception occurred in populating ProcessBehaviourData", e);
            }
        }
    }

    /**
     * Dispatches on the detection source read in populateEvent: 1 ransomware, 2 behaviour, 3 ML, 4
     * third-party AV.
     */
    private void populateAlertData() throws EDRMessageException {
        switch (detectionSrc) {
            case 1:
                this.populateRansomwareAlertData();
                break;
            case 2:
                this.populateBehaviourAlertData();
                break;
            case 3:
                this.populateMLAlertData();
                break;
            case 4:
                this.populateThirdPartyAVAlertData();
                break;
            default:
                throw new EDRMessageException("Not supported alert type");
        }
    }

    /**
     * Basic view adds a new ransomware row for the suspicious event; story view updates
     * TOTAL_FILES_ENCRYPTED on the row loaded through populateDO's ransomware join.
     */
    private void populateRansomwareAlertData(){
        try
        {
            final Row ransomwareRow = finalDO.getRow("EDRRansomwareAlert");
            final JSONObject ransomwareAlertJson = alertData.getJSONObject("RansomwareAlertData");

            if(isBasicView())
            {
                final Row ransomwareAlertRow = new Row("EDRRansomwareAlert");
                ransomwareAlertRow.set("SUSP_EVENT_ID", suspeciousEventId);
                ransomwareAlertRow.set("SUSP_MODE", suspReasonArray);
                ransomwareAlertRow.set("TOTAL_FILES_ENCRYPTED", ransomwareAlertJson.optInt("TotalEncryptedFiles"));
                ransomwareAlertRow.set("CONFIDENCE", ransomwareAlertJson.optFloat("Confidence"));
                finalDO.addRow(ransomwareAlertRow);
                // The tracking message uses {0}, {1} and {2} placeholders filled by the array, in
                // order: hash, source name and SuspMode string.
                EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Suspicious SHA256 : {0} , Source : {1} , Other Info : {2}", new Object[]{this.hash256,"RansomwareAlertData",this.suspReasonArray});
            }else {
                ransomwareRow.set("TOTAL_FILES_ENCRYPTED", ransomwareAlertJson.optInt("TotalEncryptedFiles"));
                finalDO.updateRow(ransomwareRow);
            }
        }
        catch(Exception exp)
        {
            logger.log(Level.SEVERE,"Exception occurred in updating RansomwareAlertData", exp);
        }
    }

    /**
     * Basic view only; stores the rule ID and version against the suspicious event, with optInt
     * and optLong giving 0 for missing keys.
     */
    private void populateBehaviourAlertData() {
        try {
            if (isBasicView()) {
                final JSONObject behaviourAlertJson = alertData.getJSONObject("BehaviourAlertData");
                final Row behaviourAlertRow = new Row("EDRBehaviourAlert");
                behaviourAlertRow.set("SUSP_EVENT_ID", suspeciousEventId);
                behaviourAlertRow.set("ALERT_RULE_ID", behaviourAlertJson.optInt("AlertRuleId"));
                behaviourAlertRow.set("RULE_VERSION", behaviourAlertJson.optLong("RuleVersion"));
                finalDO.addRow(behaviourAlertRow);
                EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Suspicious SHA256 : {0} , Source : {1} , Other Info : {2}", new Object[]{this.hash256,"BehaviourAlertData",behaviourAlertJson.toString()});
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in updating BehaviourAlertData", exp);
        }
    }

    /**
     * Basic view only; stores the model version and confidence against the suspicious event, with
     * missing values read as 0.
     */
    private void populateMLAlertData() {
        try {
            if (isBasicView()) {
                final JSONObject mlAlertJson = alertData.getJSONObject("MLAlertData");
                final Row mlAlertRow = new Row("EDRMLAlert");
                mlAlertRow.set("SUSP_EVENT_ID", suspeciousEventId);
                mlAlertRow.set("MODEL_VERSION", mlAlertJson.optLong("ModelVersion"));
                mlAlertRow.set("CONFIDENCE", mlAlertJson.optFloat("Confidence"));
                finalDO.addRow(mlAlertRow);
                EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Suspicious SHA256 : {0} , Source : {1} , Other Info : {2}", new Object[]{this.hash256,"MLAlertData",mlAlertJson.toString()});
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in updating MLAlertData", exp);
        }
    }

    /**
     * Basic view only; stores the AV detection fields and the nested DefenderAlertData fields
     * against the suspicious event.
     */
    private void populateThirdPartyAVAlertData() {
        try {
            if (isBasicView()) {
                final JSONObject thirdPartyAVAlertJson = alertData.getJSONObject("ThirdPartyAVAlertData");
                // getJSONObject throws when DefenderAlertData is missing, so no third-party row is
                // added then, while absent string fields inside it are stored as empty strings.
                final JSONObject defenderAlertJson = thirdPartyAVAlertJson.getJSONObject("DefenderAlertData");
                final Row thirdPartyAVAlertRow = new Row("EDRThirdPartyAVAlert");
                thirdPartyAVAlertRow.set("SUSP_EVENT_ID", suspeciousEventId);
                thirdPartyAVAlertRow.set("THIRD_PARTY_AV", thirdPartyAVAlertJson.optInt("ThirdPartyAV"));
                thirdPartyAVAlertRow.set("AV_DETECTION_TIME", thirdPartyAVAlertJson.optLong("AVDetectionTime"));
                thirdPartyAVAlertRow.set("THREAT_NAME", thirdPartyAVAlertJson.optString("ThreatName"));
                thirdPartyAVAlertRow.set("PRIOR_ACTION_TAKEN", thirdPartyAVAlertJson.optString("PriorActionTaken"));
                thirdPartyAVAlertRow.set("FILE_PATH", thirdPartyAVAlertJson.optString("FilePath"));
                thirdPartyAVAlertRow.set("DETECTION_ID", defenderAlertJson.optString("DetectionId"));
                thirdPartyAVAlertRow.set("DETECTION_TYPE", defenderAlertJson.optString("DetectionType"));
                thirdPartyAVAlertRow.set("DETECTION_USER", defenderAlertJson.optString("DetectionUser"));
                thirdPartyAVAlertRow.set("THREAT_CATEGORY", defenderAlertJson.optString("ThreatCategory"));
                thirdPartyAVAlertRow.set("THREAT_SOURCE", defenderAlertJson.optString("ThreatSource"));
                thirdPartyAVAlertRow.set("ORIGIN", defenderAlertJson.optString("Origin"));
                thirdPartyAVAlertRow.set("REMEDIATION_USER", defenderAlertJson.optString("RemediationUser"));
                finalDO.addRow(thirdPartyAVAlertRow);
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in updating ThirdPartyAVAlertData", exp);
        }
    }

    /**
     * Statuses 1 and 3 qualify, so a new incident (status 1) notifies, while an existing incident
     * with status 2 does not.
     */
    private boolean checkEligibleForNotification(final int incidentTicketStatus){
        return incidentTicketStatus==STORYVIEW_REQ_DEFAULT || incidentTicketStatus==3;
    }
}
