/*
 * Turns an isolate or de-isolate request for a set of EDR components into stored state, agent
 * commands and event logs, and later records the agent's result. A request goes from
 * deviceIsolation or bulkDeviceIsolation through one scoped query whose DataObject collects the
 * component rows, the EDRDeviceIsolation rows and the commands before a single persistence update.
 * The component ids in the request bean are overwritten with the ids the query found, and every
 * later step reads that list. Each stored row is left at an in-progress status, and
 * updateDeviceIsolationStatus moves it to success or failure only while it still holds the
 * in-progress value matching the reported command type.
 */
package com.me.edr.core.deviceisolation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.component.EDRDeviceIsolationBean;
import com.me.edr.core.agentwakeup.handler.EDRAgentWakeUpHandler;
import com.me.edr.core.agentwakeup.model.EDRAgentWakeUpBean;
import com.me.edr.core.command.EDRCommand;
import com.me.edr.core.command.EDRCommandConstant;
import com.me.edr.core.command.EDRCommandHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.registration.handler.EDRComponentRegistrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no mutable instance state apart from the logger, so the one instance from getInstance
 * serves all callers.
 */
public class EDRDeviceIsolationHandler {

	private final Logger logger = Logger.getLogger("EDRCommonLogger");
	/**
	 * Notification type passed to the agent wake-up handler in contactAgent.
	 */
	private static final String EDR_CHECKIN = "EDR_CHECKIN";
	private static EDRDeviceIsolationHandler edrDeviceIsolationInstance = null;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static EDRDeviceIsolationHandler getInstance() {
		if(edrDeviceIsolationInstance == null) {
			edrDeviceIsolationInstance = new EDRDeviceIsolationHandler();
		}
		return edrDeviceIsolationInstance;
	}

