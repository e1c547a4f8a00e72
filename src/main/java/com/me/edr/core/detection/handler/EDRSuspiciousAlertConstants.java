/*
 * Holds shared constants for suspicious-event alert handling: JSON key strings, integer codes for
 * event types, restore states and detection sources, and day-span limits. Every member is a public
 * static final field, so the class only supplies values and holds no state or logic.
 */
package com.me.edr.core.detection.handler;

/**
 * The <code>EDRSuspiciousAlertConstants</code> EDRSuspicious Alert Constants.
 */
public class EDRSuspiciousAlertConstants
{
    /**
     * Ends in a hyphen, so the value serves as a prefix to which more text is joined rather than
     * as a complete archive name.
     */
    public static final String INCIDENTS_ARCHIVE_NAME = "edr-incidents-archive-";
    public static final String LOGS = "logs";
    /**
     * Cleanup scope codes are 1 for all incidents and 2 for partial cleanup; the process-info
     * status codes below reuse 1 and 2 with a different meaning, so values from the two sets must
     * not be compared with each other.
     */
    public static final int ALL_INCIDENT_CLEANUP=1;
    public static final int PARTIAL_INCIDENT_CLEANUP=2;
    public static final int PROCESS_INFO_STATUS_SUCCESS = 1;
    public static final int PROCESS_INFO_STATUS_FAILED = 2;
    /**
     * Event type codes are 0, 2 and 5, which are not consecutive, so a type check should compare
     * against these constants rather than assume a contiguous range.
     */
    public static final int PROCESS_EVENT = 0;
    public static final int REGISTRY_EVENT = 2;
    public static final int FILE_EVENT = 5;

    /**
     * org.json key lookups are case-sensitive, so the mixed casing in these keys, such as
     * componentId beside ProcessUUID or suspEventID beside SuspEventUUID, has to match the
     * incoming data exactly.
     */
    public static final String EVENT_ID = "EventId";
    public static final String ACTIVE_ALERTS = "ActiveAlerts";
    public static final String PROCESS_IMAGE_DETAILS = "ProcessImageDetails";
    public static final String EVENTS = "Events";
    public static final String PROCESS = "Process";
    public static final String FILE_TO_STRING = "FileIdToString";
    public static final String PROCESS_UUID_TO_STRING = "ProcessUUIDtoString";
    public static final String EVENT_TYPE = "EventType";
    public static final String EVENT_TIME = "EventTime";
    public static final String EVENT_DATA = "EventData";
    public static final String IS_CREATE = "IsCreate";
    public static final String PROCESS_UUID = "ProcessUUID";
    public static final String FILE_PATH = "FilePath";
    public static final String NEW_FILE_PATH = "NewFilePath";
    public static final String OPERATION = "Operation";
    public static final String PRIORITY = "Priority";
    public static final String COMPONENT_ID = "componentId";
    public static final String SUB_ACTION = "subAction";
    public static final String SUSP_EVENT_ID = "suspEventID";
    public static final String SUSP_EVENT_UUID = "SuspEventUUID";
    public static final String DETECTED_TIME = "DetectedTime";
    public static final String ALERT_DATA = "AlertData";
    public static final String SEVERITY = "Severity";
    public static final String REPORTING_TIME = "ReportingTime";
    public static final String STATUS = "Status";
    public static final String ACTION_TAKEN = "ActionTaken";
    public static final String SUSP_REASON = "SuspReason";
    public static final String LAST_RESTORE_POINT = "LastRestorePoint";
    public static final String AGENT_RECORDED_TIME = "RecordedTime";
    /**
     * Declared as a boxed Integer rather than an int, so it is not a compile-time constant and
     * cannot be a switch case label; its value of -1 lies outside the alert-table restore codes 0
     * to 5 below.
     */
    public static final Integer DEFAULT_ADVANCED_ALERTS_RESTORE_STATUS = -1;


    public static final String FAILURE_REPORT = "FailureReport";
    public static final String SUCCESS_REPORT = "SuccessReport";

    /* Restore Related Constants for alert table */
    public static final int RESTORE_NOT_INITIATED = 0; //no restore action has been initiated
    /**
     * The table codes run from 0 to 5, while the agent codes further down use 0 to 2 in a
     * different order: failure is 2 here but 0 on the agent side, and success is 4 here but 1
     * there, so an agent value has to be translated before it is stored as a table value.
     */
    public static final int RESTORE_IN_PROGRESS = 1; //agent restore action has been initiated
    public static final int RESTORE_FAILURE = 2; //agent restore action failed
    public static final int RESTORE_PARTIAL_SUCCESS = 3; //agent restore action has been partially restored
    public static final int RESTORE_SUCCESS = 4; //agent restore action success
    public static final int RESTORE_INAPPLICABLE = 5; //agent restore action not applicable

    /**
     * Restore States Of Agent
     */
    public static final int RESTORE_FAILURE_AGENT = 0;
    /**
     * On the agent scale, partial success is 2, which on the table scale means failure.
     */
    public static final int RESTORE_SUCCESS_AGENT = 1;
    public static final int RESTORE_PARTIAL_SUCCESS_AGENT = 2;


