/*
 * Holds shared constants for incident handling: integer codes for recovery, deletion, resolution
 * and ticket states, string names for actions and counters, and table or column aliases. The class
 * has no behavior. All values are compile-time constants, so callers compiled against them embed
 * the values directly and must be recompiled if one changes.
 */
package com.me.edr.core.incident;

public class EDRIncidentConstant
{

    public static final int MINIMUM_INCIDENT_COUNT = 1;
    
    public static final String INCIDENT_DELETE_STATUS = "incidentDeleteStatus";
    public static final String INCIDENT_RECOVERY_STATUS = "incidentRecoveryStatus";

    public static final String RECOVERY_PROCEDURE = "recoveryProcedure";

    public static final String INCIDENT_NOTES = "incidentNotes";
    public static final String INCIDENT_SUCCESS = "success";
    public static final String INCIDENT_FAILURE = "failure";
 
    /**
     * Recovery uses 0 for failure and 1 for success, matching FALSE_VAL and TRUE_VAL.
     */
    public static final int INCIDENT_RECOVERY_FAIL = 0;
    public static final int INCIDENT_RECOVERY_SUCCESS = 1;
    
    /**
     * Deletion codes run the other way: 0 means deleted and 1 means not deleted, so they cannot be
     * read as boolean flags in the way TRUE_VAL and FALSE_VAL are.
     */
    public static final int INCIDENT_DELETED = 0;
    public static final int INCIDENT_NOT_DELETED = 1;

    public static final String INCIDENT_SUSPICIOUS = "Suspicious Incident";
    public static final int INCIDENT_SUSPICIOUS_CONSTANT = 1;

    /**
     * Incident status and ticket status both use the values 1 to 3, so a bare int does not show
     * which scale it belongs to. For example, INCIDENT_UNRESOLVED and INCIDENT_TICKET_NOTSET are
     * both 1.
     */
    public static final int INCIDENT_UNRESOLVED = 1;
    public static final int INCIDENT_UNRESOLVED_RECOVERY = 2;
    public static final int INCIDENT_RESOLVED = 3;
    public static final int INCIDENT_TICKET_NOTSET = 1;
    public static final int INCIDENT_TICKET_FALSE_POSITIVE = 2;
    public static final int INCIDENT_TICKET_TRUE_POSITIVE = 3;

    public static final String KILL = "kill";
    public static final String CLEAN_UP = "cleanUp";
    public static final String RESTORE = "restore";
    public static final String QUARANTINE = "quarantine";
    public static final String ACTION = "action";
    public static final String TICKET_STATUS = "ticketStatus";
    public static final String INCIDENT_STATUS = "incidentStatus";

    public static final int INCIDENT_REASON_SUSPICIOUS = 1;

    public static final String DEFAULT_INCIDENT_REMARK = "The Incident not initiate any step";

    public static final String INCIDENT_ALERTS_LIST = "incident_alerts_list";
    public static final String INCIDENT_REASON = "DetectionSource";
    public static final String ALERT_COUNT = "alertCount";
    public static final String INCIDENT_INFECTED_DEVICES_COUNT = "infectedDeviceCount";
    public static final String TOTAL_INCIDENTS_COUNT = "totalIncidentsCount";
    public static final String NEW_INCIDENTS_COUNT = "newIncidentsCount";
    public static final String UNRESOLVED_INCIDENTS_COUNT = "unresolvedIncidentsCount";
    public static final String INCIDENT_INFECTED_COMPONENTS_COUNT = "infectedComponentsCount";

    /**
     * Some names are upper-case column-style strings and others are camel-case table aliases. Each
     * literal must be matched exactly, with the same case, by any code that compares against it.
     */
    public static final String INFECTED_DEVICES_COUNT = "INFECTED_DEVICES_COUNT";
    public static final String CUSTOM_INFECTED_DEVICES_COUNT = "CustomInfectedDevicesTable";
    public static final String INCIDENT_ALERT_COUNT = "INCIDENT_ALERT_COUNT";
    public static final String ALERT_COUNT_TABLE = "AlertCountTable";
    public static final String ALERT_COUNT_COLUMN = "ALERT_COUNT";
    public static final String CUSTOM_COMPONENT_TABLE = "CustomComponentTable";

    public static final int TRUE_VAL = 1;
    public static final int FALSE_VAL = 0;

    public static final String DETECTION_COLLECTOR_CONSENT = "EDRDetectionCollectorConsent";
}
