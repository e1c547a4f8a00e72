/*
 * Shared string keys and values for the agent message JSON: field names read by EDRMessage and
 * written into replies, the two Status values, the MessageType values that EDRMessageHandler
 * switches on, and prefixes for failure remarks.
 */
package com.me.edr.core.message;

public class EDRMessageConstants {

    public static final String MESSAGE_TYPE = "MessageType";
    public static final String MESSAGE = "Message";
    /**
     * Package-private, like ERROR_MSG below, so only classes in this package can use it.
     */
    static final String UDID = "UDID";
    public static final String COMPONENT_ID = "ComponentId";
    public static final String ALERT_VERSION = "AlertVersion";
    public static final String STATUS = "Status";
    public static final String MESSAGE_RESPONSE = "MessageResponse";
    public static final String ERROR_CODE = "ErrorCode";
    public static final String REMARKS = "Remark";
    static final String ERROR_MSG = "ErrorMessage";

    /**
     * EDRMessage compares incoming Status to these ignoring case, but replies carry them exactly
     * as written here.
     */
    public static final String SUCCESS_STATUS = "success";
    public static final String FAILED_STATUS = "failed";

    //MessageType - Values
    public static final String COMPONENT_ACTIVATION = "ComponentActivation";
    public static final String COMPONENT_UPDATE = "ComponentUpdate";
    public static final String COMPONENT_DEACTIVATE = "ComponentDeactivate";
    public static final String COMPONENT_UNINSTALLED = "ComponentUninstalled";
    public static final String COMPONENT_RESOURCE_CHANGE = "ComponentResourceIdChanged";
    public static final String COMPONENT_HEALTH = "HealthUpdate";
    public static final String COMPONENT_STALLED = "ComponentStalled";
    public static final String COMPONENT_INFO_LOGGGER = "ComponentInfoLogger";
    public static final String SUSPICIOUS_EVENT_ALERT = "SuspiciousEventAlert";
    public static final String SUSPICIOUS_RECOVERY_REPORT = "FileRecovery";
    /**
     * IOCSweepResult, IncidentTickets and EventData have no case in EDRMessageHandler's switch, so
     * a message carrying one of them gets the unsupported-type failure reply there.
     */
    public static final String IOC_SWEEP_RESULT = "IOCSweepResult";
    public static final String HEALTH_TRACKING = "HealthTracking";
    public static final String INCIDENT_TICKETS = "IncidentTickets";
    public static final String REFRESH_MAINTENANCE_TOKEN = "RefreshMaintenanceToken";
    public static final String EVENT_DATA = "EventData";

    /**
     * First segment of the "@@@"-joined failure remarks built for activation, update and
     * deactivation failures, for example "activation@@@<computer name>@@@<localized error text>".
     */
    public static final String ACTIVATION = "activation";
    public static final String UPDATION = "updation";
    public static final String DEACTIVATION = "deactivation";

    public static final Integer FALSE_POSITIVE = 0;
    public static final Integer TRUE_POSITIVE = 1;
    public static final Integer NEW = 2;

}