	/**
	 * Single-component entry point; any exception, including a failed query, is logged and
	 * reported as a STATUS of "Exception".
	 */
	public Map deviceIsolation(long customerId, long componentId, EDRDeviceIsolationBean deviceIsolationBean, Long loginId) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			// The id is appended to the caller's bean, so the bean is changed and any ids it
			// already holds are processed as well.
			deviceIsolationBean.getComponentIds().add(componentId);
			return bulkDeviceIsolation(customerId, deviceIsolationBean, loginId);

		} catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred in EDRDeviceIsolationHandler, {0}", new Object[]{ex});
            response.put(EDRDeviceIsolationConstant.STATUS, "Exception");
            return response;
        }
	}

	/**
	 * Returns a map whose STATUS holds the agent notification result, or "Exception" on failure,
	 * or no entry at all when the query finds no matching component; a DataAccessException from
	 * the query is thrown, since that call sits outside the try.
	 */
	public Map bulkDeviceIsolation(long customerId, EDRDeviceIsolationBean bulkDeviceIsolationMap, Long loginId)
			throws DataAccessException {
		DataObject dataObject = EDRDeviceIsolationHandler.getInstance().getDeviceIsolationQuery(customerId,
				bulkDeviceIsolationMap, loginId);
		HashMap<String, Object> response = new HashMap<>();
		try {
			if (!dataObject.isEmpty()) {
				// One timestamp is shared by the isolation rows, the commands and the wake-up
				// beans of this request.
				Long currentTime = SyMUtil.getCurrentTime();
				// Must run first: it narrows the bean's ids to the components the query returned,
				// so the rows, commands, logs and notifications below cover only those.
				filteredComponentsWithScope(dataObject, bulkDeviceIsolationMap);
				addOrUpdateEDRDeviceIsolation(dataObject, bulkDeviceIsolationMap, currentTime);
				ArrayList<EDRCommand> commands = addDeviceIsolationCommand(bulkDeviceIsolationMap);
				EDRCommandHandler.getInstance().addOrUpdateCommand(dataObject, commands, currentTime);
				// Row and command changes collected in the DataObject are written here in one
				// update; an exception in the steps above skips it.
				SyMUtil.getPersistence().update(dataObject);
				// Requested-action events and the agent wake-up happen only after the update has
				// gone through.
				addRequestToEventLogs(customerId, bulkDeviceIsolationMap);
				response.put(EDRDeviceIsolationConstant.STATUS, contactAgent(bulkDeviceIsolationMap, customerId, currentTime));
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred in EDRDeviceIsolationHandler, {0}", new Object[]{ex});
			response.put(EDRDeviceIsolationConstant.STATUS, "Exception");
		}
		return response;
	}

	private void filteredComponentsWithScope(DataObject dataObject, EDRDeviceIsolationBean deviceIsolationBean)
			throws DataAccessException {
		// Ids come from the fetched ManagedEDRComponent rows, so a requested id of another
		// customer or one filtered out by the query is dropped without notice.
		Iterator itr = dataObject.getRows("ManagedEDRComponent");
		ArrayList<Long> componentIds = new ArrayList<>();
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			componentIds.add(row.getLong("COMPONENT_ID"));
		}
		deviceIsolationBean.setComponentIds(componentIds);
	}

	/**
	 * Fetches the requested components of this customer, left-joined to any EDRDeviceIsolation and
	 * EDRCommands rows, so existing isolation rows can be updated in place and the command rows
	 * reach addOrUpdateCommand in the same DataObject.
	 */
	public DataObject getDeviceIsolationQuery(Long customerId, EDRDeviceIsolationBean deviceIsolationBean, Long loginId)throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedEDRComponent"));
		selectQuery.addSelectColumn(new Column("ManagedEDRComponent", "COMPONENT_ID"));
		selectQuery.addSelectColumn(new Column("EDRDeviceIsolation", "COMPONENT_ID"));
		selectQuery.addSelectColumn(new Column("EDRCommands", "COMMAND_ID"));
		selectQuery.addSelectColumn(new Column("EDRCommands", "COMMAND_UUID"));
		selectQuery.addJoin(new Join("ManagedEDRComponent", "EDRDeviceIsolation",
				new String[]{"COMPONENT_ID"},
				new String[]{"COMPONENT_ID"},
				Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("ManagedEDRComponent", "EDRCommands",
				new String[]{"COMPONENT_ID"},
				new String[]{"COMPONENT_ID"},
				Join.LEFT_JOIN));

		Criteria componentIdCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"),
			deviceIsolationBean.getComponentIds().toArray(), QueryConstants.IN);
		Criteria customerCriteria = new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"),
			customerId, QueryConstants.EQUAL);

		selectQuery.setCriteria(componentIdCriteria.and(customerCriteria));
		// The query is handed to EDRRBCAUtil with the login id before it runs, so any criteria it
		// adds further limit the rows returned.
		EDRRBCAUtil.getInstance().getEDRRBCAUsingCG(selectQuery, loginId);
		return SyMUtil.getPersistence().get(selectQuery);
	}

	// Maps a command type to the in-progress status it is waiting on.
	private int getIsolationValue(int isIsolation) {
        // 7 is the type getIsolationCommand gives isolation; any other type, such as 8, counts as
        // de-isolation, so 7 gives 1 and 8 gives 4.
        if (isIsolation == 7) {
            return EDRDeviceIsolationConstant.ISOLATION_IN_PROGRESS;
        }
        return EDRDeviceIsolationConstant.DE_ISOLATION_IN_PROGRESS;
    }

	/**
	 * true gives command type 7 and false gives 8; getIsolationValue and getIsolationCommandData
	 * rely on the same two values.
	 */
	private int getIsolationCommand(boolean isIsolation) {
        if (isIsolation) {
            return 7;
        }
        return 8;
    }

	/**
	 * true gives ISOLATION_IN_PROGRESS (1) and false gives DE_ISOLATION_IN_PROGRESS (4).
	 */
	private int getIsolationProgressStatus(Boolean status) {
		if (status) {
			return EDRDeviceIsolationConstant.ISOLATION_IN_PROGRESS;
		}
		return EDRDeviceIsolationConstant.DE_ISOLATION_IN_PROGRESS;
	}

	/**
	 * Builds one command per component left in the bean after scoping, all with the same type
	 * taken from the request.
	 */
	private ArrayList<EDRCommand> addDeviceIsolationCommand(EDRDeviceIsolationBean deviceIsolationMap) {
		List<Long> componentIds = deviceIsolationMap.getComponentIds();
        ArrayList<EDRCommand> commands = new ArrayList<>();
        for (int i = 0; i < componentIds.size(); i++) {
			EDRCommand command = new EDRCommand();
			command.componentId = componentIds.get(i);
			command.commandType = getIsolationCommand(deviceIsolationMap.getIsIsolation());
			command.commandData = getIsolationCommandData(deviceIsolationMap, command.componentId, command.commandType);
			// The UUID comes from the handler registered for this command type and is computed
			// last, after type and data are set on the command it receives.
			command.commandUUID = EDRCommandHandler.getInstance().getEdrCommandHandler(command.commandType).getCommandUUID(command);
			commands.add(command);
		}
		return commands;
	}

	private void addRequestToEventLogs(long customerId, EDRDeviceIsolationBean deviceIsolationMap)
			throws DataAccessException {
		List<Long> componentIds = deviceIsolationMap.getComponentIds();
		// One requested event per component with the computer name as remark argument; the remark
		// key is the quarantine one for isolation and the unblock one otherwise.
		for (int i = 0; i < componentIds.size(); i++) {
			long componentId = componentIds.get(i);
			String remarksArgs = EDREventLogsUtil.getInstance().getComputerName(componentId);
			if (deviceIsolationMap.getIsIsolation()) {
				EDREventLogsUtil.getInstance().addEvent(
					EventLogHandler.getInstance()
						.setEventLogVariables(customerId, componentId, null, 2, 451,
						"dc.edr.component.quarantine.requested.remarks", remarksArgs));
			} else {
				EDREventLogsUtil.getInstance().addEvent(
					EventLogHandler.getInstance()
						.setEventLogVariables(customerId, componentId, null, 2,
								452, "dc.edr.component.unblock.requested.remarks", remarksArgs));
			}
		}
	}


	/**
	 * Allowed IPs go into the data only for an isolation command (type 7) with a non-null list;
	 * the component id is always added.
	 */
	private JSONObject getIsolationCommandData(EDRDeviceIsolationBean deviceIsolationMap, long componentId, int commandType) {
        JSONObject commandData = new JSONObject();
        if (deviceIsolationMap.getAllowedIP() != null && commandType == 7) {
			commandData.put(EDRDeviceIsolationConstant.ALLOWED_IP, ipCalculation(deviceIsolationMap.getAllowedIP())) ;
        }
		commandData.put(EDRDeviceIsolationConstant.COMPONENT_ID, componentId) ;
        return commandData;
    }

	// Encodes each dotted IPv4 address as a single number, first octet in the highest byte.
	private JSONArray ipCalculation(List ips) {
        JSONArray encodedIP = new JSONArray();
        for (int i = 0; i < ips.size(); i++) {
            String[] ip_digits = ips.get(i).toString().split(EDRDeviceIsolationConstant.IP_SPLIT);
            Long ip_in_integer = 0L;
            int ip_coder = 24;
            for (String ip_digit_str : ip_digits) {
                // A part that is not a number throws NumberFormatException, which reaches the
                // catch in bulkDeviceIsolation before the persistence update; an address with
                // fewer parts leaves the low bytes zero, so "10.1" gives 167837696.
                long ip_digit = Long.parseLong(ip_digit_str);
                ip_in_integer = (ip_in_integer) | (ip_digit << ip_coder);
                ip_coder -= 8;
            }
            encodedIP.put(ip_in_integer);
        }
        return encodedIP;
    }

    /**
     * Builds one wake-up bean per component with its associated resource id and the request time,
     * then has the wake-up handler notify all of them with EDR_CHECKIN; the returned map becomes
     * the request's STATUS value.
     */
    private Map contactAgent(EDRDeviceIsolationBean deviceIsolationMap, long customerId, long currentTime)
			throws DataAccessException {
		List<Long> componentIds = deviceIsolationMap.getComponentIds();
		List agentWakeUpBeanList = new ArrayList();
		for (int i = 0; i < componentIds.size(); i++) {
			Long componentId = componentIds.get(i);
			Long resourceID = EDRComponentRegistrationUtil.getInstance().getResourceIdAssociated(componentId);
			EDRAgentWakeUpBean agentWakeUpBean = new EDRAgentWakeUpBean();
			agentWakeUpBean.setComponent_id(componentId);
			agentWakeUpBean.setResource_id(resourceID);
			agentWakeUpBean.setLast_update_time(currentTime);
			agentWakeUpBeanList.add(agentWakeUpBean);
		}
		return EDRAgentWakeUpHandler.getInstance().notifyAgent(agentWakeUpBeanList, EDR_CHECKIN,
			Long.valueOf(customerId));
	}

	/**
	 * Creates an EDRDeviceIsolation row for a component that has none in the fetched DataObject
	 * and updates the existing one otherwise; changes stay in memory until bulkDeviceIsolation
	 * writes the DataObject.
	 */
	private void addOrUpdateEDRDeviceIsolation(DataObject dataObject, EDRDeviceIsolationBean deviceIsolationMap, long currentTime) throws Exception {
		List<Long> componentIds = deviceIsolationMap.getComponentIds();
		for (int i = 0; i < componentIds.size(); i++) {
			Long componentId = componentIds.get(i);
			Criteria componentIdCriteria = new Criteria(new Column("EDRDeviceIsolation", "COMPONENT_ID"),
				componentId, QueryConstants.EQUAL);
			// Looked up in the DataObject rather than the database, which works because the query
			// already left-joined these rows.
			Row deviceIsolationRow = dataObject.getRow("EDRDeviceIsolation", componentIdCriteria);
			if (deviceIsolationRow == null) {
				deviceIsolationRow = new Row("EDRDeviceIsolation");
				deviceIsolationRow.set("COMPONENT_ID", componentId);
				setEDRDeviceIsolationRow(deviceIsolationRow, deviceIsolationMap, currentTime);
				dataObject.addRow(deviceIsolationRow);
			} else {
				setEDRDeviceIsolationRow(deviceIsolationRow, deviceIsolationMap, currentTime);
				setEDRDeviceIsolationRow(deviceIsolationRow, deviceIsolationMap, currentTime);
				dataObject.updateRow(deviceIsolationRow);
			}
		}
	}

	private void setEDRDeviceIsolationRow(Row deviceIsolationRow, EDRDeviceIsolationBean deviceIsolationMap,
			long currentTime) {
        // ALLOWED_IPS is written only for isolation, so a de-isolation leaves the previously
        // stored list in place.
        if (deviceIsolationMap.getIsIsolation()) {
            deviceIsolationRow.set("ALLOWED_IPS", deviceIsolationMap.getAllowedIP());
        }
        deviceIsolationRow.set("REMARKS", deviceIsolationMap.getRemarks());
        // The status set here is always an in-progress value; updateDeviceIsolationStatus replaces
        // it later when the agent reports.
        deviceIsolationRow.set("ISOLATION_STATUS", getIsolationProgressStatus(deviceIsolationMap.getIsIsolation()));
        deviceIsolationRow.set("MODIFIED_TIME", currentTime);
    }

	/**
	 * Records an agent's result for an isolation command: only a row still holding the in-progress
	 * value for this command type is changed, the result event is logged either way, and
	 * exceptions are logged rather than thrown.
	 */
	public void updateDeviceIsolationStatus(EDRCommand command){
        try {
            int currentCommand=getIsolationValue(command.commandType);
            Criteria isIsolationCriteria;
            Criteria componentIdCriteria;
            // A type 8 result only matches a row with status 4, so a row already moved to 1 by a
            // newer isolation request is left untouched.
            isIsolationCriteria = new Criteria(new Column("EDRDeviceIsolation", "ISOLATION_STATUS"), currentCommand, QueryConstants.EQUAL);
            componentIdCriteria = new Criteria(new Column("EDRDeviceIsolation", "COMPONENT_ID"), command.componentId, QueryConstants.EQUAL);

            DataObject deviceIsolationData = SyMUtil.getPersistence().get("EDRDeviceIsolation", componentIdCriteria.and(isIsolationCriteria));
            if (!deviceIsolationData.isEmpty()) {
                Row deviceIsolationRow = deviceIsolationData.getRow("EDRDeviceIsolation");
                if (command.getIsSuccess()) {
                    // ISOLATION equals ISOLATION_IN_PROGRESS (both 1), so a successful type 7
                    // result moves status 1 to 3 and a successful type 8 result moves 4 to 6.
                    if (currentCommand == EDRDeviceIsolationConstant.ISOLATION) {
                        deviceIsolationRow.set("ISOLATION_STATUS", EDRDeviceIsolationConstant.ISOLATION_SUCCESS);
                    } else if (currentCommand == EDRDeviceIsolationConstant.DE_ISOLATION_IN_PROGRESS) {
                        deviceIsolationRow.set("ISOLATION_STATUS", EDRDeviceIsolationConstant.DE_ISOLATION_SUCCESS);
                    }
                } else {
                    // Failures move status 1 to 2 and 4 to 5.
                    if (currentCommand == EDRDeviceIsolationConstant.ISOLATION) {
                        deviceIsolationRow.set("ISOLATION_STATUS", EDRDeviceIsolationConstant.ISOLATION_FAILED);
                    } else if (currentCommand == EDRDeviceIsolationConstant.DE_ISOLATION_IN_PROGRESS) {
                        deviceIsolationRow.set("ISOLATION_STATUS", EDRDeviceIsolationConstant.DE_ISOLATION_FAILED);
                    }
                }
                deviceIsolationData.updateRow(deviceIsolationRow);
                SyMUtil.getPersistence().update(deviceIsolationData);
            }
            // Runs even when no matching row was found.
            addToEventLogs(command);
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception occurred in updateDeviceIsolationStatus for componentId:{0}:{1} command status success, {2}" ,new Object[]{command.componentId,EDRCommandConstant.getCommandTypeStr(command.commandType), ex});
        }
    }

	/**
	 * Picks isolate or unblock by the command's type string rather than its numeric type: only
	 * "DeviceIsolate" counts as isolation, and anything else is logged as unblock.
	 */
	private void addToEventLogs(EDRCommand command) throws DataAccessException {
        String remarksArgs = EDREventLogsUtil.getInstance().getComputerName(command.componentId);
        if (command.getIsSuccess()) {
            if (command.commandTypeStr.equals("DeviceIsolate")) {
				EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance()
               .setEventLogVariables(command.customerId, command.componentId, null, 2, 447,"dc.edr.component.quarantine.success.remarks", remarksArgs));
            } else {
				EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance()
               .setEventLogVariables(command.customerId, command.componentId, null, 2, 448,"dc.edr.component.unblock.success.remarks", remarksArgs));
            }
        } else {
            if (command.commandTypeStr.equals("DeviceIsolate")) {
				EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance()
               .setEventLogVariables(command.customerId, command.componentId, null, 2, 449,"dc.edr.component.quarantine.failure.remarks", remarksArgs));
            } else {
				EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance()
               .setEventLogVariables(command.customerId, command.componentId, null, 2, 450,"dc.edr.component.unblock.failure.remarks", remarksArgs));
            }
        }
    }
}
