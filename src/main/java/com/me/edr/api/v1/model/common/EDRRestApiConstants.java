/*
 * Collects shared names and codes for the API model: string keys used to read or write JSON
 * fields, then integer codes for event progress, event status and priority, and a 1/0 yes/no flag.
 * Every member is a static final String or int set to a literal, so each value is a compile-time
 * constant copied into the code that uses it, and changing one means recompiling those callers.
 */
package com.me.edr.api.v1.model.common;

public class EDRRestApiConstants {

    /**
     * Each key is the exact string that appears in the data, and some differ from their constant
     * name (SUP_EVENT_ID is "sus_event_id", CHILD_PROCESS_DETAILS is "chileProcessDetails"), so
     * code should use the constant rather than retype the key.
     */
    public static final String TICKET_OWNER = "ticket_owner";
    public static final String TICKET_ID = "ticket_id";
    public static final String TICKET_STATUS = "ticket_status";
    public static final String LAST_MODIFIED_BY = "last_modified_by";
    public static final String SUP_EVENT_ID = "sus_event_id";
    public static final String COMPONENT_ID = "component_id";
    public static final String EVENT_UUID = "event_uuid";
    public static final String ATTACK_STATUS = "attack_status";
    public static final String AGENT_ACTION = "agent_action";
    public static final String RESTORE_POINT = "restore_point";
    public static final String DETECTION_TIME = "detection_time";
    public static final String REPORTED_TIME = "reported_time";
    public static final String SUSP_REASON = "susp_reason";
    /**
     * These two keys are camelCase while the keys around them are snake_case, and string key
     * lookups are case-sensitive, so the spelling must match exactly.
     */
    public static final String TICKET = "suspiciousEventTicketDetailsJsonObject";
    public static final String DETECTION_EVENT = "detectionEventDetailsJsonArray";
    public static final String PROCESS_EVENT_ID = "process_event_id";
    public static final String IMAGE_PATH = "image_path";
    public static final String COMMAND_LINE = "command_line";
    public static final String PROCESS_UUID = "process_uuid";
    public static final String PROCESS_ID = "process_id";
    public static final String PARENT_PROCESS_EVENT_ID = "parent_process_event_id";
    public static final String CREATED_TIME = "created_time";
    public static final String END_TIME = "end_time";
    public static final String CHILD_PROCESS_DETAILS = "chileProcessDetails";
    public static final String FILE_EVENT_DETAILS = "fileEventDetails";
    public static final String PROCESS_INFO_DETAILS = "process_info_details";
    public static final String PRODUCT = "product";
    public static final String PUBLISHER = "publisher";
    public static final String COMPANY = "company";
    public static final String DESCRIPTION = "description";
    public static final String INTERNAL_NAME = "internal_name";
    public static final String COPY_RIGHTS = "copy_rights";
    public static final String ORG_FILE_NAME = "org_file_name";
    public static final String PRODUCT_VERSION = "product_version";
    public static final String MIME_TYPE = "mime_type";
    public static final String FILE_VERSION = "file_version";
    public static final String PERMISSION = "permission";
    public static final String DIGEST_ALGORITHM = "digest_algorithm";
    public static final String MD5HASH = "md5hash";
    public static final String SHA1 = "sha1";
    public static final String SHA256 = "sha256";
    public static final String SHA512 = "sha512";
    public static final String THUMBPRINT = "thumbprint";
    public static final String IS_SIGNED = "is_signed";
    public static final String SIGN_ALGORITHM = "sign_algorithm";
    public static final String FILE_TYPE_EXT = "file_type_ext";
    public static final String FILE_TYPE = "file_type";
    public static final String BINARY_TYPE = "binary_type";
    public static final String MACHINE_TYPE = "machine_type";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String STATUS = "status";
    public static final String FILE_EVENT_ID = "file_event_id";
    public static final String FILE_PATH = "file_path";
    public static final String NEW_FILE_PATH = "new_file_path";
    public static final String FILE_OPERATION = "file_operation";
    
//#################################################################SuspiciousEventTickets#################################################################
    
    //Suspicious Event Tickets Progress Status
    public static final int NEW = 1;
    /**
     * Together with NEW = 1, the progress codes run 1 to 3 and reuse the same numbers as the
     * status and priority codes below, so a bare int is only meaningful with its field; for
     * example 2 is FALSE_POSITIVE, IN_PROGRESS or HIGH.
     */
    public static final int FALSE_POSITIVE = 2;
    public static final int TRUE_POSITIVE = 3;
    
    //Suspicious Event Tickets Status
    
    public static final int OPEN = 1;
    /**
     * With OPEN = 1, status codes also run 1 to 3, so CLOSED has the same value, 3, as
     * TRUE_POSITIVE and MEDIUM.
     */
    public static final int IN_PROGRESS = 2;
    public static final int CLOSED = 3;
    
    // Priority
    
    
    public static final int CRITICAL = 1;
    /**
     * With CRITICAL = 1, priority codes run 1 to 4, so an ascending sort by value places CRITICAL
     * first and LOW last.
     */
    public static final int HIGH = 2;
    public static final int MEDIUM = 3;
    public static final int LOW =4;
    
//#################################################################Process Infectified Components#################################################################

	public static final int TRUE = 1;
	/**
	 * Integer form of a yes/no flag, TRUE 1 and FALSE 0, for fields that store the flag as a
	 * number rather than a boolean.
	 */
	public static final int FALSE = 0;
}
