/*
 * Keeps the EDR tables in step with custom group changes. On delete, it removes the group's
 * EDRManagedResources row, checks the component of each listed former member, and then rebuilds
 * the incident dump. On modify, it acts only when the group is registered in EDRManagedResources.
 * It reads the added and removed member IDs from the event properties and keeps only qualifying
 * Windows machines. It then adds or removes EDRCGMembers rows and components, and regenerates
 * selective-enable metadata. Every method except getInstance catches and logs its own exceptions,
 * so failures never reach the listener.
 */
package com.me.edr.core.listeners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.core.addon.EDRSEMetaDataGenerator;
import com.me.edr.core.addon.handler.EDRSelectiveEnableHandler;
import com.me.edr.core.addon.utils.EDRSelectiveEnableUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRCGListenerImpl {

	public static EDRCGListenerImpl handler = null;
	private static Logger logger = Logger.getLogger("EDRCommonLogger");

	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static EDRCGListenerImpl getInstance() {
		if (handler == null) {
			handler = new EDRCGListenerImpl();
		}
		return handler;
	}
	public void deleteEDRCustomGroup(CustomGroupEvent cgEvent , long customerID) {
		try {
			// customGroupID is added by fillCGJSON after the properties are copied. If that step
			// failed, getLong throws here and the whole delete is skipped and logged.
			JSONObject cgData = fillCGJSON(cgEvent);
			long customGroupID = cgData.getLong("customGroupID");
			// If GroupMemberLongList is absent, String.valueOf gives "null", which JSONArray
			// rejects. The method then stops before anything is deleted.
			JSONArray removedResArray = new JSONArray(String.valueOf(cgData.opt("GroupMemberLongList")));
			DeleteQuery dQ = new DeleteQueryImpl("EDRManagedResources");
			// The group's own ID is matched against RESOURCE_ID, which drops the group's
			// registration row.
			dQ.setCriteria(new Criteria(new Column("EDRManagedResources", "RESOURCE_ID"), customGroupID,
					QueryConstants.EQUAL));
			SyMUtil.getPersistence().delete(dQ);
			// Each former member is checked on its own, so [101, 102] gives two
			// checkAndRemoveComponent calls.
			for(int i=0;i<removedResArray.length();i++ ) {
				EDRComponentManageHandler.getInstance().checkAndRemoveComponent(removedResArray.getLong(i), customerID);
			}

			logger.log(Level.INFO, "Custom group has been removed from Next-Gen Antivirus");
			// Called once, after all removals, rather than once per member.
			EDRSelectiveEnableHandler.getInstance().clearAndCreateIncidentDump(customerID, 2);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while delete customGroups", ex);
		}

	}
	/**
	 * Copies the event's properties into a JSON object, then adds the group and customer IDs. With
	 * null properties, only the two IDs are present. On an exception, whatever was set so far is
	 * returned.
	 */
	private JSONObject fillCGJSON(CustomGroupEvent cgEvent) {
		JSONObject cgData = new JSONObject();
		try
		{
			Properties cgProps = cgEvent.cgProperties;
			if (cgProps != null) {

				// Each property becomes a JSON key with its value as stored, which is why callers
				// turn lists into strings before parsing them.
				cgData = new JSONObject(cgProps);
			}
			cgData.put("customGroupID", cgEvent.customGroupID);
			cgData.put("customer_Id", cgEvent.customerID);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while fillCGJSON", ex);
		}
		return cgData;
	}

	public void updateEDRCustomGroup(CustomGroupEvent modifyCGEvent,long customerID) {
		try {
			// Looks up whether the modified group is registered; changes to other groups are only
			// logged.
			SelectQuery sq = new SelectQueryImpl(new Table("EDRManagedResources"));
			sq.addSelectColumn(new Column("EDRManagedResources", "*"));
			sq.setCriteria(new Criteria(new Column("EDRManagedResources", "RESOURCE_ID"), modifyCGEvent.customGroupID, QueryConstants.EQUAL));

			DataObject dO = (DataObject) SyMUtil.getPersistence().get(sq);
			if(!dO.isEmpty()) {
				logger.log(Level.INFO, "applicable-CG");
				JSONObject cgData = fillCGJSON(modifyCGEvent);
				// Gets the EDR_RES_ID that new EDRCGMembers rows point to. It is null if the
				// lookup fails.
				Long edrResID = getEDRResourceID(modifyCGEvent.customGroupID);
				// optBoolean gives false for a missing flag. A change is applied only when its
				// flag is set and its filtered list is non-empty.
				boolean isNewResourceAdded = cgData.optBoolean("newResourceAdded");
				boolean isResourceRemoved = cgData.optBoolean("resourcesRemoved");
				List newlyAddedResources =new ArrayList<>();
				List removedResources =new ArrayList<>();
				// Unlike the delete path, an absent list is checked for null here, so it leaves
				// the list empty instead of throwing.
				Object addedResObj = cgData.opt("newlyAddedResourcesLongList");
				if (addedResObj != null) {
					JSONArray newlyAddedResArray  = new JSONArray (String.valueOf(addedResObj));
					if(!newlyAddedResArray.isEmpty()) {
						// Only qualifying IDs remain. For example, [11, 12] where only 11 is an
						// applicable Windows machine yields [11].
						newlyAddedResources = filterWindowsMachines(newlyAddedResArray.toList());
					}
				}
				Object removedResObj = cgData.opt("removedResourcesLongList");
				if (removedResObj != null) {
					JSONArray removedResArray = new JSONArray(String.valueOf(removedResObj));
					if(!removedResArray.isEmpty()) {
						removedResources = filterWindowsMachines(removedResArray.toList());
					}
				}
				if (isNewResourceAdded && !newlyAddedResources.isEmpty() ){
					addNewCGMember(edrResID, newlyAddedResources, customerID);
					logger.log(Level.INFO, "New resources added in EDRCustomGroups");
				}
				if (isResourceRemoved && !removedResources.isEmpty()) {
					removeCGMember(edrResID, removedResources, customerID);
					logger.log(Level.INFO, "Resources deleted from EDRCustomGroups");
				}
				// Runs whenever the group is registered, even if no member changed. It passes the
				// event's customer ID, not the customerID parameter.
				EDRSEMetaDataGenerator.getInstance()
						.generateSEResourcesMeta(modifyCGEvent.customerID, 2);
				}else {
				logger.log(Level.INFO, "Not applicable-CG");

			}
		}catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while updateEDRCustomGroup", ex);
		}
	}
	/**
	 * Deletes this group's member rows first, then checks each machine's component, then rebuilds
	 * the incident dump once. The Long cast holds because the IDs come from filterWindowsMachines.
	 */
	private void removeCGMember(Long edrResID, List removedResources,long customerID) {
		try {
			EDRSelectiveEnableHandler.getInstance().deleteCGMemberFromSpecificCG(edrResID, removedResources);
			for(Object resID :removedResources ) {
				EDRComponentManageHandler.getInstance().checkAndRemoveComponent((Long)resID, customerID);
			}
			logger.log(Level.INFO, "dc.edr.anti-ransomware.selectiveEnableCGMemberRemoved.remarks");
			EDRSelectiveEnableHandler.getInstance().clearAndCreateIncidentDump(customerID, 2);
		}catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while removeCGMember(Listener)", ex);
		}
	}
	/**
	 * Loads the managed-computers data once and stages one EDRCGMembers row per ID, while
	 * addComponent works on that loaded object. Both are then written in two persistence calls, so
	 * an exception in the loop skips both writes.
	 */
	private void addNewCGMember(Long edrResID, List newlyAddedResources, long customerID) {
		try {
			DataObject edrManagedComputersDO = EDRComponentManageHandler.getInstance().getEdrManagedComputersDO(customerID);
			DataObject dO = new WritableDataObject();
			for (int i = 0; i < newlyAddedResources.size(); i++) {
				Row cgMemberRow = new Row("EDRCGMembers");
				cgMemberRow.set("EDR_RES_ID", edrResID);
				cgMemberRow.set("MEMBER_RESOURCE_ID", newlyAddedResources.get(i));
				dO.addRow(cgMemberRow);
				EDRComponentManageHandler.getInstance().addComponent(edrManagedComputersDO,(Long) newlyAddedResources.get(i),customerID);
			}
			SyMUtil.getPersistence().add(dO);
			SyMUtil.getPersistence().update(edrManagedComputersDO);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while addNew Members in EDRCGMembers Table", ex);
		}
	}

	/**
	 * Returns EDR_RES_ID from the row that getRow returns for the matching RESOURCE_ID. Returns
	 * null when no row matches or the query fails.
	 */
	private Long getEDRResourceID(long resourceID){
		Long edrResId = null;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("EDRManagedResources"));
			sq.addSelectColumn(new Column("EDRManagedResources", "*"));
			sq.setCriteria(new Criteria(new Column("EDRManagedResources", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
			DataObject dO = (DataObject) SyMUtil.getPersistence().get(sq);
			if(!dO.isEmpty()){
				edrResId = (Long) dO.getRow("EDRManagedResources").get("EDR_RES_ID");
			}
		}catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while getEDRResourceID", ex);
		}
		return edrResId;
	}

	/**
	 * Returns the given IDs that belong to Windows computers and meet the managed-computer and
	 * OS-version criteria. The order follows the query result, not the input, and an error gives
	 * an empty list.
	 */
	private List filterWindowsMachines(List newlyAddedResources){
		List windowsResList = new ArrayList<>();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("ManagedComputer"));
			sq.addSelectColumn(new Column("ManagedComputer", "*"));
			sq.addSelectColumn(new Column("Computer", "*"));
			sq.addJoin(new Join("ManagedComputer","Computer",
					new String[]{"RESOURCE_ID"},new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			Criteria resIDCri = new Criteria(new Column("ManagedComputer", "RESOURCE_ID"), newlyAddedResources.toArray(), QueryConstants.IN);
			// OS_PLATFORM 1 is Windows
			Criteria windowsMachinesCri = new Criteria(new Column("Computer", "OS_PLATFORM"), Integer.valueOf(1), QueryConstants.EQUAL);
			Criteria criteria = resIDCri.and(windowsMachinesCri);
			// The helper takes the combined criteria and returns the one to use, so its result
			// replaces the local value.
			criteria = EDRSelectiveEnableUtil.getInstance().getDCManagedComputersCri(criteria);
			criteria = criteria.and(EDRSelectiveEnableUtil.getInstance().getApplicableOSVersionCriteria());
			sq.setCriteria(criteria);
			DataObject dO = (DataObject) SyMUtil.getPersistence().get(sq);
			if (!dO.isEmpty()) {
				// IDs are read from Computer rows; the inner join on RESOURCE_ID makes them equal
				// to the ManagedComputer IDs.
				Iterator computersIt = dO.getRows("Computer");
				while (computersIt.hasNext()) {
					Long windowsResID = (Long) ((Row) computersIt.next()).get("RESOURCE_ID");
					windowsResList.add(windowsResID);
				}
			}
		}catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while filter Windows resources", ex);
		}
		return windowsResList;
	}
}