    public final static int SUP_EVENT_DETECTION = 1;
    public final static int IOC_EVENT_DETECTION = 2;
    /**
     * The default span of 60 days lies inside the allowed range of DAYS_SPAN_MIN 30 to
     * DAYS_SPAN_MAX 300 declared below.
     */
    public static final int DEFAULT_DAYS_SPAN = 60;
    public static final String DEFAULT_EMAIL_ADDRESS = "";
    public static final boolean DEFAULT_ADMIN_MAIL_STATUS = false;
    public static final boolean DEFAULT_USER_MAIL_STATUS = false;

    public static final int ACTIVE_THREAT = 1;

    public static final int UNRESOLVED_THREAT = 2;

    public static final int BLOCKED_THREAT = 3;

    /**
     * Shares the value 1 with ACTIVE_THREAT and EVENT_STATUS_NEW; these are separate code sets, so
     * the number alone does not say which kind of status it is.
     */
    public static final int ATTACK_STATUS_IN_PROGRESS = 1;


    /**
     * The event status codes skip 3: new is 1, in progress is 2 and true positive is 4.
     */
    public static final int EVENT_STATUS_NEW = 1;
    public static final int EVENT_STATUS_INPROGRESS = 2;
    public static final int EVENT_STATUS_TRUE_POSITIVE = 4;
    public static final int DAYS_SPAN_MIN = 30;
    public static final int DAYS_SPAN_MAX = 300;
    public static final String RESPONSE_STATUS = "status";
    public static final String RESPONSE_CODE = "code";
    public static final String RESPONSE_MESSAGE = "message";
    public static final String RESPONSE_SUCCESS = "success";
    public static final String RESPONSE_ERROR = "error";

    /**
     * Suspicious Event Story View Related Constants
     */
    public static final String BASIC_LEVEL_STR = "BasicLevel";
    public static final String INPROGRESS_LEVEL_STR = "InProgressLevel";
    public static final String STORY_VIEW_LEVEL_STR = "StoryViewLevel";
    /**
     * The numeric levels 1 to 3 follow the same order as the three level name strings above.
     */
    public static final int BASIC_LEVEL = 1;
    public static final int INPROGRESS_LEVEL = 2;
    public static final int STORY_VIEW_LEVEL = 3;
    public static final String DATA_LEVEL = "DataLevel";
    public static final String PROCESS_BEHAVIOUR_DATA = "ProcessBehaviourData";
    public static final String BEHAVIOUR_LIST = "BehaviourList";
    public static final String BEHAVIOUR_ID = "BehaviourId";
    public static final String TELEMENTRY_EVENT_ID = "TelemetryEventId";

    /**
     * Detection Source
     */
    public static final String DETECTION_SOURCE = "DetectionSource";
    /**
     * The detection source codes 1 to 4 follow the same order as the four alert data keys declared
     * after them.
     */
    public static final int RANSOMWARE_ALERT = 1;
    public static final int BEHAVIOUR_ALERT = 2;
    public static final int ML_ALERT = 3;
    public static final int THIRD_PARTY_AV_ALERT = 4;


    /**
     * Ransomware Alerts
     */
    public static final String RANSOMWARE_ALERT_DATA = "RansomwareAlertData";
    public static final String BEHAVIOUR_ALERT_DATA = "BehaviourAlertData";
    public static final String ML_ALERT_DATA = "MLAlertData";
    public static final String THIRD_PARTY_AV_ALERT_DATA = "ThirdPartyAVAlertData";
    public static final String SUSP_MODE = "SuspMode";
    public static final String TOTAL_ENCRYPTED_FILES = "TotalEncryptedFiles";


    /**
     * Machine Learning Alerts
     */
    public static final String MODEL_VERSION = "ModelVersion";
    public static final String CONFIDENCE = "Confidence";


    /**
     * EDR Rule Alerts
     */
    public static final String ALERT_RULE_ID = "AlertRuleId";
    public static final String RULE_VERSION = "RuleVersion";

    /**
     * Third Party AV Alerts
     */
    public static final String THIRD_PARTY_AV = "ThirdPartyAV";
    public static final String DEFENDER_ALERT_DATA = "DefenderAlertData";
    public static final String AV_DETECTION_TIME = "AVDetectionTime";
    public static final String THREAT_NAME = "ThreatName";
    public static final String PRIOR_ACTION_TAKEN = "PriorActionTaken";
    /**
     * Has the same value as FILE_PATH, so both constants name the same JSON key even though they
     * are declared separately.
     */
    public static final String DEFENDER_ALERT_FILE_PATH = "FilePath";


    public static final String DETECTION_ID = "DetectionId";
    public static final String DETECTION_TYPE = "DetectionType";
    public static final String DETECTION_USER = "DetectionUser";
    public static final String THREAT_CATEGORY = "ThreatCategory";
    public static final String THREAT_SOURCE = "ThreatSource";
    public static final String ORIGIN = "Origin";
    public static final String REMEDIATION_USER = "RemediationUser";

}
