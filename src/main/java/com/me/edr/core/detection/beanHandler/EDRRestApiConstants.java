/*
 * Holds the shared numeric codes and string keys of the EDR REST layer. The int codes cover event,
 * incident, ticket, severity, response and decoy states, and the strings name fields in status and
 * summary payloads. Every member is a public static final compile-time constant, so javac inlines
 * the values into the classes that use them, and changing one needs those classes rebuilt.
 */
package com.me.edr.core.detection.beanHandler;

public class EDRRestApiConstants {
    // Events
    public static final int NEW = 1;
    /**
     * Event codes start at 1 with NEW, and the values 1 and 2 recur in every int group below, so
     * an int alone does not tell which group it belongs to.
     */
    public static final int FALSE_POSITIVE = 2;
    public static final int TRUE_POSITIVE = 3;
    // Incident Status
    public static final int ONGOING_ATTACK = 1;
    /**
     * Incident status has only two codes, 1 and 2.
     */
    public static final int COMPLETED_ATTACK = 2;
    // Ticket Status
    public static final int OPEN = 1;
    public static final int IN_PROGRESS = 2;
    public static final int CLOSED = 3;
    /**
     * These two are upper-case names, unlike the lower-case keys further down.
     */
    public static final String TICKET_STATUS = "TICKET_STATUS";
    public static final String LAST_UPDATED_TIME = "LAST_UPDATED_TIME";
    // suspicious event severity
    public static final int MEDIUM = 1;
    public static final int HIGH = 2;
    public static final int CRITICAL = 3;
    /**
     * DEFAULT is 0, below MEDIUM, so a severity of 0 falls outside the three named levels 1 to 3.
     */
    public static final int DEFAULT = 0;
    // suspicious event response action
    public static final int NO_ACTION = 1;
    /**
     * Response action codes begin at 1, and NO_ACTION is 1, not 0.
     */
    public static final int KILLED = 2;
    public static final int QUARANTINE = 3;
    //Ticket Type
    public static final int EVENT_TICKET = 1;
    public static final int INCIDENT_TICKET = 2;

    //** Decoy constants starts**
    public static final int ORIGINAL_FILE_OVERWRITE = 0;
    /**
     * The decoy codes run from 0 to 8 without gaps, while the other int groups start at 1.
     */
    public static final int ORIGINAL_FILE_DELETED_AND_NEW_ENCRYPTED_FILE_CREATED = 1;
    public static final int ORIGINAL_FILE_OVERWRITE_AND_RENAMED = 2;
    public static final int ORIGINAL_FILE_RENAMED_AND_OVERWRITE = 3;
    public static final int ORIGINAL_FILE_RENAMED_AND_OVERWRITE_AND_RENAMED = 4;
    public static final int DECOY_MODIFIED = 5;
    public static final int DECOY_RENAMED = 6;
    public static final int DECOY_DELETED = 7;
    public static final int ORIGINAL_FILE_OVERWRITE_BY_FILE_MAPPING = 8;

    /**
     * Each _ST text is the lower-case wording of the decoy code with the same name minus the
     * suffix; for example, DECOY_RENAMED (6) goes with DECOY_RENAMED_ST, "decoy renamed".
     */
    public static final String ORIGINAL_FILE_OVERWRITE_ST = "original file overwrite";
    public static final String ORIGINAL_FILE_DELETED_AND_NEW_ENCRYPTED_FILE_CREATED_ST = "original file deleted and new encrypted file created";
    public static final String ORIGINAL_FILE_OVERWRITE_AND_RENAMED_ST = "original file overwrite and renamed";
    public static final String ORIGINAL_FILE_RENAMED_AND_OVERWRITE_ST = "original file renamed and overwrite";
    public static final String ORIGINAL_FILE_RENAMED_AND_OVERWRITE_AND_RENAMED_ST = "original file renamed and overwrite and renamed";
    public static final String DECOY_MODIFIED_ST = "decoy modified";
    public static final String DECOY_RENAMED_ST = "decoy renamed";
    public static final String DECOY_DELETED_ST = "decoy deleted";
    //Decoy constants ends
    public static final String STATUS = "status";
    public static final String PROCESS_ID = "process_id";
    public static final String INTERNAL_NAME = "internal_name";

