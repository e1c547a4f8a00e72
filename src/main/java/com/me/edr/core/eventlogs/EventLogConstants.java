/*
 * Holds the numeric event types, event ids, remark strings and labels used in EDR event logging.
 * EDREventLogsUtil handles event type 1 separately and falls back to DEFAULT_USER_ID when no user
 * id is given.
 */
package com.me.edr.core.eventlogs;

public class EventLogConstants {

    /**
     * Event types; when no user id is given, addEvent logs type 1 with no user name and every
     * other type under the name of DEFAULT_USER_ID.
     */
    public static final int INCIDENTS_EVENT_TYPE = 1;
    public static final int DEVICES_EVENT_TYPE = 2;
    public static final int EXCLUSIONS_EVENT_TYPE = 3;
    public static final int DETECTION_POLICY_EVENT_TYPE = 4;
    public static final int CLEAN_UP_POLICY_EVENT_TYPE = 5;
    public static final int EDR_ADDON_EVENT_TYPE = 6;
    public static final int FILE_RESTORE_ACTION_EVENT_TYPE = 7;
    /**
     * A boxed Integer, unlike the int constants around it, so compare it to other Integer objects
     * with equals rather than ==.
     */
    public static final Integer INCIDENT_TICKET_FALSE_POSITIVE = 2;

    /**
     * Text labels for the two ticket outcomes, compared as exact, case-sensitive strings.
     */
    public static final String INCIDENT_TICKET_FALSE_POSITIVE_STR = "FalsePositive";
    public static final String INCIDENT_TICKET_TRUE_POSITIVE_STR = "TruePositive";

    public static final String AUDIT_ONLY = "audit only";
    public static final String KILL_PROCESS = "kill process";
    public static final String PREVENT_MODE = "prevent mode";

    public static final int NEW_INCIDENT_ALERT_CODE = 481;     // event_id for Alert generated
    public static final int TICKET_STATUS_MODIFIED_CODE = 482;     // event_id for Incident modified
    public static final int INCIDENTS_CLEANUP_CODE = 483;      // event_id for cleaned up incidents
    public static final int FILE_RESTORE_ACTION_CODE = 484;     // event_id for Quarantined file restore action

    /**
     * Event ids for exclusions and policy changes (471 to 476) and for component actions (441 to
     * 452); one of these goes into EventLogBin.eventId and on to DCEventLogUtil.
     */
    public static final int NEW_EXCLUSION_ADDED_CODE = 471;
    public static final int EXCLUSION_DELETED_CODE = 472;

    public static final int DETECTION_TYPE_MODIFIED_CODE = 473;
    public static final int CLEANUP_POLICY_MODIFIED_CODE = 474;
    public static final int EDR_ADDON_MODIFIED_CODE = 475;
    public static final int DETECTION_STATUS_MODIFIED_CODE = 476;

    public static final int COMPONENT_ACTIVATED_CODE = 441;
    public static final int COMPONENT_DEACTIVATION_CODE = 442;
    public static final int COMPONENT_UPDATED_CODE = 443;
    public static final int COMPONENT_UNINSTALLED_CODE = 445;

    public static final int COMPONENT_REGISTRATION_FAILURE_CODE = 446;
    public static final int COMPONENT_QUARANTINE_CODE = 447;
    public static final int COMPONENT_UNBLOCK_CODE = 448;
    public static final int COMPONENT_QUARANTINE_FAILURE_CODE = 449;
    public static final int COMPONENT_UNBLOCK_FAILURE_CODE = 450;

    public static final int COMPONENT_QUARANTINE_REQUESTED_CODE = 451;
    public static final int COMPONENT_UNBLOCK_REQUESTED_CODE = 452;

    /**
     * More event types, continuing the numbering after 7.
     */
    public static final int ARW_LICENSE_EVENT_TYPE = 8;
    public static final int NEXT_GEN_ANTIVIRUS_EVENT_TYPE = 9;
    public static final int SELECTIVE_ENABLE_EVENT_TYPE = 10;


