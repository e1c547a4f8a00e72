/*
 * Defines the numeric status and type codes stored for commands, the names used for them in
 * command JSON, the JSON keys, and conversions between codes and names. getCommandPriority gives
 * each type a commandPriority whose number is stored with the command; lower numbers are sorted
 * first, so they go out sooner.
 */
package com.me.edr.core.command;

public class EDRCommandConstant {
	 /**
	  * COMMAND_STATUS values: a row starts at YET_TO_PROCESS, becomes INPROGRESS when handed to
	  * the agent, and is deleted once the agent reports on it; COMPLETED is not set by the command
	  * handler.
	  */
	 public static final int YET_TO_PROCESS =1;
	 public static final int INPROGRESS =2;
	 public static final int COMPLETED =3;

	 /**
	  * Type codes stored in COMMAND_TYPE and used to choose a handler; each has a matching name
	  * constant below, and the two switch methods convert between them.
	  */
	 public static final int ADVANCED_TELEMETRY =1;
	 public static final int RESTORE_FILES =2;
	 public static final int SUSP_EVENT_STATUS =3;
	 public static final int ADVANCED_DATA =4;
	 public static final int FALSE_POSITIVE =5;
     public static final int REMEDIATE_FILES =6;
	 public static final int DEVICE_ISOLATION =7;
	 public static final int DEVICE_DE_ISOLATION =8;

	 public static final String ADVANCED_TELEMETRY_STR ="AdvancedTelemetry";
	 public static final String RESTORE_FILES_STR ="RestoreFiles";
	 public static final String FALSE_POSITIVE_STR ="FalsePositive";
	 public static final String SUSP_EVENT_STATUS_STR ="SuspEventStatus";
	 /**
	  * The name sent for ADVANCED_DATA is ProcessEvents, so name and constant cannot be derived
	  * from each other.
	  */
	 public static final String ADVANCED_DATA_STR ="ProcessEvents";
     public static final String REMEDIATE_FILES_STR ="RemediateFiles";
	 public static final String DEVICE_ISOLATION_STR ="DeviceIsolate";
	 public static final String DEVICE_DE_ISOLATION_STR ="DeviceDeIsolate";


	 /**
	  * Keys shared with EDRCommand's parsing and serialization; they are package-private, so only
	  * this package reads them.
	  */
	 static final String IDLE                ="Idle";
	 static final String COMMAND_TYPE        = "CommandType";
	 static final String COMMAND_UUID        = "CommandUDID";
	 static final String COMMAND             = "Command";

	 public static final String FILE_RESTORE_STATUS ="FileRestoreStatus";
	 public static final String REMEDIATE_STATUS ="RemediateStatus";
	 public static final String SUSP_EVENT_UUID ="SuspEventUUID";

         /**
          * Get commandType
          */
         static int getCommandType(String cmdName){
             // Unmatched names leave 0, which no type constant uses; because this is a string
             // switch, a null name throws NullPointerException instead of returning 0.
             int intCommandType = 0;
             switch(cmdName){
                 case ADVANCED_TELEMETRY_STR : intCommandType = EDRCommandConstant.ADVANCED_TELEMETRY; break;
                 case RESTORE_FILES_STR : intCommandType = EDRCommandConstant.RESTORE_FILES; break;
                 case SUSP_EVENT_STATUS_STR : intCommandType = EDRCommandConstant.SUSP_EVENT_STATUS; break;
                 case ADVANCED_DATA_STR : intCommandType = EDRCommandConstant.ADVANCED_DATA; break;
                 case FALSE_POSITIVE_STR : intCommandType = EDRCommandConstant.FALSE_POSITIVE; break;
                 case REMEDIATE_FILES_STR : intCommandType = EDRCommandConstant.REMEDIATE_FILES; break;
                 case DEVICE_ISOLATION_STR : intCommandType = EDRCommandConstant.DEVICE_ISOLATION; break;
                 case DEVICE_DE_ISOLATION_STR : intCommandType = EDRCommandConstant.DEVICE_DE_ISOLATION; break;
             };
           return intCommandType;
         }

         public static String getCommandTypeStr(int cmdName){
             // Inverse of getCommandType. Example: 6 gives RemediateFiles; any code outside 1 to
             // 8, including 0, gives null.
             String strCommandType = null;
             switch(cmdName){
                 case EDRCommandConstant.ADVANCED_TELEMETRY                 : strCommandType = ADVANCED_TELEMETRY_STR; break;
                 case EDRCommandConstant.RESTORE_FILES                      : strCommandType = RESTORE_FILES_STR; break;
                 case EDRCommandConstant.SUSP_EVENT_STATUS                 : strCommandType = SUSP_EVENT_STATUS_STR; break;
                 case EDRCommandConstant.ADVANCED_DATA                      : strCommandType = ADVANCED_DATA_STR; break;
                 case EDRCommandConstant.FALSE_POSITIVE                     : strCommandType = FALSE_POSITIVE_STR; break;
                 case EDRCommandConstant.REMEDIATE_FILES                    : strCommandType = REMEDIATE_FILES_STR; break;
                 case EDRCommandConstant.DEVICE_ISOLATION                   : strCommandType = DEVICE_ISOLATION_STR; break;
                 case EDRCommandConstant.DEVICE_DE_ISOLATION                : strCommandType = DEVICE_DE_ISOLATION_STR; break;
             }
             return strCommandType;
         }
         
         /**
          * Get priority based on command type
          */
         static commandPriority getCommandPriority(int cmdNam){
              // Example: DEVICE_ISOLATION (7) maps to HIGH, stored as 1; ADVANCED_DATA (4) falls
              // to the default LOW, stored as 3. Only LOW, MEDIUM and HIGH are returned here,
              // never NONE.
              commandPriority commandPriority = null;
              switch(cmdNam){
                  case EDRCommandConstant.REMEDIATE_FILES : commandPriority = EDRCommandConstant.commandPriority.MEDIUM; break;
                  case EDRCommandConstant.DEVICE_DE_ISOLATION : commandPriority = EDRCommandConstant.commandPriority.HIGH; break;
                  case EDRCommandConstant.DEVICE_ISOLATION    : commandPriority = EDRCommandConstant.commandPriority.HIGH; break;
                  default       : commandPriority = EDRCommandConstant.commandPriority.LOW; break;
              }
              return commandPriority;
         }

         /**
          * The int passed to each constant is what gets written to EDRCommandsPriority.PRIORITY;
          * the queue sorts it ascending, so HIGH (1) is sent before MEDIUM (2) and LOW (3).
          */
         enum commandPriority {
                LOW (3),MEDIUM(2),HIGH(1),NONE(0);

		private final int priority;

		commandPriority(int priority){
			this.priority = priority;
		}

		public int getPriority(){
			return priority;
		}
	}
}
