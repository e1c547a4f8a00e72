/*
 * Builds the process tree shown for one suspicious event. A single joined query returns one row
 * per process event and behaviour combination. generateTreeHash folds those rows into one
 * EDRProcessTreeBean per process event and links each to its parent in treeObject.
 * constructProcessTreeObject then walks from a root to fill processTreeMap with nested
 * process_event_id, data and children maps. getHashMapFromBean, getBehaviourInfoFromDataSetObject
 * and getAlertBehaviourDetails supply each node's display data, behaviour entries and MITRE
 * details, and both tree maps are instance state replaced at the start of each synchronized build;
 * other helpers fill EDRProcessDetailsBean objects from DataObject rows, count child process
 * events and map process event ids to process ids.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.edr.api.v1.model.BehaviourBean;
import com.me.edr.api.v1.model.detection.EDRProcessDetailsBean;
import com.me.edr.api.v1.model.detection.EDRProcessTreeBean;
import com.me.edr.core.alertmail.EDRSuspEventAlertMail;
import com.me.edr.core.incident.EDRFileOperationConstant;
import com.me.edr.core.incident.EDRRegistryNotifyClassConstant;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.util.EDRDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRProcessEventTreeHandler
{
    private static Logger logger = Logger.getLogger("EDRDetectionLogger");
    /**
     * Shared instance handed out by getInstance; the two tree maps below belong to it, so every
     * caller of the instance works with the same pair of fields.
     */
    private static EDRProcessEventTreeHandler handler;
    /**
     * Flat index of the tree keyed by process event id. Each value is a map with "data" (the
     * node's display map, or 0 for a placeholder parent) and "children" (a list of child process
     * event ids). Rebuilt by generateTreeHash and read by constructProcessTreeObject.
     */
    private HashMap treeObject = new HashMap();
    /**
     * Nested result of the last build: the root node's map with process_event_id, data and, when
     * it has any, a children list of maps of the same shape.
     */
    private HashMap processTreeMap = new HashMap();
    /**
     * BEHAVIOUR_TYPE value that marks a behaviour as an alert. getAlertBehaviourDetails filters
     * EDRIOA on it, and the tree labels rows with this value "alertAble".
     */
    private static final int ALERTABLE_TYPE = 2;

    /**
     * Creates the instance on the first call and returns the stored one on later calls.
     */
    public static EDRProcessEventTreeHandler getInstance()
    {
        if (handler == null)
        {
            handler = new EDRProcessEventTreeHandler();
        }
        return handler;
    }

    /**
     * Loads the rows of one suspicious event for the given customer and login, builds the tree
     * from them and returns the nested root map from getProcessTreeObject.
     */
    public synchronized HashMap getProcessEventTree(long customerID, long suspiciousEventId, Long loginId)
    {
        // Reset here so that a failure while building the query still returns a fresh empty map
        // rather than the previous event's tree.
        this.treeObject = new HashMap();
        this.processTreeMap = new HashMap();
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
            Column mainProcessEventCol = new Column("EDRSuspiciousEvent", "PROCESS_EVENT_ID");
            // Aliased so the suspicious event's own process event id can be read apart from the
            // per-row PROCESS_EVENT_ID; generateTreeHash uses it to mark the main process.
            mainProcessEventCol.setColumnAlias("MAIN_PROCESS_EVENT_ID");
            sq.addSelectColumn(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"));
            sq.addSelectColumn(new Column("EDRSuspiciousEvent", "SUSP_REASON"));
            sq.addSelectColumn(mainProcessEventCol);

            sq.addSelectColumn(new Column("ProcessEventToSusEvent", "PROCESS_EVENT_ID"));
            sq.addSelectColumn(new Column("ProcessEventToSusEvent", "SUP_EVENT_ID"));

            sq.addSelectColumn(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"));
            sq.addSelectColumn(new Column("EDRProcessEvent", "COMPONENT_ID"));
            sq.addSelectColumn(new Column("EDRProcessEvent", "IMAGE_PATH"));
            sq.addSelectColumn(new Column("EDRProcessEvent", "COMMAND_LINE"));
            sq.addSelectColumn(new Column("EDRProcessEvent", "PROCESS_ID"));
            sq.addSelectColumn(new Column("EDRProcessEvent", "PARENT_PROCESS_EVENT_ID"));
            sq.addSelectColumn(new Column("EDRProcessEvent", "CREATED_TIME"));

            sq.addSelectColumn(new Column("EDRProcessInfo", "DIGEST_ALGORITHM"));
            sq.addSelectColumn(new Column("EDRProcessInfo", "FILE_TYPE_EXT"));
            sq.addSelectColumn(new Column("EDRProcessInfo", "FILE_VERSION"));
            sq.addSelectColumn(new Column("EDRProcessInfo", "INTERNAL_NAME"));
            sq.addSelectColumn(new Column("EDRProcessInfo", "IS_SIGNED"));
            sq.addSelectColumn(new Column("EDRProcessInfo", "MD5HASH"));
            sq.addSelectColumn(new Column("EDRProcessInfo", "ORG_FILE_NAME"));
            sq.addSelectColumn(new Column("EDRProcessInfo", "PROCESS_ID"));
            sq.addSelectColumn(new Column("EDRProcessInfo", "PRODUCT"));
            sq.addSelectColumn(new Column("EDRProcessInfo", "PRODUCT_VERSION"));
            sq.addSelectColumn(new Column("EDRProcessInfo", "SHA256"));

            // Whole rows of these tables are selected so that generateTreeHash and
            // getBehaviourInfoFromDataSetObject can read REASON, EVENT_TYPE, BEHAVIOUR_TYPE,
            // BEHAVIOR_NAME, MITRE_ID, the technique columns, and the file and registry columns by
            // name.
            sq.addSelectColumn(new Column("EDRIncidentAlertMapping", "*"));
            sq.addSelectColumn(new Column("EDRRansomwareAlert", "*"));
            sq.addSelectColumn(new Column("EDRProcessBehaviour", "*"));
            sq.addSelectColumn(new Column("EDRIOA", "*"));
            sq.addSelectColumn(new Column("IOAMitre", "*"));
            sq.addSelectColumn(new Column("EDRFileEvent", "*"));
            sq.addSelectColumn(new Column("EDRRegistryEvent", "*"));

            // The suspicious event fans out to one row per linked process event through
            // ProcessEventToSusEvent, along with that process's EDRProcessInfo row and the event's
            // incident alert mapping.
            sq.addJoin(new Join("EDRSuspiciousEvent", "ProcessEventToSusEvent", new String[]{"SUP_EVENT_ID"}, new String[]{"SUP_EVENT_ID"}, 2));
            sq.addJoin(new Join("ProcessEventToSusEvent", "EDRProcessEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, 2));
            sq.addJoin(new Join("EDRProcessEvent", "EDRProcessInfo", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, 2));
            sq.addJoin(EDRSummaryHandler.getInstance().getEventToComponentJoin());
            sq.addJoin(new Join("EDRSuspiciousEvent", "EDRIncidentAlertMapping", new String[]{"SUP_EVENT_ID"}, new String[]{"ALERT_ID"}, 2));
            sq.addJoin(new Join("EDRSuspiciousEvent", "EDRRansomwareAlert", new String[]{"SUP_EVENT_ID"}, new String[]{"SUSP_EVENT_ID"}, 1));

            // A process event can have several behaviours, each with its own IOA, MITRE, file or
            // registry rows, so one process event may span many result rows that generateTreeHash
            // merges. These use join type 1, and the readers treat EVENT_TYPE, MITRE_ID and
            // BEHAVIOUR_TYPE as possibly null.
            sq.addJoin(new Join("ProcessEventToSusEvent", "EDRProcessBehaviour", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, 1));
            sq.addJoin(new Join("EDRProcessBehaviour", "EDRIOA", new String[]{"PROCESS_BEHAVIOUR_ID"}, new String[]{"AGENT_BEHAVIOUR_ID"}, 1));
            sq.addJoin(new Join("EDRIOA", "IOAMitre", new String[]{"MITRE_ID"}, new String[]{"MITRE_ID"}, 1));
            sq.addJoin(new Join("EDRProcessBehaviour", "EDRFileEvent", new String[]{"EVENT_ID"}, new String[]{"FILE_EVENT_ID"}, 1));
            sq.addJoin(new Join("EDRProcessBehaviour", "EDRRegistryEvent", new String[]{"EVENT_ID"}, new String[]{"REGISTRY_EVENT_ID"}, 1));

            // The query is rewritten by EDRRBCAUtil for the given login before the event and
            // customer filters are added.
            sq = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(sq, loginId);
            // Comparator 0 is equality, so only rows of the requested suspicious event remain,
            // further limited by the customer criteria.
            Criteria suspiciousEventIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), suspiciousEventId, 0);
            Criteria criteria = suspiciousEventIdCriteria.and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerID));

            sq = EDRDBUtil.getInstance().addAndCriteriaToSQ(sq, criteria);

            // generateTreeHash resets both maps again before filling them.
            generateTreeHash(sq, suspiciousEventId);
        }
        catch (Exception e)
        {
            // Only failures while building the query or adding criteria reach this handler,
            // because generateTreeHash catches and logs its own exceptions.
            logger.log(Level.SEVERE, "Error While receiving Process Tree");
        }
        return getProcessTreeObject();
    }

    /**
     * Makes two passes over the result. Rows are first folded into one bean per process event,
     * then beans are linked to their parents in treeObject, and finally processTreeMap is filled
     * from the root. Any exception is logged, and the maps are left as far as they were built.
     */
    public synchronized void generateTreeHash(SelectQuery sq, Long suspiciousEventId )
    {
        this.treeObject = new HashMap();
        this.processTreeMap = new HashMap();
        try
        {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
            // Taken from the first row's MAIN_PROCESS_EVENT_ID. Every row carries the same value
            // because all rows belong to the one filtered suspicious event.
            Long mainProcessEventId = null;
            // Maps each process event id to its bean. The first row for an id creates the bean,
            // and later rows only add behaviour entries.
            HashMap processBehaviourMapping = new HashMap();
            // Holds only the main process event's alert details, keyed by its id, so only that
            // process can receive the alert entry.
            Map alertBehMap = new HashMap();

            // Fetched once before the loop; it is an empty map when the event has no alertable
            // behaviour.
            Map map= getAlertBehaviourDetails(suspiciousEventId);

            while (ds.next())
            {
            	 // Set on the first row only, and the alert details are keyed by that same id.
            	 if(mainProcessEventId==null){
            		  mainProcessEventId=(Long)ds.getValue("MAIN_PROCESS_EVENT_ID");
            		  alertBehMap.put((Long)ds.getValue("MAIN_PROCESS_EVENT_ID"),map);
                  }

                Long currProcessEventId = (Long)ds.getValue("PROCESS_EVENT_ID");
                if (processBehaviourMapping.get(currProcessEventId) == null)
                {
                    EDRProcessTreeBean processBean = new EDRProcessTreeBean();
                    processBean.setProcess_event_id(currProcessEventId);
                    processBean.setProcess_id((Long)ds.getValue("PROCESS_ID"));
                    processBean.setSusp_reason((String)ds.getValue("SUSP_REASON"));
                    // The alert type is kept as the string form of REASON; getHashMapFromBean
                    // compares it with "1" and "3".
                    processBean.setAlertType(ds.getValue("REASON").toString());
                    processBean.setProcess_event_id((Long)ds.getValue("PROCESS_EVENT_ID"));
                    processBean.setCommand_line((String)ds.getValue("COMMAND_LINE"));
                    processBean.setCreated_time_str(Utils.getTime((Long)ds.getValue("CREATED_TIME")));
                    processBean.setDigest_algorithm((String)ds.getValue("DIGEST_ALGORITHM"));
                    processBean.setFile_type_ext((String)ds.getValue("FILE_TYPE_EXT"));
                    processBean.setFile_version((String)ds.getValue("FILE_VERSION"));
                    processBean.setImage_path((String)ds.getValue("IMAGE_PATH"));
                    processBean.setIs_signed((Boolean)ds.getValue("IS_SIGNED"));
                    processBean.setInternal_name((String)ds.getValue("INTERNAL_NAME"));
                    processBean.setMd5Hash((String)ds.getValue("MD5HASH"));
                    processBean.setOrg_file_name((String)ds.getValue("ORG_FILE_NAME"));
                    processBean.setProduct((String)ds.getValue("PRODUCT"));
                    processBean.setProduct_version((String)ds.getValue("PRODUCT_VERSION"));
                    processBean.setSha256((String)ds.getValue("SHA256"));
                    // A null parent becomes 0, which the linking pass below treats as a root.
                    if (ds.getValue("PARENT_PROCESS_EVENT_ID") == null)
                    {
                        processBean.setParent_process_event_id(Long.valueOf(0L));
                    }
                    else
                    {
                        processBean.setParent_process_event_id((Long)ds.getValue("PARENT_PROCESS_EVENT_ID"));
                    }
                    if (mainProcessEventId == (Long)ds.getValue("PROCESS_EVENT_ID"))
                    {
                        processBean.setIsMainProcessEvent(Boolean.valueOf(true));
                    }
                    // With no behaviour on this row the list starts empty, and the alert details
                    // are not attached, even for the main process.
                    if (ds.getValue("EVENT_TYPE") == null)
                    {
                        processBean.setBehaviourInfo(new ArrayList());
                    }
                    else
                    {
                    	  ArrayList tempArrayList = new ArrayList();

                    	  // This check matches only the main process event, the one key
                    	  // alertBehMap holds.
                    	  if(!alertBehMap.isEmpty()){
                    		  if(alertBehMap.containsKey((Long)ds.getValue("PROCESS_EVENT_ID"))){
                    			  tempArrayList.add(alertBehMap.get((Long)ds.getValue("PROCESS_EVENT_ID")));
                    		  }
                    	  }

                    	  // A behaviour map with nothing filled in is left out of the first row's
                    	  // list.
                    	  Map isBehaviourMap=  getBehaviourInfoFromDataSetObject(ds);
                    	  if(!isBehaviourMap.isEmpty()){
                    	   tempArrayList.add(isBehaviourMap);
                    	  }

                        processBean.setBehaviourInfo(tempArrayList);
                    }
                    processBehaviourMapping.put(currProcessEventId, processBean);
                    // The bean is complete for this row. The append after the if block is only for
                    // the second and later rows of the same process event.
                    continue;
                }
                ((EDRProcessTreeBean)processBehaviourMapping.get(currProcessEventId)).getBehaviourInfo().add(getBehaviourInfoFromDataSetObject(ds));
            }
            // Id of the first bean met whose parent is 0. HashMap iteration order decides which
            // one when several exist, and the nested tree is drawn from it alone.
            Long initialProcessEventId = null;
            Iterator mapIterator = processBehaviourMapping.entrySet().iterator();

            // Parents and children can be met in either order. A child seen first creates a
            // placeholder entry for its parent, with data 0, and the parent takes over that
            // children list when it is reached. Example: with 10 (root), 11 (parent 10) and 12
            // (parent 11) met in the order 12, 10, 11, the pass makes placeholder 11 with [12] and
            // node 10 with []. It then appends 11 to 10's list, and node 11 takes [12], giving 10
            // -> 11 -> 12.
            while (mapIterator.hasNext())
            {
                Map.Entry entry =  (Map.Entry) mapIterator.next();

                HashMap nodeJson = new HashMap();
                Long processEventId = (Long)entry.getKey();

                EDRProcessTreeBean processEventIdInfoBean = (EDRProcessTreeBean)entry.getValue();

                ArrayList<Long> children = new ArrayList<Long>();

                // A parent that never appears as a process event in the rows keeps its
                // placeholder, and its children are not reached from the root.
                if (processEventIdInfoBean.getParent_process_event_id() != 0L)
                {
                    if (!this.treeObject.containsKey(processEventIdInfoBean.getParent_process_event_id()))
                    {
                        HashMap<String, Object> tempJson = new HashMap<String, Object>();
                        ArrayList<Long> tempList = new ArrayList<Long>();
                        tempJson.put("data", 0);
                        tempList.add(processEventIdInfoBean.getProcess_event_id());
                        tempJson.put("children", tempList);
                        this.treeObject.put(processEventIdInfoBean.getParent_process_event_id(), tempJson);
                    }
                    else
                    {
                        ((ArrayList)((HashMap)this.treeObject.get(processEventIdInfoBean.getParent_process_event_id())).get("children")).add(processEventIdInfoBean.getProcess_event_id());
                    }
                }
                else if (initialProcessEventId == null)
                {
                    initialProcessEventId = processEventIdInfoBean.getProcess_event_id();
                }
                // Sets the main flag by value, so the main process is marked before its display
                // map is built.
                if (Objects.equals(mainProcessEventId, processEventIdInfoBean.getProcess_event_id()))
                {
                    processEventIdInfoBean.setIsMainProcessEvent(Boolean.valueOf(true));
                }
                // Built at this point, so the bean's behaviour list, plus any alert entry
                // getHashMapFromBean appends, is captured in the node.
                nodeJson.put("data", this.getHashMapFromBean(processEventIdInfoBean));
                // Reusing a placeholder's children list keeps children registered before this node
                // through the overwrite below.
                if (!this.treeObject.containsKey(processEventId))
                {
                    nodeJson.put("children", children);
                }
                else
                {
                    nodeJson.put("children", ((HashMap)this.treeObject.get(processEventId)).get("children"));
                }
                this.treeObject.put(processEventId, nodeJson);
            }
            // Starts at the chosen root; processTreeMap is filled in place.
            this.constructProcessTreeObject(this.processTreeMap, initialProcessEventId, mainProcessEventId);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error While Generating Tree Hash", e);
        }
    }

    /**
     * Turns the behaviour columns of the current row into one display entry. Event type 5 gives a
     * file event with its operation name and path, and type 2 gives a registry event with its
     * notify class and full path. A non-zero MITRE_ID adds the technique, and BEHAVIOUR_TYPE 1 or
     * 2 adds a normal or alert name. Keys are left out for values outside these cases.
     */
    public HashMap getBehaviourInfoFromDataSetObject(DMDataSetWrapper ds) throws SQLException
    {
        Long eventType = (Long)ds.getValue("EVENT_TYPE");
        HashMap behaviourMap = new HashMap();
        if (eventType == 5L)
        {
            behaviourMap.put("behaviourEventType", "File Event");
            // FILE_OPERATION passes through its string form, so any numeric column type parses to
            // the long the constant lookup takes.
            behaviourMap.put("behaviourOperation", EDRFileOperationConstant.getFileOperation(Long.parseLong(String.valueOf(ds.getValue("FILE_OPERATION")))));
            behaviourMap.put("behaviourFilePath", ds.getValue("FILE_PATH").toString());
        }
        else if (eventType == 2L)
        {
            behaviourMap.put("behaviourEventType", "Registry Event");
            behaviourMap.put("behaviourOperation", EDRRegistryNotifyClassConstant.getNotifyClass(Long.parseLong(String.valueOf(ds.getValue("NOTIFY_CLASS")))));
            behaviourMap.put("behaviourFilePath", ds.getValue("COMPLETE_PATH").toString());
        }
        Long mitreId;
        // A null MITRE_ID, as when no IOA or MITRE row joined, is treated as 0, which adds no
        // technique keys.
        if (ds.getValue("MITRE_ID") == null)
        {
            mitreId = 0L;
        }
        else
        {
            mitreId = (Long)ds.getValue("MITRE_ID");
        }
        if (mitreId != 0L)
        {
            String techniqueId = ds.getValue("TECHNIQUE_ID").toString();
            String techniqueName = ds.getValue("TECHNIQUE_NAME").toString();
            // Keeps the text after the first dot when there is one, else the whole value: "X.Y"
            // gives "Y" and "X" gives "X". With two dots, as in "A.B.C", only the middle part "B"
            // is kept.
            behaviourMap.put("mitreId", techniqueId.split("\\.")[techniqueId.contains(".") ? 1 : 0]);
            behaviourMap.put("mitreName", techniqueName.split("\\.")[techniqueName.contains(".") ? 1 : 0]);
        }
        // Stays 0 when BEHAVIOUR_TYPE is null, so neither name branch runs.
        int behaviourType = 0;
        if (ds.getValue("BEHAVIOUR_TYPE") != null)
        {
            behaviourType = Integer.parseInt(ds.getValue("BEHAVIOUR_TYPE").toString());
        }
        if (behaviourType == 1)
        {
            behaviourMap.put("type", "normal");
            behaviourMap.put("name", "Behavior : " + ds.getValue("BEHAVIOR_NAME").toString());
            behaviourMap.put("description", ds.getValue("BEHAVIOR_NAME").toString());
        }
        else if (behaviourType == 2)
        {
            behaviourMap.put("type", "alertAble");
            behaviourMap.put("name", "Alert : " + ds.getValue("BEHAVIOR_NAME").toString());
            behaviourMap.put("description", ds.getValue("BEHAVIOR_NAME").toString());
        }
        return behaviourMap;
    }

    /**
     * Follows the chain from process event to EDRProcessBehaviour, EDRIOA and IOAMitre inside the
     * given DataObject, which is expected to hold those rows. It fills a BehaviourBean with the
     * full technique id and name, unsplit unlike in the tree. Event type 5 or 2 adds the raw
     * operation code, the path and an event type label from the file or registry row of the same
     * process event.
     */
    public BehaviourBean setMitreDetails(Long suspProcessEventId, DataObject dataObject) throws DataAccessException
    {
        BehaviourBean bean = new BehaviourBean();
        // Only one behaviour row is read for the process event, the one getRow returns for this
        // criteria.
        Row processBehaviourRow = dataObject.getRow("EDRProcessBehaviour", new Criteria(new Column("EDRProcessBehaviour", "PROCESS_EVENT_ID"), suspProcessEventId, 0));
        Long processBehaviourId = processBehaviourRow.getLong("PROCESS_BEHAVIOUR_ID");
        Row edrBehaviourRow = dataObject.getRow("EDRIOA", new Criteria(new Column("EDRIOA", "AGENT_BEHAVIOUR_ID"), processBehaviourId, 0));
        Long mitreId = edrBehaviourRow.getLong("MITRE_ID");
        Row behaviourMitreRow = dataObject.getRow("IOAMitre", new Criteria(new Column("IOAMitre", "MITRE_ID"), mitreId, 0));
        String techniqueId = behaviourMitreRow.getString("TECHNIQUE_ID");
        String techniqueName = behaviourMitreRow.getString("TECHNIQUE_NAME");
        bean.setMitreId(techniqueId);
        bean.setMitreName(techniqueName);
        Long eventType = processBehaviourRow.getLong("EVENT_TYPE");
        if (eventType == 5L)
        {
            Row edrFileEventRow = dataObject.getRow("EDRFileEvent", new Criteria(new Column("EDRFileEvent", "PROCESS_EVENT_ID"), suspProcessEventId, 0));
            int operation = edrFileEventRow.getInt("FILE_OPERATION");
            String filePath = edrFileEventRow.getString("FILE_PATH");
            bean.setOperation(operation);
            bean.setFilePath(filePath);
            bean.setEventType("FILE EVENT");
        }
        else if (eventType == 2L)
        {
            Row edrRegistryEvent = dataObject.getRow("EDRRegistryEvent", new Criteria(new Column("EDRRegistryEvent", "PROCESS_EVENT_ID"), suspProcessEventId, 0));
            int operation = edrRegistryEvent.getInt("NOTIFY_CLASS");
            String filePath = edrRegistryEvent.getString("COMPLETE_PATH");
            bean.setOperation(operation);
            bean.setFilePath(filePath);
            bean.setEventType("REGISTRY EVENT");
        }
        return bean;
    }

    /**
     * Looks up the process info row for this event's PROCESS_ID within the same DataObject and
     * appends the built details bean to the caller's list.
     */
    public void setProcessObjectsOnArray(Row processEventRow, DataObject dataObj, List processArray) throws DataAccessException
    {
        Criteria processInfoCriteria = new Criteria(new Column("EDRProcessInfo", "PROCESS_ID"), processEventRow.get("PROCESS_ID"), 0);
        Row processInfoRow = dataObj.getRow("EDRProcessInfo", processInfoCriteria);
        processArray.add(this.setProcessDetails(processInfoRow, processEventRow, dataObj));
    }

    /**
     * Copies process info and process event columns into one bean. The child count and MITRE
     * details come last, each needing its own lookup. If any step throws, the error is logged and
     * the bean is returned with the fields set before that step, so a failing MITRE lookup leaves
     * only mitreInfo unset.
     */
    public EDRProcessDetailsBean setProcessDetails(Row processInfoRow, Row processEventRow, DataObject dataObject)
    {
        EDRProcessDetailsBean processEventDetailsBean = new EDRProcessDetailsBean();
        try
        {
            processEventDetailsBean.setProduct((String)processInfoRow.get("PRODUCT"));
            processEventDetailsBean.setPublisher((String)processInfoRow.get("PUBLISHER"));
            processEventDetailsBean.setCompany((String)processInfoRow.get("COMPANY"));
            processEventDetailsBean.setDescription((String)processInfoRow.get("DESCRIPTION"));
            processEventDetailsBean.setInternal_name((String)processInfoRow.get("INTERNAL_NAME"));
            processEventDetailsBean.setCopy_rights((String)processInfoRow.get("COPY_RIGHTS"));
            processEventDetailsBean.setOrg_file_name((String)processInfoRow.get("ORG_FILE_NAME"));
            processEventDetailsBean.setProduct_version((String)processInfoRow.get("PRODUCT_VERSION"));
            processEventDetailsBean.setMime_type((String)processInfoRow.get("MIME_TYPE"));
            processEventDetailsBean.setFile_version((String)processInfoRow.get("FILE_VERSION"));
            processEventDetailsBean.setPermission((String)processInfoRow.get("PERMISSION"));
            processEventDetailsBean.setDigest_algorithm((String)processInfoRow.get("DIGEST_ALGORITHM"));
            processEventDetailsBean.setMd5_hash((String)processInfoRow.get("MD5HASH"));
            processEventDetailsBean.setSha1((String)processInfoRow.get("SHA1"));
            processEventDetailsBean.setSha256((String)processInfoRow.get("SHA256"));
            processEventDetailsBean.setSha512((String)processInfoRow.get("SHA512"));
            processEventDetailsBean.setThumb_print((String)processInfoRow.get("THUMBPRINT"));
            processEventDetailsBean.setIs_signed((Boolean)processInfoRow.get("IS_SIGNED"));
            processEventDetailsBean.setSign_algorithm((String)processInfoRow.get("SIGN_ALGORITHM"));
            processEventDetailsBean.setFile_type_ext((String)processInfoRow.get("FILE_TYPE_EXT"));
            processEventDetailsBean.setFile_type((String)processInfoRow.get("FILE_TYPE"));
            processEventDetailsBean.setBinary_type((Integer)processInfoRow.get("BINARY_TYPE"));
            processEventDetailsBean.setMachine_type((Integer)processInfoRow.get("MACHINE_TYPE"));
            processEventDetailsBean.setCustomer_id((Long)processInfoRow.get("CUSTOMER_ID"));
            processEventDetailsBean.setStatus((Integer)processInfoRow.get("STATUS"));
            processEventDetailsBean.setProcess_event_id((Long)processEventRow.get("PROCESS_EVENT_ID"));
            processEventDetailsBean.setComponent_id((Long)processEventRow.get("COMPONENT_ID"));
            processEventDetailsBean.setImage_path((String)processEventRow.get("IMAGE_PATH"));
            processEventDetailsBean.setCommand_line((String)processEventRow.get("COMMAND_LINE"));
            processEventDetailsBean.setProcess_uu_id((String)processEventRow.get("PROCESS_UUID"));
            processEventDetailsBean.setProcess_id((Long)processEventRow.get("PROCESS_ID"));
            processEventDetailsBean.setParent_process_event_id((Long)processEventRow.get("PARENT_PROCESS_EVENT_ID"));
            processEventDetailsBean.setCreated_time((Long)processEventRow.get("CREATED_TIME"));
            processEventDetailsBean.setCreated_time_str(Utils.getTime((Long)processEventRow.get("CREATED_TIME")));
            processEventDetailsBean.setEnd_time((Long)processEventRow.get("END_TIME"));
            processEventDetailsBean.setEvent_time((Long)processEventRow.get("EVENT_TIME"));
            // Runs a separate count query against the database for each process, outside the
            // DataObject.
            processEventDetailsBean.setChildEventsCount(this.getChildEventCounts((Long)processEventRow.get("PROCESS_EVENT_ID")));
            processEventDetailsBean.setmitreInfo(this.setMitreDetails((Long)processEventRow.get("PROCESS_EVENT_ID"), dataObject));
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, " Exception while  setProcessInfoDetails in EDRBeanSetting", e);
        }
        return processEventDetailsBean;
    }

    /**
     * Counts EDRProcessEvent rows whose parent is the given id. The filter leaves at most one
     * group, so the loop sets count at most once, and no children means no rows and 0. Errors are
     * logged and the count found so far, normally 0, is returned; the data set and connection are
     * closed in every case.
     */
    private int getChildEventCounts(long processEventId) throws SQLException
    {
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        int count = 0;
        try
        {
            Integer childProcessCount;
            conn = relAPI.getConnection();
            Table table = new Table("EDRProcessEvent");
            SelectQuery sq = new SelectQueryImpl(table);
            // COUNT over the parent column, grouped by that column, so the single result row holds
            // the number of children.
            Column childEventsCount = new Column("EDRProcessEvent", "PARENT_PROCESS_EVENT_ID").count();
            sq.addSelectColumn(childEventsCount);
            sq.setCriteria(new Criteria(new Column("EDRProcessEvent", "PARENT_PROCESS_EVENT_ID"), Long.valueOf(processEventId), 0));
            List grpByList = new ArrayList();
            grpByList.add(new Column("EDRProcessEvent", "PARENT_PROCESS_EVENT_ID"));
            GroupByClause grpBY = new GroupByClause(grpByList);
            sq.setGroupByClause(grpBY);
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next())
            {
                childProcessCount = (Integer)ds.getValue(1);
                if (childProcessCount == null) continue;
                count = childProcessCount;
            }
            // The finally block closes the data set and connection before this value reaches the
            // caller.
            return count;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, " Exception in getting child process count", e);
        }
        finally
        {
            try
            {
                if (ds != null)
                {
                    ds.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Exception while closing connection in EDRProcessEventTreeHandler ....", ex);
            }
        }
        return count;
    }

    /**
     * Recursively copies the flat treeObject into nested maps. The node gets its id and display
     * data, and for each child id a new map is added to a children list and filled by the
     * recursive call. Recursion depth equals tree depth, and every id reached is expected to have
     * an entry in treeObject.
     */
    public void constructProcessTreeObject(HashMap currentNode, Long currentProcessEventId, Long mainProcessEventId)
    {
        ArrayList children = new ArrayList();
        HashMap currentProcessIdInformation = (HashMap)this.treeObject.get(currentProcessEventId);
        currentNode.put("process_event_id", currentProcessEventId);
        currentNode.put("data", currentProcessIdInformation.get("data"));
        // A node with an empty children list gets no children key at all.
        if(!((ArrayList)currentProcessIdInformation.get("children")).isEmpty()){
        for (int i = 0; i < ((ArrayList)currentProcessIdInformation.get("children")).size(); ++i)
        {
            children.add(new HashMap());
            currentNode.put("children", children);
            // Index i pairs the i-th new empty map with the i-th child id, so children keep the
            // order of treeObject's list.
            this.constructProcessTreeObject((HashMap)((ArrayList)currentNode.get("children")).get(i), (Long)((ArrayList)currentProcessIdInformation.get("children")).get(i), mainProcessEventId);
        }
        }
    }

    /**
     * Reads the suspicious event row and returns its PROCESS_EVENT_ID, converted through its
     * string form to a long.
     */
    public Long getMainProcessEventIdFromSuspEventId(Long suspEventId) throws DataAccessException
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("EDRSuspiciousEvent"));
        sq.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
        sq.setCriteria(new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), suspEventId, 0));
        DataObject DO = SyMUtil.getPersistence().get(sq);
        Row edrSuspiciousEventRow = DO.getRow("EDRSuspiciousEvent");
        return Long.parseLong(edrSuspiciousEventRow.get("PROCESS_EVENT_ID").toString());
    }

    /**
     * The argument is used as a suspicious event id, since the query below matches it against
     * ProcessEventToSusEvent.SUP_EVENT_ID. Returns a map from process event id to process id for
     * each linked process event; on failure the error is logged and the entries read so far are
     * returned.
     */
    public HashMap getProcessIdMappingToEventIdBySuspIdMap(Long processEventId)
    {
        HashMap processIdToEventIdMap = new HashMap();
        Connection conn = null;
        DataSet ds = null;

        try
        {
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            SelectQuery sq = this.getProcessIdMappingToEventIdBySuspIdSQ(processEventId);
            ds = relApi.executeQuery(sq, conn);
            while (ds.next())
            {
                processIdToEventIdMap.put(ds.getValue("PROCESS_EVENT_ID"), ds.getValue("PROCESS_ID"));
            }
            return processIdToEventIdMap;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, " Exception while getting Event Id Mapping to processId", e);
        }
        finally
        {
            try
            {
                if (ds != null)
                {
                    ds.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Exception while closing connection in EDRProcessTreeHandler", e);
            }
        }
        return processIdToEventIdMap;
    }

    /**
     * Joins each mapping row to its process event to get PROCESS_ID, using join type 2 on
     * PROCESS_EVENT_ID and equality on SUP_EVENT_ID.
     */
    public SelectQuery getProcessIdMappingToEventIdBySuspIdSQ(Long processEventId)
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ProcessEventToSusEvent"));
        sq.addSelectColumn(new Column("ProcessEventToSusEvent", "PROCESS_EVENT_ID"));
        sq.addSelectColumn(new Column("ProcessEventToSusEvent", "SUP_EVENT_ID"));
        sq.addSelectColumn(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"));
        sq.addSelectColumn(new Column("EDRProcessEvent", "PROCESS_ID"));
        sq.addJoin(new Join("ProcessEventToSusEvent", "EDRProcessEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, 2));
        sq.setCriteria(new Criteria(new Column("ProcessEventToSusEvent", "SUP_EVENT_ID"), processEventId, 0));
        return sq;
    }

    /**
     * Returns the nested tree from the latest build. Each build assigns new maps, so a map
     * returned earlier is not changed by later builds.
     */
    public HashMap getProcessTreeObject()
    {
        return this.processTreeMap;
    }

    /**
     * Flat id-keyed index from the latest build, including any placeholder parents whose data is
     * 0.
     */
    public HashMap getTreeObject()
    {
        return this.treeObject;
    }

    /**
     * Builds the display map for one node. The main process event is typed "alertAble". For alert
     * type "1" it gets a ransomware entry with the fixed technique T1486, a reason text from
     * EDRSuspEventAlertMail and localized names. For "3" it gets an ML detection entry without
     * MITRE keys, and other types add no entry. All other processes are typed "normal".
     */
    public HashMap getHashMapFromBean(EDRProcessTreeBean bean) throws DataAccessException, QueryConstructionException
    {
        HashMap map = new HashMap();
        HashMap alertMap = new HashMap();
        if (bean.getIsMainProcessEvent() != null && bean.getIsMainProcessEvent() == Boolean.TRUE)
        {
            String name = "";

         	if(bean.getAlertType().equals("1")){
         		name = name + I18N.getMsg("dc.edr.alert.show", new Object[]{I18N.getMsg("dc.edr.ransomware", new Object[0])});
         		alertMap.put("mitreId", "T1486");
                alertMap.put("description",  EDRSuspEventAlertMail.getInstance().getSuspReason(bean.getSusp_reason()));
                alertMap.put("mitreName", I18N.getMsg("dc.edr.data.impact", new Object[0]));
                alertMap.put("name",  name);
                alertMap.put("type", "alertAble");
         	}else if(bean.getAlertType().equals("3")){
         		// ML detection alert
         		name = name + I18N.getMsg("dc.edr.alert.show", new Object[]{I18N.getMsg("dc.edr.detection.ml", new Object[0])});
                alertMap.put("name",  name);
                alertMap.put("description", I18N.getMsg("dc.edr.ml.detection", new Object[0]));
                alertMap.put("type", "alertAble");
         	}

            map.put("type", "alertAble");
        }
        else
        {
            map.put("type", "normal");
        }
        // processInfo is the bean's own list, so the alert entry is appended to it; calling this
        // twice for one bean would add the entry twice.
        ArrayList processInfo = bean.getBehaviourInfo();
        if(!alertMap.isEmpty()){
            processInfo.add(alertMap);
        }
        map.put("processInfo", processInfo);
        // The process name is derived from the image path by EDRIncidentUtil.
        map.put("processName", EDRIncidentUtil.getInstance().transformIncidentName(bean.getImage_path()));
        map.put("commandLine", bean.getCommand_line());
        map.put("eventCreatedTime", bean.getCreated_time_str());
        map.put("imagePath", bean.getImage_path());
        map.put("isSigned", bean.getIs_signed());
        map.put("sha256", bean.getSha256());
        return map;
    }

     /**
      * Finds the alertable behaviour (BEHAVIOUR_TYPE 2) tied to the suspicious event through
      * EDRBehaviourAlert and EDRIOA and returns its display entry. The entry holds the split
      * technique id and name when MITRE_ID is set, the type "alertAble", "Alert : " plus the
      * behaviour name, and its description. Returns an empty map when nothing matches.
      */
     public Map  getAlertBehaviourDetails(Long suspEventId ) throws DataAccessException {
    	SelectQuery sq = new SelectQueryImpl(new Table("ProcessEventToSusEvent"));
        sq.addSelectColumn(new Column("ProcessEventToSusEvent", "*"));
        sq.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
        sq.addSelectColumn(new Column("EDRBehaviourAlert", "*"));
        sq.addSelectColumn(new Column("EDRIOA", "*"));
        sq.addSelectColumn(new Column("IOAMitre", "*"));

        sq.addJoin(new Join("ProcessEventToSusEvent", "EDRSuspiciousEvent", new String[]{"SUP_EVENT_ID"},
                new String[]{"SUP_EVENT_ID"}, 1));
        sq.addJoin(new Join("EDRSuspiciousEvent","EDRBehaviourAlert",new String[]{"SUP_EVENT_ID"},new String[]{"SUSP_EVENT_ID"},1));
        sq.addJoin(new Join("EDRBehaviourAlert","EDRIOA",new String[]{"ALERT_RULE_ID"},new String[]{"AGENT_BEHAVIOUR_ID"},1));
        sq.addJoin(new Join("EDRIOA","IOAMitre",new String[]{"MITRE_ID"},new String[]{"MITRE_ID"},1));

        Criteria ProcessEventId = new Criteria(new Column("ProcessEventToSusEvent", "SUP_EVENT_ID"), suspEventId, 0);
        // Rows without an EDRIOA match have a null BEHAVIOUR_TYPE and fail this filter, so only
        // events with an alertable IOA return data.
        Criteria behaviourType = new Criteria(new Column("EDRIOA", "BEHAVIOUR_TYPE"), Integer.valueOf(ALERTABLE_TYPE), 0);

        sq.setCriteria(ProcessEventId.and(behaviourType));

        DataObject DO = SyMUtil.getPersistence().get(sq);

        Map map = new HashMap();

        if(!DO.isEmpty() ){
        	 // getRow by table name yields one EDRIOA row, so when several alertable behaviours
        	 // match, only that one is described.
        	 Row edrBehaviour=DO.getRow("EDRIOA");
             if(edrBehaviour!=null) {
            	 Long mitreId=edrBehaviour.getLong("MITRE_ID");

                  if(mitreId!=null) {
                	  // The MITRE row is looked up inside the fetched DataObject by the IOA's
                	  // MITRE_ID.
                	  Row behaviourMitre=DO.getRow("IOAMitre", new Criteria(new Column("IOAMitre", "MITRE_ID"), mitreId, 0));
                      String techniqueId=behaviourMitre.getString("TECHNIQUE_ID");
                      String techniqueName=behaviourMitre.getString("TECHNIQUE_NAME");
                      // Same split as in getBehaviourInfoFromDataSetObject: the part after the
                      // first dot, or the whole value when there is no dot.
                      map.put("mitreId", techniqueId.split("\\.")[techniqueId.contains(".") ? 1 : 0]);
                	  map.put("mitreName", techniqueName.split("\\.")[techniqueName.contains(".") ? 1 : 0]);
                  }

                  String BehaviourName=edrBehaviour.getString("BEHAVIOR_NAME");
                  String BehaviourDescription=edrBehaviour.getString("DESCRIPTION");

                  map.put("type", "alertAble");

                  map.put("name", "Alert : " + BehaviourName );

      	  		  map.put("description", BehaviourDescription);
             }
        }
        return map;
    }

}