    /**
     * Event ids for ARW licensing, NGAV and selective enable, each paired by name with a *_REMARKS
     * string below, e.g. NGAV_ENABLED_CODE with NGAV_ENABLED_REMARKS.
     */
    public static final int LICENSE_WITH_ARW_CODE = 80100;
    public static final int LICENSE_WITH_LIMITED_ARW_CODE = 80101;
    public static final int LICENSE_WITHOUT_ARW_CODE = 80102;
    public static final int NGAV_ENABLED_CODE = 80103;
    public static final int NGAV_DISABLED_CODE = 80104;
    public static final int MALWARE_PROTECTION_ALL_ENABLE_CODE = 80105;
    public static final int MALWARE_PROTECTION_LIMITED_ENABLE_CODE = 80106;
    public static final int DISABLE_ARW_GRACE_REMARKS_CODE = 80107;



    public static final String LICENSE_WITH_ARW_REMARKS = "dc.edr.arw.license.success.remarks";
    public static final String LICENSE_WITH_LIMITED_ARW_REMARKS = "dc.edr.arw.limited.license.success.remarks";
    public static final String LICENSE_WITHOUT_ARW_REMARKS = "dc.edr.arw.no.license.remarks";
    public static final String NGAV_ENABLED_REMARKS = "dc.edr.ngav.enabled.remarks";
    public static final String NGAV_DISABLED_REMARKS = "dc.edr.ngav.disabled.remarks";
    public static final String MALWARE_PROTECTION_ALL_REMARKS = "dc.edr.selectiveEnable.all.remarks";
    public static final String MALWARE_PROTECTION_LIMITED_ENABLE_REMARKS = "dc.edr.selectiveEnable.limited.remarks";
    public static final String DISABLE_ARW_GRACE_REMARKS = "dc.edr.arw.grace.expiry.remarks";

    /**
     * Used by addEvent to choose the logged name when no user id is given and the event type is
     * not 1.
     */
    public static final Long DEFAULT_USER_ID = 2L;

    /**
     * Remark strings for file restore results, one per outcome, from not started through full
     * success.
     */
    public static final String RESTORE_NOT_INITIATED_REMARKS = "dc.edr.file.restore_not_initiated.remarks";
    public static final String RESTORE_FAILURE_REMARKS = "dc.edr.file.restore_failure.remarks";
    public static final String RESTORE_PARTIAL_SUCCESS_REMARKS = "dc.edr.file.restore_partial_success.remarks";
    public static final String RESTORE_SUCCESS_REMARKS = "dc.edr.file.restore_success.remarks";

    /**
     * Remark strings for failed component requests; some end in _new and must be used exactly as
     * written.
     */
    public static final String COMPONENT_ACTIVATION_REQUEST_FAILED_REMARKS = "dc.edr.component.component.activation.request.failure.remarks_new";
    public static final String COMPONENT_UNINSTALL_REQUEST_FAILED_REMARKS = "dc.edr.component.component.uninstall.request.failure.remarks";
    public static final String COMPONENT_STALL_REQUEST_FAILED_REMARKS = "dc.edr.component.component.stall.request.failure.remarks";
    public static final String COMPONENT_UPDATE_REQUEST_FAILED_REMARKS = "dc.edr.component.component.update.request.failure.remarks_new";
    public static final String SUSPICIOUS_EVENT_ALERT_REQUEST_FAILED_REMARKS = "dc.edr.component.suspicious_event_alert.request.failure.remarks_new";
    public static final String SUSPICIOUS_RECOVERY_REPORT_REQUEST_FAILED_REMARKS = "dc.edr.component.suspicious_recovery_report.request.failure.remarks_new";
    public static final String COMPONENT_HEALTH_UPDATE_REQUEST_FAILED_REMARKS = "dc.edr.component.component.health.update.request.failure.remarks_new";
    public static final String COMPONENT_HEALTH_TRACKING_REQUEST_FAILED_REMARKS = "dc.edr.component.component.health.tracking.request.failure.remarks_new";
    public static final String REFRESH_MAINTENANCE_TOKEN_REQUEST_FAILED_REMARKS = "dc.edr.component.refresh_maintenance_token.request.failure.remarks_new";


    /**
     * Shared label text; ENABLED and DISABLED are lowercase words.
     */
    public static final String EVENTLOGS_INVALID_REMARKS = "eventlogs invalid";
    public static final String ENABLED  = "enabled";
    public static final String DISABLED = "disabled";

}
