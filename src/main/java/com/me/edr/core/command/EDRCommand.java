/*
 * Carries one command between server and agent: one constructor parses an agent's status report,
 * and getCommandJSON serializes the type name, UUID and payload for delivery.
 */
package com.me.edr.core.command;

import org.json.JSONObject;

public class EDRCommand {
	Long commandId;
	public Long componentId;
	public int commandType;
	public JSONObject commandData;
	public String commandUUID;
	public String commandTypeStr;
	public Long customerId;
	Boolean isIdel= false;
	Boolean isSuccess = false;

        public EDRCommand() {
            
        }
        public boolean getIsSuccess(){
            return isSuccess;
        }

	/**
	 * Status Idle sets isIdel and skips reading type and UUID, leaving them null or zero; success
	 * sets isSuccess; any other status leaves both flags false but still reads type and UUID.
	 */
	@SuppressWarnings("unchecked")
	 EDRCommand(JSONObject commandJSON,Long customerId) {

         this.customerId = customerId;
      componentId = (Long) commandJSON.getLong("ComponentId");
       String status = commandJSON.getString("Status");
        if(status.equalsIgnoreCase("Idle")){
            isIdel = true;
        }else if(status.equalsIgnoreCase("success")){
            isSuccess = true;
        }
        if(!isIdel) {
            commandTypeStr = commandJSON.getString(EDRCommandConstant.COMMAND_TYPE);
           // A name with no matching constant gives type 0, for which no handler exists.
           commandType = EDRCommandConstant.getCommandType(commandTypeStr);
           commandUUID = commandJSON.getString(EDRCommandConstant.COMMAND_UUID);
        }
	}


	@SuppressWarnings("unchecked")
	public JSONObject getCommandJSON() {
		JSONObject commandJSON = new JSONObject();
		commandJSON.put(EDRCommandConstant.COMMAND_TYPE, commandTypeStr);
		commandJSON.put(EDRCommandConstant.COMMAND_UUID, commandUUID);
		commandJSON.put(EDRCommandConstant.COMMAND, commandData);

		return commandJSON;
	}
}
