/*
 * Builds the detail views for one suspicious detection event and starts collection of further data
 * for it. deviceDetails and getSupEventDetails each run a select rooted at EDRSuspiciousEvent,
 * joined to its component and passed through getRBCAQueryUsingCG with the login ID, then
 * restricted by event ID and customer. They pick rows out of the returned DataObject to fill
 * beans. getActualComponentStatus folds component and isolation status into one display code, and
 * getComponentStatusCriteria turns some of those codes back into query criteria.
 * autoPopulateStoryView marks an event's data as in progress before it queues an advanced data
 * command.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.edr.api.v1.model.DeviceDetailsBean;
import com.me.edr.api.v1.model.ExecutionDetailBean;
import com.me.edr.api.v1.model.FileDetailBean;
import com.me.edr.api.v1.model.FinalBean;
import com.me.edr.core.command.EDRCommandHandler;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.util.EDRDBUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRSupEventDetailsHandler {

	/**
	 * Creates the shared instance on the first call; every later call returns that same object.
	 */
	public static EDRSupEventDetailsHandler getInstance() {
		if (handler == null) {
			handler = new EDRSupEventDetailsHandler();
		}
		return handler;
	}

	/**
	 * Returns an empty bean when the query finds no row, for example when the event ID does not
	 * exist or belongs to another customer.
	 */
	public DeviceDetailsBean deviceDetails(long customerId, long supEventId, Long loginId) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
		sq.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
		sq.addSelectColumn(new Column("ManagedEDRComponent", "*"));
		sq.addSelectColumn(new Column("Resource", "*"));
		sq.addSelectColumn(new Column("ResourceMACIP", "*"));
		sq.addSelectColumn(new Column("EDRDeviceIsolation", "*"));
		// Resource is inner joined, so an event whose component has no Resource row returns
		// nothing. The MAC/IP and isolation tables are left joined, so missing rows there still
		// keep the event.
		sq.addJoin(EDRSummaryHandler.getInstance().getEventToComponentJoin());
		sq.addJoin(new Join("ManagedEDRComponent", "Resource", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join("Resource", "ResourceMACIP", new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("ManagedEDRComponent", "EDRDeviceIsolation", new String[]{"COMPONENT_ID" },new String[]{"COMPONENT_ID" },Join.LEFT_JOIN));
		// The query returned here replaces sq, and the event and customer criteria are added to it
		// afterwards.
		sq = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(sq,loginId);
		Criteria suspIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"),supEventId,QueryConstants.EQUAL);
		Criteria criteria = suspIdCriteria.and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerId));

		sq = EDRDBUtil.getInstance().addAndCriteriaToSQ(sq,criteria);
		DataObject DO = SyMUtil.getPersistence().get(sq);

		DeviceDetailsBean deviceDetailsBean = new DeviceDetailsBean();
		if (!DO.isEmpty()) {

			// Rows are linked by key: the event gives COMPONENT_ID, the component gives
			// RESOURCE_ID, and RESOURCE_ID selects both the resource row and the MAC/IP row.
			Row mainSuspEventRow = DO.getRow("EDRSuspiciousEvent", new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), supEventId, QueryConstants.EQUAL));
			Long componentId = mainSuspEventRow.getLong("COMPONENT_ID");
			Row managedEdrComponentRow = DO.getRow("ManagedEDRComponent", new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
			Long resourceId = managedEdrComponentRow.getLong("RESOURCE_ID");
			Row resourceRow = DO.getRow("Resource", new Criteria(new Column("Resource", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
			Row resourceMacIpRow = DO.getRow("ResourceMACIP", new Criteria(new Column("ResourceMACIP", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));	
			Row isolationRow = DO.getRow("EDRDeviceIsolation");

			// The display status is "2" when the resource is marked inactive and "1" otherwise.
			deviceDetailsBean.setStatusVal(Integer.toString(resourceRow.getBoolean("IS_INACTIVE")? 2 : 1));

			int isolationStatus;
			// With no isolation row the status defaults to 6, which matches none of the isolation
			// cases 1 to 5. A component with status 1 therefore shows as "1", and any other
			// component status shows as "8".
			if (isolationRow == null) {
				isolationStatus = 6;
			}
			else {
				isolationStatus = isolationRow.getInt("ISOLATION_STATUS");
			}
			// The Integer can be null, and getActualComponentStatus then returns "0".
			Integer componentStatus = managedEdrComponentRow.getInt("COMPONENT_STATUS");	
			String actualComponentStatus = getActualComponentStatus(componentStatus, isolationStatus);
			deviceDetailsBean.setComponentStatus(actualComponentStatus);
			deviceDetailsBean.setResourceId(resourceId.toString());
			deviceDetailsBean.setShownTime((resourceRow.getLong("DB_UPDATED_TIME")).toString());
			deviceDetailsBean.setNearestRecovery(Utils.getTime(mainSuspEventRow.getLong("RESTORE_POINT")));
			deviceDetailsBean.setDeviceName(resourceRow.getString("NAME"));
			deviceDetailsBean.setDomainName(resourceRow.getString("DOMAIN_NETBIOS_NAME"));
			// ResourceMACIP is left joined and may have no row for this resource
			if (resourceMacIpRow != null) {
				deviceDetailsBean.setIpAddress(resourceMacIpRow.getString("IP_ADDRESS_ALL"));
			}
			deviceDetailsBean.setComponentId(componentId.toString());


		}
		return deviceDetailsBean;
	}

	// Combines the component status and the isolation status into a single display status
	public String getActualComponentStatus(Integer componentStatus, Integer isolationStatus) {
		// A null component status gives 0. Component status 1 maps isolation 1 to 5 onto 2 to 6,
		// and any other or null isolation onto 1. Any other component status gives 7 for isolation
		// 3, 4 or 5, and 8 otherwise. For example, component 1 with isolation 3 gives "4", and
		// component 50 with isolation 4 gives "7".
		Integer status = 0;
		if(componentStatus!=null){
			if(componentStatus.intValue()==1){
				if(isolationStatus!=null){
					if (isolationStatus.intValue() == 1) {
						status = 2;
					} else if (isolationStatus.intValue()==2) {
						status = 3;
					} else if (isolationStatus.intValue()==3) {
						status = 4;
					} else if (isolationStatus.intValue()==4) {
						status = 5;
					} else if (isolationStatus.intValue()==5) {
						status = 6;
					} else {
						status = 1;
					}
				}else{
					status = 1;
				}
			}else{
				if(isolationStatus!=null){
					if (isolationStatus.intValue()==3 || isolationStatus.intValue()==4 || isolationStatus.intValue()==5 ) {
						status = 7;
					} else {
						status = 8;
					}
				}else{
					status = 8;
				}
			}
		}
		return status.toString();
	}

	/**
	 * Builds criteria only for display codes 0, 1 and 8 and returns null for any other code. Code
	 * 0 matches COMPONENT_STATUS null or 50, code 1 matches 1, and code 8 excludes both 1 and 50.
	 */
	public Criteria getComponentStatusCriteria(int actualStatus){
		Criteria componentIDCri=null;
		if(actualStatus==0){
			Criteria cri1 = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), null, QueryConstants.EQUAL);
			Criteria cri2 = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), 50, QueryConstants.EQUAL);
			componentIDCri = cri1.or(cri2);
		}else if(actualStatus==1){
			componentIDCri = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), 1, QueryConstants.EQUAL);
		}else if(actualStatus==8){
			Criteria cri1 = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), 1, QueryConstants.NOT_EQUAL);
			Criteria cri2 = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), 50, QueryConstants.NOT_EQUAL);
			componentIDCri = cri1.and(cri2);
		}
		return componentIDCri;
	} 
	/**
	 * Uses the same filtered query, then follows ProcessEventToSusEvent to the event's process
	 * events and picks the one with processEventId. Any exception is logged and the bean is
	 * returned with whatever had been set before the failure.
	 */
	public FinalBean getSupEventDetails(long customerId, long supEventId, long processEventId, Long loginId) throws DataAccessException {
		FinalBean edrSuspEventDetails = new FinalBean();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
			sq.addSelectColumn(new Column("EDRSuspiciousEvent", "*"));
			sq.addSelectColumn(new Column("ManagedEDRComponent", "*"));
			sq.addSelectColumn(new Column("EDRProcessEvent", "*"));
			sq.addSelectColumn(new Column("EDRProcessInfo", "*"));
			sq.addSelectColumn(new Column("ProcessEventToSusEvent", "*"));
			sq.addJoin(EDRSummaryHandler.getInstance().getEventToComponentJoin());
			// Both inner joins drop events that have no linked process event. EDRProcessInfo is
			// left joined, so its row may be absent.
			sq.addJoin(new Join("EDRSuspiciousEvent", "ProcessEventToSusEvent",
					new String[]{"SUP_EVENT_ID"}, 
					new String[]{"SUP_EVENT_ID" },
					Join.INNER_JOIN));
			sq.addJoin(new Join("ProcessEventToSusEvent", "EDRProcessEvent", 
					new String[]{"PROCESS_EVENT_ID"}, 
					new String[]{"PROCESS_EVENT_ID"}, 
					Join.INNER_JOIN));
			sq.addJoin(new Join("EDRProcessEvent", "EDRProcessInfo", 
					new String[]{"PROCESS_ID"}, 
					new String[]{"PROCESS_ID"}, 
					Join.LEFT_JOIN)); 
			sq = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(sq,loginId);
			Criteria suspIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"),
					supEventId, QueryConstants.EQUAL);
			Criteria criteria = suspIdCriteria.and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerId));
			sq = EDRDBUtil.getInstance().addAndCriteriaToSQ(sq,criteria);
			DataObject DO = SyMUtil.getPersistence().get(sq);

			ExecutionDetailBean executionDetailBean = new ExecutionDetailBean();		
			Row edrProcessEventRow = DO.getRow("EDRProcessEvent",
					new Criteria(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"), processEventId, QueryConstants.EQUAL));
			// PROCESS_ID links the event to EDRProcessInfo. AGENT_LOCAL_PROCESS_ID is the value
			// shown as the process ID.
			Long process_Id = edrProcessEventRow.getLong("PROCESS_ID");
			Long agent_process_Id = edrProcessEventRow.getLong("AGENT_LOCAL_PROCESS_ID");
			executionDetailBean.setProcessId(String.valueOf(agent_process_Id));
			Row edrProcessInfoRow = DO.getRow("EDRProcessInfo",
					new Criteria(new Column("EDRProcessInfo", "PROCESS_ID"), process_Id, QueryConstants.EQUAL));
			// When there is no EDRProcessInfo row, the file name is null and the hash, publisher
			// and product stay unset on the file bean.
			String orgFilename = edrProcessInfoRow != null ? edrProcessInfoRow.getString("ORG_FILE_NAME") : null;						
			executionDetailBean.setOrgFileName(orgFilename);
			String commandLine = edrProcessEventRow.getString("COMMAND_LINE");
			executionDetailBean.setCommandLine(commandLine);
			edrSuspEventDetails.setProcessName(orgFilename);	
			
			Long createdTime = edrProcessEventRow.getLong("CREATED_TIME");
			executionDetailBean.setCreatedTime(Utils.getTime(createdTime));
			Long endTime = edrProcessEventRow.getLong("END_TIME");
			executionDetailBean.setEndTime(Utils.getTime(endTime));	
			edrSuspEventDetails.setExecutionDetails(executionDetailBean);

			FileDetailBean fileDetailBean = new FileDetailBean();
			fileDetailBean.setOrgFileName(orgFilename);
			fileDetailBean.setImagePath(edrProcessEventRow.getString("IMAGE_PATH"));
			if (edrProcessInfoRow != null) {
				fileDetailBean.setSha256(edrProcessInfoRow.getString("SHA256"));
				fileDetailBean.setPublisher(edrProcessInfoRow.getString("PUBLISHER"));
				fileDetailBean.setProduct(edrProcessInfoRow.getString("PRODUCT"));
			}
			edrSuspEventDetails.setFileDetails(fileDetailBean);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while getting supEvent details(handler)",e);
		}
		return edrSuspEventDetails;
	}

	/**
	 * Returns a map with keys process_id, internal_name, image_path and command_line for one
	 * process event. The map is empty when no event matches, and exceptions are logged rather than
	 * thrown.
	 */
	public Map  getParentProcessInfoDetails(long processEventId) throws QueryConstructionException, DataAccessException {
		Map parentProcessDetailsMap = new HashMap();
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("EDRProcessEvent"));
			sq.addSelectColumn(new Column("EDRProcessEvent", "*"));
			sq.addSelectColumn(new Column("EDRProcessInfo", "*"));
			sq.addJoin(new Join("EDRProcessEvent", "EDRProcessInfo", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, Join.LEFT_JOIN));
			Criteria processEventIdCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"),processEventId, QueryConstants.EQUAL);
			sq.setCriteria(processEventIdCriteria);
			DataObject DO = SyMUtil.getPersistence().get(sq);
			if (!DO.isEmpty()) {
				Row eventInFoRow = DO.getRow("EDRProcessInfo");
				parentProcessDetailsMap.put("process_id", eventInFoRow.get("PROCESS_ID"));
				parentProcessDetailsMap.put("internal_name", eventInFoRow.get("INTERNAL_NAME"));
				// The image path and command line come from the row returned by
				// gettingProcessRowAlone, not from this query's DataObject.
				Row processEventRow = EDRBeanSetting.getInstance().gettingProcessRowAlone(processEventId);
				parentProcessDetailsMap.put("image_path", processEventRow.get("IMAGE_PATH"));
				parentProcessDetailsMap.put("command_line", processEventRow.get("COMMAND_LINE"));
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while gettingParentProcessInfoDetails", e);
		}
		return parentProcessDetailsMap;
	}
	/**
	 * Loads every EDRProcessEvent row once, then follows PARENT_PROCESS_EVENT_ID in memory until
	 * it reaches a row with no parent and returns that root row. For example, a chain 30 to 20 to
	 * 10, where 10 has a null parent, returns row 10. A null input returns null.
	 */
	private Row findLastProcessNodeRow(Long parentProcessID) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("EDRProcessEvent"));	
		sq.addSelectColumn(new Column("EDRProcessEvent", "*"));
		DataObject DO = SyMUtil.getPersistence().get(sq);
		Row processEventRow = null;
		if(!DO.isEmpty()){
			while(parentProcessID!=null){

				Criteria parentProcessEventCriteria = new Criteria(new Column("EDRProcessEvent", "PROCESS_EVENT_ID"),parentProcessID, QueryConstants.EQUAL);
				processEventRow = DO.getRow("EDRProcessEvent", parentProcessEventCriteria);
				if(processEventRow.get("PARENT_PROCESS_EVENT_ID")==null){
					parentProcessID=null;
				}
				else{
					parentProcessID =(Long) processEventRow.get("PARENT_PROCESS_EVENT_ID");
				}
			}
		}
		return processEventRow;	
	}

	/**
	 * Sends a JSON payload with suspEventID, SuspEventUUID and componentId, taken from the event
	 * row, for the row's customer. The update method catches its own errors, so the command is
	 * still queued if marking the event fails.
	 */
	public void autoPopulateStoryView(Row suspiciousEventRow) {
		try{

			JSONObject suspiciousEvent = new JSONObject();
			suspiciousEvent.put("suspEventID", suspiciousEventRow.get("SUP_EVENT_ID"));
			suspiciousEvent.put("SuspEventUUID", suspiciousEventRow.get("EVENT_UUID"));
			suspiciousEvent.put("componentId", suspiciousEventRow.get("COMPONENT_ID"));	
			updateDataAvailabilityToInProgress(suspiciousEventRow.getLong("SUP_EVENT_ID"));
			EDRCommandHandler.getInstance().addAdvancedDataCommand(suspiciousEvent, suspiciousEventRow.getLong("CUSTOMER_ID"));
		}
		catch(Exception exp){
			logger.log(Level.SEVERE, "Exception occurred in EDRSupEventDetailHandler", exp);
		}

	}

	/**
	 * Sets AVAILABLE_DATA to 2 using the event ID alone, with no customer criteria. Failures are
	 * logged, not thrown.
	 */
	public void updateDataAvailabilityToInProgress(Long suspiciousEventId) {
		try{
			UpdateQuery updateQuery = new UpdateQueryImpl("EDRSuspiciousEvent");
			Criteria suspCrtiteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), suspiciousEventId, QueryConstants.EQUAL);
			updateQuery.setCriteria(suspCrtiteria);
			updateQuery.setUpdateColumn("AVAILABLE_DATA", 2);
			SyMUtil.getPersistenceLite().update(updateQuery);
		}
		catch(Exception exp){
			logger.log(Level.SEVERE, "Exception occurred in EDREvent Handler", exp);
		}
	}
	
	private static Logger logger = Logger.getLogger("EDRDetectionLogger");
	/**
	 * Holds the lazily created shared instance returned by getInstance.
	 */
	private static EDRSupEventDetailsHandler handler;
	private static final int AUTO_STORY_REQ_COUNT = 5;

}
