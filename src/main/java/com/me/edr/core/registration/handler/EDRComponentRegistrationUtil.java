/*
 * Keeps the ManagedEDRComponent records for endpoint components. It registers or re-activates a
 * component for a resource, records registration failures with an error code, changes version,
 * status, remarks and resource mapping, and deletes components. Most reads use one select query
 * that joins the component table to its error-code, health-tracking and server-token tables on
 * COMPONENT_ID. The methods edit the rows in that one DataObject and write them back with a single
 * add or update call. Callers reach a shared instance through getInstance, and a successful
 * re-registration clears the component's stored error code.
 */
package com.me.edr.core.registration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.core.addon.handler.EDRSelectiveEnableHandler;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRComponentRegistrationUtil {
	
	Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");
	/**
	 * Holds the shared instance, which getInstance creates lazily.
	 */
	private static EDRComponentRegistrationUtil util;
	private HashMap<Long, String> errorCodeHashMap = new HashMap<>();


	/**
	 * Creates the instance on the first call, while util is still null, and returns that same
	 * object on every later call.
	 */
	public static EDRComponentRegistrationUtil getInstance() {
		if (util == null)
			util = new EDRComponentRegistrationUtil();
		return util;
	}
	
	/**
	 * Looks up the component by the request's resource_id using the joined query. If none exists,
	 * it inserts new component, health and token rows together; otherwise it re-activates the
	 * existing row and refreshes or creates its child rows. It returns the COMPONENT_ID read back
	 * from the DataObject that the persistence call returns. Any failure becomes an
	 * EDRMessageException, including a missing resource_id or component_version key, for which
	 * JSONObject throws.
	 */
	protected long addComponent(JSONObject componentJson, Long customerId) throws EDRMessageException {
		try {
			Long resourceId = componentJson.getLong("resource_id");
			SelectQuery sQuery = getComponentSelectQueryForRes(resourceId);
			DataObject DO = SyMUtil.getPersistence().get(sQuery);

			Long currentTime = SyMUtil.getCurrentTime();
			Long componentId = null;
			// Nothing is registered for this resource yet, so all three rows are built here and
			// stored together by one add call.
			if (DO.isEmpty()) {
				Row component = new Row("ManagedEDRComponent");
				component.set("COMPONENT_VERSION", (String) componentJson.get("component_version"));
				component.set("UDID", resourceId.toString());
				// Status 1 means active and goes with the remark ComponentActivated;
				// updateComponentStatus uses 2 for deactivated and 3 for uninstalled.
				component.set("COMPONENT_STATUS", 1);
				component.set("STATUS_UPDATE_TIME", currentTime);
				component.set("ACTIVATED_TIME", currentTime);
				component.set("CUSTOMER_ID", customerId);
				component.set("REMARKS", "ComponentActivated");
				component.set("RESOURCE_ID", resourceId);
				
				Row healthTrackingRow = new Row("EDRComponentHealthTrackingInfo");
				healthTrackingRow.set("COMPONENT_ID", component.get("COMPONENT_ID"));
				healthTrackingRow.set("LAST_CONTACT_TIME", currentTime);
				
				Row serverTokenRow = new Row("EDRServerToken");
				serverTokenRow.set("COMPONENT_ID", component.get("COMPONENT_ID"));
				// optString and optInt give an empty string and 0 when initialVector or hashCount
				// are absent, so registration still succeeds without them. The current and maximum
				// hash counts both start at the request's hashCount.
				serverTokenRow.set("AGENT_MESSAGE", componentJson.optString("initialVector"));//No I18N
				serverTokenRow.set("CURRENT_HASH_COUNT", componentJson.optInt("hashCount"));//No I18N
				serverTokenRow.set("MAX_HASH_COUNT", componentJson.optInt("hashCount"));//No I18N
				serverTokenRow.set("LAST_UPDATE_TIME", currentTime);
				
				DO.addRow(component);
				DO.addRow(serverTokenRow);
				DO.addRow(healthTrackingRow);
				
				// A single add persists the component, token and health rows in one call.
				DO = SyMUtil.getPersistence().add(DO);
				componentId = (Long) DO.getFirstRow("ManagedEDRComponent").get("COMPONENT_ID");
			} else {
				// A row already exists for this resource id, so it is reused and keeps its
				// COMPONENT_ID, CUSTOMER_ID and RESOURCE_ID.
				Row component = DO.getFirstRow("ManagedEDRComponent");
				int status = (Integer) component.get("COMPONENT_STATUS");
				// An already active component is only logged here; it is still overwritten below
				// with a fresh version and fresh times.
				if(status == 1){
					logger.log(Level.INFO, "Resource Id already mapped with another component ");
				}
				component.set("COMPONENT_STATUS", 1);
				component.set("COMPONENT_VERSION", (String) componentJson.get("component_version"));
				component.set("UDID", resourceId.toString());
				component.set("COMPONENT_STATUS", 1);
				component.set("STATUS_UPDATE_TIME", currentTime);
				component.set("ACTIVATED_TIME", currentTime);
				component.set("REMARKS", "ComponentActivated");
				DO.updateRow(component);
				// The joined child rows can be absent for an existing component, so each one is
				// added when missing and updated otherwise.
				Row contactRow = DO.getRow("EDRComponentHealthTrackingInfo");
				if(contactRow == null){
					contactRow = new Row("EDRComponentHealthTrackingInfo");
					contactRow.set("COMPONENT_ID", component.get("COMPONENT_ID"));
					contactRow.set("LAST_CONTACT_TIME", currentTime);
					DO.addRow(contactRow);
				} else {
					contactRow.set("COMPONENT_ID", component.get("COMPONENT_ID"));
					contactRow.set("LAST_CONTACT_TIME", currentTime);
					DO.updateRow(contactRow);
				}
				Row serverTokenRow = DO.getRow("EDRServerToken");
				if(serverTokenRow == null){
					serverTokenRow = new Row("EDRServerToken");
					serverTokenRow.set("COMPONENT_ID", component.get("COMPONENT_ID"));
					serverTokenRow.set("AGENT_MESSAGE", componentJson.optString("initialVector"));//No I18N
					serverTokenRow.set("CURRENT_HASH_COUNT", componentJson.optInt("hashCount"));//No I18N
					serverTokenRow.set("MAX_HASH_COUNT", componentJson.optInt("hashCount"));//No I18N
					serverTokenRow.set("LAST_UPDATE_TIME", currentTime);
					DO.addRow(serverTokenRow);
				} else {
					// Re-registration resets the token's current hash count to the new maximum,
					// for example hashCount 500 sets both counts to 500.
					serverTokenRow.set("AGENT_MESSAGE", componentJson.optString("initialVector"));//No I18N
					serverTokenRow.set("CURRENT_HASH_COUNT", componentJson.optInt("hashCount"));//No I18N
					serverTokenRow.set("MAX_HASH_COUNT", componentJson.optInt("hashCount"));//No I18N
					serverTokenRow.set("LAST_UPDATE_TIME", currentTime);
					DO.updateRow(serverTokenRow);
				}
				
				DO = SyMUtil.getPersistence().update(DO);
				componentId = (Long) DO.getFirstRow("ManagedEDRComponent").get("COMPONENT_ID");
				// A successful re-activation removes any error code left by an earlier failed
				// registration. A newly inserted component has no error row to clear.
				EDRComponentRegistrationUtil.getInstance().deleteErrorCode(componentId);
			}

			return componentId;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding Managed EDR component", e);
			throw new EDRMessageException("Exception while component registration");
		}
	}
	
	/**
	 * Records a failed registration. When componentId is null or 0, the component is found by the
	 * resource_id in the JSON, parsed with Long.parseLong, so a missing key makes parseLong fail
	 * and the failure is rethrown as EDRMessageException. Otherwise it is found by component id.
	 * ErrorCode must be present. If nothing matches, a new component row is inserted with the
	 * error status. If a component is found, its status, remarks and error code are updated.
	 * customerId is used only on insert.
	 */
	protected void addOrUpdateComponentRegistrationFailure(JSONObject componentJson, Long customerId, int errorStatus, Long componentId) throws EDRMessageException {
		try {
			Long resourceId = -1L;
			SelectQuery sQuery;
			if(componentId == null || componentId.longValue() == 0) {
				String resString= componentJson.optString("resource_id");//No I18N
				resourceId =  Long.parseLong(resString);
				sQuery = getComponentSelectQueryForRes(resourceId);
			} else {
				sQuery = getComponentSelectQueryForComId(componentId);
			}
			Integer error_code = componentJson.getInt("ErrorCode");//No I18N
			DataObject DO = SyMUtil.getPersistence().get(sQuery);
			// When the lookup was by component id and found nothing, resourceId is still -1, so
			// the inserted row gets RESOURCE_ID -1 and UDID "-1".
			if (DO.isEmpty()) {
				Long currentTime = SyMUtil.getCurrentTime();
				Row component = new Row("ManagedEDRComponent");
				component.set("UDID", resourceId.toString());
				component.set("COMPONENT_STATUS", errorStatus);
				component.set("STATUS_UPDATE_TIME", currentTime);
				component.set("CUSTOMER_ID", customerId);
				component.set("COMPONENT_VERSION", "");
				component.set("ACTIVATED_TIME", currentTime);
				// REMARKS stores the text that EDRErrorCodeHandler maps to the error code, not the
				// numeric code, which goes into the separate error row.
				component.set("REMARKS",EDRErrorCodeHandler.getInstance().getErrCodeVal(error_code));
				component.set("RESOURCE_ID", resourceId);
				
				Row errorRow = new Row("ManagedEDRComponentToErrCode");
				errorRow.set("COMPONENT_ID", component.get("COMPONENT_ID"));
				errorRow.set("ERROR_CODE", error_code);
				
				Row contactRow = new Row("EDRComponentHealthTrackingInfo");
				contactRow.set("COMPONENT_ID", component.get("COMPONENT_ID"));
				contactRow.set("LAST_CONTACT_TIME", currentTime);
				
				Row serverTokenRow = new Row("EDRServerToken");
				serverTokenRow.set("COMPONENT_ID", component.get("COMPONENT_ID"));
				serverTokenRow.set("AGENT_MESSAGE", componentJson.optString("initialVector"));//No I18N
				serverTokenRow.set("CURRENT_HASH_COUNT", componentJson.optInt("hashCount"));//No I18N
				serverTokenRow.set("MAX_HASH_COUNT", componentJson.optInt("hashCount"));//No I18N
				serverTokenRow.set("LAST_UPDATE_TIME", currentTime);
				
				DO.addRow(component);
				DO.addRow(errorRow);
				DO.addRow(contactRow);
				DO.addRow(serverTokenRow);
				DO = SyMUtil.getPersistence().add(DO);
			} else {
				// On the update path only status, remarks, time, error code and last contact time
				// change. The server-token row is left as it is.
				Row error = DO.getRow("ManagedEDRComponentToErrCode");
				Row component = DO.getRow("ManagedEDRComponent");
				Row contactRow = DO.getRow("EDRComponentHealthTrackingInfo");
				component.set("COMPONENT_STATUS", errorStatus);
				component.set("REMARKS",EDRErrorCodeHandler.getInstance().getErrCodeVal(error_code));
				component.set("STATUS_UPDATE_TIME", SyMUtil.getCurrentTime());
				DO.updateRow(component);
				if(error == null){
					error = new Row("ManagedEDRComponentToErrCode");
					error.set("COMPONENT_ID", component.get("COMPONENT_ID"));
					error.set("ERROR_CODE", error_code);
					DO.addRow(error);
				} else {
					error = new Row("ManagedEDRComponentToErrCode");
					error.set("COMPONENT_ID", component.get("COMPONENT_ID"));
					error.set("ERROR_CODE", error_code);
					DO.updateRow(error);
				}
				if(contactRow == null){
					contactRow = new Row("EDRComponentHealthTrackingInfo");
					contactRow.set("COMPONENT_ID", component.get("COMPONENT_ID"));
					contactRow.set("LAST_CONTACT_TIME", SyMUtil.getCurrentTime());
					DO.addRow(contactRow);
				} else {
					contactRow.set("LAST_CONTACT_TIME", SyMUtil.getCurrentTime());
					DO.updateRow(contactRow);
				}
				DO = SyMUtil.getPersistence().update(DO);
			}
		
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding Managed EDR component", e);
			throw new EDRMessageException("Exception while component registration");
		}
	}

	
	/**
	 * Joins the component to the Resource table on RESOURCE_ID and returns the first matching
	 * NAME. It returns null when no component has the resource id, and also when the query fails,
	 * because the exception is only logged.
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

			Join join1 = new Join("ManagedEDRComponent", "Resource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, 1);
			sq.addJoin(join1);

			Criteria componentIdCriteria = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceId,
					QueryConstants.EQUAL);

			sq.setCriteria(componentIdCriteria);
			DataObject DO = SyMUtil.getPersistence().get(sq);
			if (!DO.isEmpty()) {
				machineName = (String) DO.getFirstRow("Resource").get("NAME");////No I18N

			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getMachineNameFromComponent", e);
		}
		return machineName;
	}

	/**
	 * Sets the version with one UPDATE by component id and also marks the component active with
	 * the remark ComponentUpdated. When zero rows change, the thrown exception is caught by the
	 * catch below and replaced by one with the same message. Callers therefore see "No component
	 * found" both for an unknown id and for any database failure.
	 */
	protected void updateComponentVersion(Long componentId, String componentVersion) throws EDRMessageException {
		
		UpdateQuery uQuery = new UpdateQueryImpl("ManagedEDRComponent");//No I18N
		uQuery.setUpdateColumn("COMPONENT_VERSION", componentVersion);//No I18N
		uQuery.setUpdateColumn("STATUS_UPDATE_TIME", SyMUtil.getCurrentTime());//No I18N
		uQuery.setUpdateColumn("REMARKS","ComponentUpdated");//No I18N
		uQuery.setUpdateColumn("COMPONENT_STATUS", 1);//No I18N
		uQuery.setCriteria(getComponentIdCriteria(componentId));
		try {
			int updatedRows = SyMUtil.getPersistence().update(uQuery);
			if (updatedRows == 0) {
				throw new EDRMessageException("No component found");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating Managed EDR component version", e);
			throw new EDRMessageException("No component found");
		}
	}
	
	/**
	 * Sets REMARKS only for status 2 (ComponentDeactivated) and status 3 (ComponentUninstalled).
	 * For any other status the existing remarks stay. For example, managedStatus 2 writes status
	 * 2, the remark ComponentDeactivated and the current time. Zero affected rows is reported as
	 * in updateComponentVersion.
	 */
	protected void updateComponentStatus(Long componentId, int managedStatus) throws EDRMessageException {
		
		UpdateQuery uQuery = new UpdateQueryImpl("ManagedEDRComponent");
		uQuery.setUpdateColumn("COMPONENT_STATUS", managedStatus);//No I18N
		if(managedStatus == 2){
			uQuery.setUpdateColumn("REMARKS","ComponentDeactivated");//No I18N
		}
		else if (managedStatus == 3){
			uQuery.setUpdateColumn("REMARKS","ComponentUninstalled");//No I18N
		}
		uQuery.setUpdateColumn("STATUS_UPDATE_TIME", SyMUtil.getCurrentTime());//No I18N
		uQuery.setCriteria(getComponentIdCriteria(componentId));
		try {
			int updatedRows = SyMUtil.getPersistence().update(uQuery);
			if (updatedRows == 0) {
				throw new EDRMessageException("No component found");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating Managed EDR component version", e);
			throw new EDRMessageException("No component found");
		}
	}

	/**
	 * Refuses to map a resource id that another component already holds. The conflict exception is
	 * thrown inside the try, so callers get "Exception while component registration" both for a
	 * conflict and for a failed write.
	 */
	protected void updateComponentsResourceId(Long componentId, Long resourceId) throws EDRMessageException {
		SelectQuery sQuery = getComponentSelectQueryForRes(resourceId);
		try {
			DataObject DO = SyMUtil.getPersistence().get(sQuery);
			if (!DO.isEmpty()) {
				throw new EDRMessageException("Resource id is already mapper with another component");
			} else {
				updateComponentRel(componentId, resourceId);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating Managed EDR component version", e);
			throw new EDRMessageException("Exception while component registration");
		}
	}

	/**
	 * Writes the new RESOURCE_ID with no check of how many rows changed, so an unknown component
	 * id passes silently.
	 */
	private void updateComponentRel(Long componentId, Long resourceId) throws EDRMessageException {
		try {
			UpdateQuery uQuery = new UpdateQueryImpl("ManagedEDRComponent");
			uQuery.setUpdateColumn("RESOURCE_ID", resourceId);//No I18N
			uQuery.setCriteria(new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId,
					QueryConstants.EQUAL));
			SyMUtil.getPersistence().update(uQuery);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating resource id", e);
			throw new EDRMessageException("Exception while component registration");
		}

	}

	/**
	 * setCriteria replaces any earlier criteria on the shared base query, so only the RESOURCE_ID
	 * match applies.
	 */
	private SelectQuery getComponentSelectQueryForRes(Long resourceId) {
		SelectQuery sQuery = getComponentSelectQuery();
		Criteria cUdid = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);//No I18N
		sQuery.setCriteria(cUdid);
		return sQuery;
	}

	/**
	 * Matches on the UDID string. Rows made by addComponent store the resource id's decimal text
	 * as UDID, so for those rows both lookups find the same component.
	 */
	private SelectQuery getComponentSelectQueryForUDID(String UDID) {
		SelectQuery sQuery = getComponentSelectQuery();
		Criteria cUdid = new Criteria(new Column("ManagedEDRComponent", "UDID"), UDID, QueryConstants.EQUAL);//No I18N
		sQuery.setCriteria(cUdid);
		return sQuery;
	}
	
	public int getRegisteredComponentsCount() throws Exception {
		return DBUtil.getRecordCount("ManagedEDRComponent", "RESOURCE_ID", null);//No I18N
	}
	
	private SelectQuery getComponentSelectQueryForComId(Long componentId) {
		SelectQuery sQuery = getComponentSelectQuery();
		Criteria cUdid = getComponentIdCriteria(componentId);
		sQuery.setCriteria(cUdid);
		return sQuery;
	}
	
	/**
	 * Public so that other classes can filter ManagedEDRComponent on the same COMPONENT_ID
	 * equality.
	 */
	public Criteria getComponentIdCriteria(Long componentId){
		return new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);//No I18N
	}

	/**
	 * The common base query selects every column of the four tables. The error, health and token
	 * rows may be missing for a component, which is why callers null-check them.
	 */
	private SelectQuery getComponentSelectQuery() {
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ManagedEDRComponent"));//No I18N
		sQuery.addJoin(getErrorCodeJoin());
		sQuery.addJoin(getHealthJoin());
		sQuery.addJoin(getAgentTokenJoin());
		sQuery.addSelectColumn(Column.getColumn("ManagedEDRComponent", "*"));//No I18N
		sQuery.addSelectColumn(Column.getColumn("EDRComponentHealthTrackingInfo", "*"));//No I18N
		sQuery.addSelectColumn(Column.getColumn("ManagedEDRComponentToErrCode", "*"));//No I18N
		sQuery.addSelectColumn(Column.getColumn("EDRServerToken", "*"));//No I18N
		return sQuery;
	}

	private Join getErrorCodeJoin() {
		return (new Join("ManagedEDRComponent", "ManagedEDRComponentToErrCode", new String[] { "COMPONENT_ID" },//No I18N
				new String[] { "COMPONENT_ID" }, 1));
	}

	private Join getHealthJoin() {
		return (new Join("ManagedEDRComponent", "EDRComponentHealthTrackingInfo", new String[] { "COMPONENT_ID" },//No I18N
				new String[] { "COMPONENT_ID" }, 1));
	}
	
	private Join getAgentTokenJoin() {
		return (new Join("ManagedEDRComponent", "EDRServerToken", new String[] { "COMPONENT_ID" },//No I18N
				new String[] { "COMPONENT_ID" }, 1));
	}

	/**
	 * Reads the current customer's add-on status. Status 1 deletes the component rows for the
	 * given resources directly. Status 2 hands the resources to the manage and selective-enable
	 * handlers, and checkAndRemoveComponent receives only the first resource id, so an empty array
	 * throws there and is logged. Any other status deletes nothing. Whenever no exception occurs,
	 * it logs the deletion and rebuilds the incident dump with argument 2. Exceptions are logged
	 * and not rethrown.
	 */
	public void deleteComponent(Long[] resourceId) {
		try {
			long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			int currentAddonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID);
			if (currentAddonStatus == 1) {
				DeleteQuery dQUery = new DeleteQueryImpl("ManagedEDRComponent");
				dQUery.setCriteria(new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceId, QueryConstants.IN));//No I18N
				SyMUtil.getPersistence().delete(dQUery);
			} else if (currentAddonStatus == 2) {
				EDRComponentManageHandler.getInstance().removeEDRManagedResource(Arrays.asList(resourceId), customerID);
				EDRSelectiveEnableHandler.getInstance().deleteCGMemberFromAllCG(Arrays.asList(resourceId));
				EDRComponentManageHandler.getInstance().checkAndRemoveComponent(resourceId[0],customerID);

			}
			logger.log(Level.INFO, "Component Deleted from DC");
			EDRSelectiveEnableHandler.getInstance().clearAndCreateIncidentDump(customerID, 2);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception while deleting computers", e);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while deleting computers", ex);
		}
	}

	/**
	 * Deletes every component whose RESOURCE_ID is not in the given array. A database failure is
	 * only logged.
	 */
	public void deleteComponentExcludingResource(Long[] resourceId) {
		DeleteQuery dQUery = new DeleteQueryImpl("ManagedEDRComponent");
		dQUery.setCriteria(new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourceId, QueryConstants.NOT_IN));//No I18N
		try {
			SyMUtil.getPersistence().delete(dQUery);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception while deleting free edition computers", e);
		}
	}

	/**
	 * Takes pairs laid out as old id, new id. It loads every component mapped to any listed id,
	 * and each loop pass consumes two entries because i is incremented again inside. For example,
	 * {10, 20, 11, 21} moves component 10 to 20 and 11 to 21, and one update writes both. If any
	 * new id is already mapped, it returns before the write, so no pair in the batch is saved.
	 */
	public void componentResourceIdChanged(Long[] resourcesList) { // {old,new,old,new}
		SelectQuery selectQuery = getComponentSelectQuery();
		Criteria cResourcesId = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), resourcesList, QueryConstants.IN);//No I18N
		selectQuery.setCriteria(cResourcesId);
		try {
			DataObject DO = SyMUtil.getPersistence().get(selectQuery);
			if (!DO.isEmpty()) {
				for (int i = 0; i < resourcesList.length; i++) {
					Long oldResourceId = resourcesList[i];
					// An odd-length array makes this index run past the end; the resulting
					// exception is caught and logged below.
					Long newResourceId = resourcesList[++i];
					Criteria cNewResourceId = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), newResourceId, QueryConstants.EQUAL);
					Row newRow = DO.getRow("ManagedEDRComponent", cNewResourceId);
					if (newRow != null) {
						logger.log(Level.SEVERE, "New resource ID already mapped with a component");
						return;
					} else {
						Criteria cOldResourceId = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), oldResourceId, QueryConstants.EQUAL);
						Row oldRow = DO.getRow("ManagedEDRComponent", cOldResourceId);
						if (oldRow != null) {
							oldRow.set("RESOURCE_ID", newResourceId);
							DO.updateRow(oldRow);
						}
					}
				}
				SyMUtil.getPersistence().update(DO);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while deleting free edition computers", e);
		}

	}

	/**
	 * Overload that stores caller-supplied remarks. A null or empty value is replaced by
	 * UNKNOWN_ERROR. Unlike the two-argument form, it does not check how many rows changed.
	 */
	public void updateComponentStatus(Long componentId, int managedStatus, String remarks) throws EDRMessageException {
		UpdateQuery uQuery = new UpdateQueryImpl("ManagedEDRComponent");
		uQuery.setUpdateColumn("COMPONENT_STATUS", managedStatus);//No I18N
		uQuery.setUpdateColumn("STATUS_UPDATE_TIME", SyMUtil.getCurrentTime());//No I18N
		if (remarks != null && !remarks.equals("")) {
			uQuery.setUpdateColumn("REMARKS", remarks);

		} else {
			uQuery.setUpdateColumn("REMARKS", "UNKNOWN_ERROR");//No I18N

		}
		uQuery.setCriteria(getComponentIdCriteria(componentId));
		try {
			SyMUtil.getPersistence().update(uQuery);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating Managed EDR component version", e);
			throw new EDRMessageException("Exception while component registration");

		}
	}

	/**
	 * Reads RESOURCE_ID from the joined query for one component id. It assumes a matching
	 * component exists, because the row is used without a null check.
	 */
	public Long getResourceIdAssociated(Long componentID) throws DataAccessException {
		SelectQuery selectQuery = getComponentSelectQuery();
		selectQuery.setCriteria(new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentID,
				QueryConstants.EQUAL));
		DataObject DO = SyMUtil.getPersistence().get(selectQuery);
		Row compRow = DO.getRow("ManagedEDRComponent");//No I18N
		Long resourceId = (Long) compRow.get("RESOURCE_ID");
		return resourceId;
	}
	
	/**
	 * Builds a map from component id to resource id with one IN query. Ids with no component are
	 * simply absent from the map.
	 */
	public Map getResourceIdsAssociatedAsMap (List componentIds) throws DataAccessException {
		Map componentResourceMap = new HashMap<>();
		SelectQuery selectQuery = getComponentSelectQuery();
		selectQuery.setCriteria(new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentIds.toArray(),
				QueryConstants.IN));
		DataObject DO = SyMUtil.getPersistence().get(selectQuery);
		Iterator itr = DO.getRows("ManagedEDRComponent");//No I18N
		while(itr.hasNext()) {
			Row row = (Row) itr.next();
			Long resourceId = row.getLong("RESOURCE_ID");
			Long componentId = row.getLong("COMPONENT_ID");
			componentResourceMap.put(componentId, resourceId);
		}
		return componentResourceMap;
	}

	
	/**
	 * Selects only the error-code table, with no joins, for one component id.
	 */
	private SelectQuery getEDRErrorCodeSQ(Long componentID) {
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ManagedEDRComponentToErrCode"));//No I18N
		sQuery.addSelectColumn(new Column("ManagedEDRComponentToErrCode", "*"));//No I18N
		sQuery.setCriteria(new Criteria(new Column("ManagedEDRComponentToErrCode", "COMPONENT_ID"), componentID,
				QueryConstants.EQUAL));
		return sQuery;
	}

	/**
	 * Keeps one error-code record per component. It inserts a row when none exists and otherwise
	 * rewrites the first row found. A null extendedData leaves ERROR_EXTENDED_DATA unset on insert
	 * and unchanged on update. The same update call persists either an added or a modified row.
	 */
	public void addOrUpdateErrorCode(Long componentId, Integer errorCode, String extendedData) throws EDRMessageException {
		try {
			DataObject DO = SyMUtil.getPersistence().get(getEDRErrorCodeSQ(componentId));
			if (DO.isEmpty()) {
				Row errorCodeRow = new Row("ManagedEDRComponentToErrCode");//No I18N
				errorCodeRow.set("COMPONENT_ID", componentId);//No I18N
				errorCodeRow.set("ERROR_CODE", errorCode);//No I18N
				if(extendedData != null){
					errorCodeRow.set("ERROR_EXTENDED_DATA", extendedData);//No I18N
				}
				DO.addRow(errorCodeRow);
			} else {
				Row errorCodeRow = DO.getRow("ManagedEDRComponentToErrCode");//No I18N
				errorCodeRow.set("ERROR_CODE", errorCode);//No I18N
				if(extendedData != null){
					errorCodeRow.set("ERROR_EXTENDED_DATA", extendedData);//No I18N
				}
				DO.updateRow(errorCodeRow);
			}
			SyMUtil.getPersistence().update(DO);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while addOrUpdate the Error code details details");
			throw new EDRMessageException("Exception while addOrUpdate the Error code details details");
		}
	}

	/**
	 * Removes the first error-code row of the component if one exists; otherwise it does nothing
	 * and makes no write. Failures are logged and rethrown as EDRMessageException.
	 */
	public void deleteErrorCode(Long componentId) throws EDRMessageException {
		try {
			DataObject DO = SyMUtil.getPersistence().get(getEDRErrorCodeSQ(componentId));
			if (!DO.isEmpty()) {
				Row errorCodeRow = DO.getRow("ManagedEDRComponentToErrCode");//No I18N
				DO.deleteRow(errorCodeRow);
				SyMUtil.getPersistence().update(DO);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while delete Error code details");
			throw new EDRMessageException("Exception while delete Error code details");
		}
	}
	
	

}
