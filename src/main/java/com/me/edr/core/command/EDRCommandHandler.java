/*
 * Queues commands for EDR agent components in the EDRCommands table and hands them out one at a
 * time when the agent checks in. Single commands go through addCommand, which looks up the UUID
 * first so a repeated UUID resets the existing row; bulk commands are always inserted as new rows
 * in batches. Each new command gets an EDRCommandsPriority row, and the agent is then woken to
 * check in. On check-in, processCommand finishes the reported command and returns the next pending
 * one, chosen by priority and then age, marking it in progress.
 */
package com.me.edr.core.command;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.EDRCommandBean;
import com.me.edr.core.agentwakeup.handler.EDRAgentWakeUpHandler;
import com.me.edr.core.agentwakeup.model.EDRAgentWakeUpBean;
import com.me.edr.core.detection.beanHandler.EDRBeanSetting;
import com.me.edr.core.detection.beanHandler.EDRSupEventDetailsHandler;
import com.me.edr.core.detection.command.AdvancedDataRequestHandler;
import com.me.edr.core.detection.command.AdvancedTelemetry;
import com.me.edr.core.detection.command.DeviceDeIsolationHandler;
import com.me.edr.core.detection.command.DeviceIsolationHandler;
import com.me.edr.core.detection.command.FalsePositiveCommandHandler;
import com.me.edr.core.detection.command.RemediateFileCommandHandler;
import com.me.edr.core.detection.command.RestoreFileCommandHandler;
import com.me.edr.core.detection.command.SuspEventCommandHandler;
import com.me.edr.core.registration.handler.EDRComponentRegistrationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRCommandHandler {

	private static EDRCommandHandler handler = null;
	/**
	 * Notification type given to the wake-up handler so the agent checks in and pulls its next
	 * command.
	 */
	private static final String EDR_CHECKIN = "EDR_CHECKIN";

	private static Logger checkInLogger = Logger.getLogger("EDRCommonLogger");


	public static EDRCommandHandler getInstance() {
		if ( handler == null) {
			handler = new EDRCommandHandler();
		}
		return handler;
	}

	/**
	 * addCommand and addBulkCommand return PROCESS_SUCCESS, or FAILED_CONTACT_SUPPORT when any
	 * exception is caught.
	 */
	public static final int COMMAND_PROCESS_SUCCESS =1;
	public static final int COMMAND_FAILED_NS =2;
	public static final int COMMAND_FAILED_CONTACT_SUPPORT =3;
	public static final int COMMAND_FAILED_C_WAKEUP =4;


     /**
      * Builds a command of the requested type for the component that raised the suspicious event,
      * with the whole event row as payload. The UUID comes from the type's handler, so the type
      * code must be one getEdrCommandHandler knows.
      */
     public int addCommandUsingSuspId(EDRCommandBean commandBean,Long eventId, Long customerID){

         JSONObject suspiciousEvent =EDRBeanSetting.getInstance().getSuspiciousEventRow(eventId,customerID);

         EDRCommand command = new EDRCommand();
         command.componentId = (Long) suspiciousEvent.get("componentId");
         command.commandType = commandBean.getCommand_type();
         command.commandData = suspiciousEvent;
         command.customerId = customerID;
         command.commandUUID = EDRCommandHandler.getInstance().getEdrCommandHandler(command.commandType).getCommandUUID(command);

         // Mark the event's advanced data as in progress
         if(command.commandType == EDRCommandConstant.ADVANCED_DATA){
             EDRSupEventDetailsHandler.getInstance().updateDataAvailabilityToInProgress(eventId);
         }
                
			 // Returns addCommand's status code; the data-availability update above has already
			 // run by the time the insert is attempted.
			 Integer status = EDRCommandHandler.getInstance().addCommand(command);

       return status;
     }

	@SuppressWarnings("unchecked")
	public void addAdvancedDataCommand(JSONObject suspiciousEvent, Long customerId) {

         EDRCommand command = new EDRCommand();
         command.componentId = (Long) suspiciousEvent.get("componentId");
         command.commandType = EDRCommandConstant.ADVANCED_DATA;
         command.commandData   = suspiciousEvent;
         command.customerId = customerId;
         command.commandUUID = EDRCommandHandler.getInstance().getEdrCommandHandler(command.commandType).getCommandUUID(command);
			EDRCommandHandler.getInstance().addCommand(command);
	}

	@SuppressWarnings("unchecked")
	public int addCommand(EDRCommand command) {

		Long customerId = command.customerId;
		try {
			
			Long currentTime = SyMUtil.getCurrentTime();
			ArrayList<EDRCommand> commands = new ArrayList<EDRCommand>();
			commands.add(command);
			Criteria commandUUIDscriteria = new  Criteria(new Column("EDRCommands","COMMAND_UUID"),
					command.commandUUID, 0);
			DataObject DO = SyMUtil.getPersistence().get("EDRCommands", commandUUIDscriteria);

			// Added or updated command for specific component.
			DO= addOrUpdateCommand(DO,commands, currentTime);
			// The wake-up below runs only after this save succeeds, so the agent is never told to
			// check in for a command that was not stored.
			SyMUtil.getPersistence().update(DO);
		
            
			// Notify agent to check in
                        Long resourceID = EDRComponentRegistrationUtil.getInstance().getResourceIdAssociated(command.componentId);
			EDRAgentWakeUpBean agentWakeUpBean =new EDRAgentWakeUpBean();
			agentWakeUpBean.setComponent_id(command.componentId);
			agentWakeUpBean.setResource_id(resourceID);
			agentWakeUpBean.setLast_update_time(currentTime);
			EDRAgentWakeUpHandler.getInstance().notifyAgent(agentWakeUpBean, EDR_CHECKIN,customerId);
			
			return COMMAND_PROCESS_SUCCESS;
		}
		catch(Exception e) {
			checkInLogger.log(Level.SEVERE, "Exception while adding command ", e);
		}
		return COMMAND_FAILED_CONTACT_SUPPORT;
	}

	@SuppressWarnings("unchecked")
	public DataObject addOrUpdateCommand(DataObject dataObject, ArrayList<EDRCommand> commands, long currentTime) throws DataAccessException  {

		Row commandRow;
		for (int i = 0; i < commands.size(); i++) {
			EDRCommand command = commands.get(i);
			Criteria commandUUIDcriteria = new Criteria(new Column("EDRCommands","COMMAND_UUID"),
					command.commandUUID, 0,true);
			commandRow = dataObject.getRow("EDRCommands",
					commandUUIDcriteria);

			if (commandRow == null) {
				commandRow = new Row("EDRCommands");
				commandRow.set("COMPONENT_ID", command.componentId);
				commandRow.set("COMMAND_TYPE", command.commandType);
				commandRow.set("COMMAND_UUID", command.commandUUID);
				if(command.commandData !=null) {
					commandRow.set("COMMAND_DATA", command.commandData.toString());
				}

				commandRow.set("COMMAND_STATUS", EDRCommandConstant.YET_TO_PROCESS);
				commandRow.set("ADDED_TIME", currentTime);
				// The priority row copies COMMAND_ID from this row, linking the two for the join
				// in getCommandPriorityWise; here it is added for every new row with no NONE
				// check.
				dataObject.addRow(commandRow);

                // Adding priority for command
			    dataObject.addRow(addEDRCommandPriority(commandRow));
                
			}
			else {
				// Requeues the command: a fresh ADDED_TIME places it behind older pending commands
				// of the same priority, and a null payload keeps the old COMMAND_DATA.
				commandRow.set("COMMAND_STATUS", EDRCommandConstant.YET_TO_PROCESS);
				commandRow.set("ADDED_TIME", currentTime);
				if(command.commandData !=null) {
					commandRow.set("COMMAND_DATA", command.commandData.toString());
				}
				dataObject.updateRow(commandRow);
			}
		}
		return dataObject;
	}
    
    /**
     * Builds the EDRCommandsPriority row keyed by the command's COMMAND_ID. Example:
     * REMEDIATE_FILES (6) maps to MEDIUM, so PRIORITY is stored as 2.
     */
    private Row addEDRCommandPriority(Row commandRow) {
        Row commandPriorityRow = new Row("EDRCommandsPriority");
        int commandType = (int) commandRow.getInt("COMMAND_TYPE");

        commandPriorityRow.set("COMMAND_ID", commandRow.get("COMMAND_ID"));
        commandPriorityRow.set("PRIORITY", EDRCommandConstant.getCommandPriority(commandType).getPriority());
        return commandPriorityRow;
    }

	/**
	 * Number of commands written per persistence add in addBulkCommand.
	 */
	public static final int BULK_CMD_BATCH_SIZE = 50;
        /**
         * Asks each command's type handler for a UUID and returns them in list order; the commands
         * themselves are left unchanged.
         */
        private List getBulkCommandUUIDs(List edrCommands){
			List commandUUIs = new ArrayList<String>();
            for (int commandNum = 0; commandNum < edrCommands.size(); commandNum++) {
				EDRCommand command = (EDRCommand) edrCommands.get(commandNum);
				String commandUUID = EDRCommandHandler.getInstance().getEdrCommandHandler(command.commandType).getCommandUUID(command);
				commandUUIs.add(commandUUID);
			}
			return commandUUIs;
        }
        /**
         * Inserts every command as new rows without a UUID lookup, writing rows and priority rows
         * in batches of BULK_CMD_BATCH_SIZE commands, then sends one wake-up request for all
         * components.
         */
        public int addBulkCommand(List edrCommandsList,Long customerId) {
		List agentNotificationDetailsList = new ArrayList<EDRAgentWakeUpBean>();
		List componentIdsList = new ArrayList<Long>();
		DataObject addDO = null;
                Row commandRow = null;
        	try{
					addDO = new WritableDataObject();
					Long currentTime = SyMUtil.getCurrentTime();
					EDRAgentWakeUpBean agentWakeUpBean = null;
					Iterator<EDRCommand> itr = edrCommandsList.iterator();

					while(itr.hasNext()){
							EDRCommand command = itr.next();
							// Unlike addCommand, these wake-up beans get no resource id; the
							// component list is passed alongside them instead.
							agentWakeUpBean = new EDRAgentWakeUpBean();
							agentWakeUpBean.setComponent_id(command.componentId);
							agentWakeUpBean.setLast_update_time(currentTime);
							componentIdsList.add(command.componentId);
							agentNotificationDetailsList.add(agentWakeUpBean);
							commandRow = getEDRCommandsRow(command,currentTime);
							addDO.addRow(commandRow);

							// Adding priority for command
							if(EDRCommandConstant.getCommandPriority(command.commandType) != EDRCommandConstant.commandPriority.NONE)
                                addDO.addRow(addEDRCommandPriority(commandRow));
                            
							// Flushes after every 50th command and starts a new batch. Example:
							// 120 commands are written at counts 50 and 100, and the remaining 20
							// in the final add below.
							if((componentIdsList.size()%BULK_CMD_BATCH_SIZE) == 0){
                                    SyMUtil.getPersistenceLite().add(addDO);
                                    addDO = new WritableDataObject();
							}
					}
                    // Skipped when the count is an exact multiple of 50, because that batch was
                    // already written; an empty list gives count 0, so nothing is added, but the
                    // notify call still runs with empty lists.
                    if((componentIdsList.size()%BULK_CMD_BATCH_SIZE) != 0){
                            SyMUtil.getPersistenceLite().add(addDO);
                    }
				// Notify Agent to checkIn.
				EDRAgentWakeUpHandler.getInstance().invokeAgentNotificationProcess(componentIdsList, agentNotificationDetailsList,EDR_CHECKIN,customerId);
				return COMMAND_PROCESS_SUCCESS;
        	}
            catch(Exception e) {
        	    checkInLogger.log(Level.SEVERE, "Exception while adding command ", e);
            }
            return COMMAND_FAILED_CONTACT_SUPPORT;
    }

    /**
     * Builds a new row for bulk insert; the UUID is produced here by the type's handler, not taken
     * from command.commandUUID, and it is not written back to the command.
     */
    private Row getEDRCommandsRow(EDRCommand command,Long currentTime) {
        Row commandRow = new Row("EDRCommands");

        commandRow.set("COMPONENT_ID", command.componentId);
        commandRow.set("COMMAND_TYPE", command.commandType);

        String commandUUID = EDRCommandHandler.getInstance().getEdrCommandHandler(command.commandType).getCommandUUID(command);
        commandRow.set("COMMAND_UUID", commandUUID);

        if(command.commandData !=null) {
             commandRow.set("COMMAND_DATA", command.commandData.toString());
        }

        commandRow.set("COMMAND_STATUS", EDRCommandConstant.YET_TO_PROCESS);
        commandRow.set("ADDED_TIME", currentTime);

        return commandRow;
    }

	/**
	 * Deletes the reported UUID's row only while it is INPROGRESS, so a command requeued as
	 * YET_TO_PROCESS under the same UUID survives a late response; errors are only logged.
	 */
	private void removeCommand(EDRCommand command) {

		try {
			DeleteQuery dQUery = new DeleteQueryImpl("EDRCommands");
			Criteria commandUUIDCriteria = new Criteria(new Column("EDRCommands",
					"COMMAND_UUID"), command.commandUUID, 0);
			Criteria commandstatusCriteria = new Criteria(new Column("EDRCommands",
					"COMMAND_STATUS"), new Integer(EDRCommandConstant.INPROGRESS), 0);
			dQUery.setCriteria(commandUUIDCriteria.and(commandstatusCriteria));
			SyMUtil.getPersistence().delete(dQUery);
		}
		catch(Exception e) {
			checkInLogger.log(Level.SEVERE,"Exception while deleting command ",e);
		}
	}

	@SuppressWarnings("unchecked")
	private JSONObject getEDRCommand(Long componentId) {

		JSONObject commandJSON= new JSONObject();
		try {
			DataObject DO = getCommandPriorityWise(componentId);
			if(!DO.isEmpty()) {
				Row command = DO.getFirstRow("EDRCommands");

				EDRCommand edrCommand = new EDRCommand();
				edrCommand.commandId   = (Long) command.get("COMMAND_ID");
				edrCommand.commandType = (int) command.get("COMMAND_TYPE");
				edrCommand.commandTypeStr = EDRCommandConstant.getCommandTypeStr((int) command.get("COMMAND_TYPE"));
				edrCommand.commandUUID = (String) command.get("COMMAND_UUID");
				// COMMAND_DATA must hold JSON object text; if parsing throws, the empty reply is
				// returned and the row stays YET_TO_PROCESS.
				edrCommand.commandData= new JSONObject((String) command.get("COMMAND_DATA"));
				edrCommand.componentId = componentId;
				commandJSON = generateCommand(edrCommand);
				// The status changes only after generateCommand succeeds, so a handler failure
				// leaves the command pending for the next check-in.
				command.set("COMMAND_STATUS", EDRCommandConstant.INPROGRESS);
				DO.updateRow(command);
				SyMUtil.getPersistence().update(DO);
			}
		}
		catch(Exception e) {
			checkInLogger.log(Level.SEVERE,"Exception while command",e);
		}
		return commandJSON;
	}

	/**
	 * Selects this component's YET_TO_PROCESS commands joined to their priority rows, sorted by
	 * PRIORITY and then ADDED_TIME, both ascending, and limited by the range to the first row.
	 * Example: a LOW command queued earlier and a HIGH one queued later give the HIGH one,
	 * priority 1.
	 */
	private DataObject getCommandPriorityWise(long componentId) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(new Table("EDRCommands"));
		selectQuery.addSelectColumn(new Column("EDRCommands", "COMMAND_ID"));
		selectQuery.addSelectColumn(new Column("EDRCommands", "COMMAND_TYPE"));
		selectQuery.addSelectColumn(new Column("EDRCommands", "COMMAND_UUID"));
		selectQuery.addSelectColumn(new Column("EDRCommands", "COMMAND_DATA"));
        selectQuery.addSelectColumn(new Column("EDRCommandsPriority", "PRIORITY"));

		Criteria cComponentId = new Criteria(new Column("EDRCommands", "COMPONENT_ID"),
				new Long(componentId), 0);
		Criteria cstatus = new Criteria(new Column("EDRCommands", "COMMAND_STATUS"),
				new Integer(EDRCommandConstant.YET_TO_PROCESS), 0);
		selectQuery.setCriteria(cComponentId.and(cstatus)); 
        selectQuery.addJoin(new Join("EDRCommands", "EDRCommandsPriority", new String[]{"COMMAND_ID"}, new String[]{"COMMAND_ID"}, 1));
        
        List<SortColumn> sortColList = new ArrayList<>();
        sortColList.add(new SortColumn("EDRCommandsPriority", "PRIORITY",true));
        sortColList.add(new SortColumn("EDRCommands", "ADDED_TIME",true));
        selectQuery.addSortColumns(sortColList);
        
        Range range = new Range(0, 1);
        selectQuery.setRange(range);
        
		return SyMUtil.getPersistence().get(selectQuery);
	}
	@SuppressWarnings("unchecked")
    private JSONObject generateCommand(EDRCommand edrCommand) {
        // The type's handler fills in the outgoing command, and getCommandJSON then packs its type
        // name, UUID and data.
        EDRCommandInterface commandHandler =  EDRCommandHandler.getInstance().getEdrCommandHandler(edrCommand.commandType);
        return commandHandler.generateCommand(edrCommand).getCommandJSON();
    }
	
	/**
	 * Handles one agent check-in. A non-idle status is taken as the result of the command with the
	 * reported UUID, which is finished first; then the component's next pending command is
	 * returned, or an empty JSONObject if none.
	 */
	public JSONObject processCommand(JSONObject commandJSON,Long customerId) {
		JSONObject jsonObject;
                
		EDRCommand command = new EDRCommand(commandJSON,customerId);
		if(!command.isIdel) {
			processCommandResponse(command);
		}
		jsonObject =  getEDRCommand(command.componentId);
		return jsonObject;
	}

	/**
	 * The handler is looked up before the row is deleted and called after; since the row is
	 * already gone, an exception from the handler does not cause the command to be sent again.
	 */
	private void processCommandResponse(EDRCommand command) {
		EDRCommandInterface commandHandler = EDRCommandHandler.getInstance().getEdrCommandHandler(command.commandType);
		removeCommand(command);
	    commandHandler.processCommandResponse(command);
	}

	/**
	 * Each call creates a new handler instance; codes outside 1 to 8, such as the 0 from an
	 * unknown name, return null.
	 */
	public EDRCommandInterface getEdrCommandHandler(int commandType) {

		EDRCommandInterface commandHandler = null;
		switch(commandType) {
		case EDRCommandConstant.ADVANCED_TELEMETRY :
			commandHandler = new AdvancedTelemetry(); break;
		case EDRCommandConstant.RESTORE_FILES :
			commandHandler = new RestoreFileCommandHandler(); break;
		case EDRCommandConstant.SUSP_EVENT_STATUS :
			commandHandler = new SuspEventCommandHandler(); break;
		case EDRCommandConstant.ADVANCED_DATA :
			commandHandler = new AdvancedDataRequestHandler(); break;
		case EDRCommandConstant.FALSE_POSITIVE :
			commandHandler = new FalsePositiveCommandHandler(); break;
			case EDRCommandConstant.REMEDIATE_FILES :
				commandHandler=new RemediateFileCommandHandler(); break;
		case EDRCommandConstant.DEVICE_ISOLATION :
			commandHandler = new DeviceIsolationHandler(); break;
		case EDRCommandConstant.DEVICE_DE_ISOLATION :
			commandHandler = new DeviceDeIsolationHandler(); break;
		}
		return commandHandler;
	}
}