    /**
     * Several values differ from their constant names, as TOTAL_DETECTIONS holds
     * total_number_of_detections, so search by the string value when tracing a payload field.
     */
    public static final String TOTAL_DETECTIONS = "total_number_of_detections";
    public static final String FP_DETECTIONS = "false_positive_detections";
    public static final String TP_DETECTIONS = "true_positive_detections";
    public static final String NEW_DETECTIONS = "new_detections";

    public static final String TOTAL_COMPONENTS = "total_number_of_components";
    public static final String NOT_UP_DATED_COMPONENTS = "not_updated_components";
    public static final String UN_HEALTHY_COMPONENTS = "un_healthy_components";
    public static final String EDR_DRIVER_CRASH_COMPONENTS = "edr_crash_components";
    public static final String REGISTRATION_FAILED_COMPONENTS = "registration_failed_components";
    public static final String UPDATE_FAILED_COMPONENTS = "update_failed_components";
    public static final String UNINSTALL_FAILED_COMPONENTS = "uninstall_failed_components";
    public static final String WINDOWS_COMPONENT_VERSION = "windows_component_version_in_server";

    /**
     * This value is upper case and differs from the similar key edr_crash_components beside it, so
     * the two strings are not interchangeable.
     */
    public static final String EDR_DRIVER_CRASH_CODE = "EDR_DRIVER_CRASH";

    public static final String ARW_DETECTION = "arw_detection";
    public static final String ARW_PREVENTION = "arw_prevention";

    public static final String SHA256 = "sha256";

    /**
     * This key and TP_SUCCESS_RATE use camelCase values while the keys around them use
     * underscores, and lookups must match the style exactly.
     */
    public static final String COMPONENTS_COUNT = "componentsCount";

    public static final String DETECTION_MODE = "detection_mode";
    public static final String RECOVERY_STATUS = "recovery_status";
    public static final String TP_SUCCESS_RATE = "truePositiveSuccessRate";

    public static final String DETECTION_SUMMARY = "edr_detections_summary";
    public static final String EXCLUSION_SUMMARY = "edr_exclusions_summary";
    public static final String COMPONENT_SUMMARY = "edr_components_summary";
    public static final String EDR_POLICY_DATA = "edr_policy_data";
    public static final String EDR_EVAL_TRACE = "edr_eval_trace";
    public static final String DETECTION_META = "edr_detection_mete";
    public static final String EDR_PROMO_JSON = "edr_promo_detail";
    public static final String ALERTS_SHA_LIST = "alerts_sha_list";
    public static final String ERROR_CODE_SUMMARY_JSON = "error_code_summery_json";

    /**
     * These constant names say THREATS but their values are spelled with threads, and the value
     * string is what appears in data.
     */
    public static final String TOTAL_THREATS = "total_threads";
    public static final String RESOLVED_THREATS = "resolved_threads";
    public static final String UN_RESOLVED_THREATS = "un_resolved_threads";
    public static final String ACTIVE_THREATS = "active_threads";
    public static final String COMPLETED_THREATS = "completed_threads";

    public static final String MANAGED_COMPONENTS = "managed_component";
    public static final String UN_MANAGED_COMPONENTS = "un_managed_component";
    public static final String TOTAL_OPEN_TICKETS = "total_open_tickets";

    public static final String EDR_ADDON_STATUS = "edr_addon_status";
    public static final String EDR_ENABLE_TYPE = "edr_enable_type";
    public static final String EDR_ADDON_DETAILS_JSON = "edr_addon_details";

    /**
     * The value mixes cases, with NGAV in capitals, so it must be matched exactly.
     */
    public static final String NEXT_GEN_AV_DETECTION_STATUS = "edr_NGAV_detection_policy_status";
}
