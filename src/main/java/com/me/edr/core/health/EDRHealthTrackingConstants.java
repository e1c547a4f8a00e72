/*
 * Shared names and codes for EDR health tracking: string keys for health fields, numeric type and
 * score codes, and three lookup maps from reported names to those codes. Everything is static. The
 * maps are built once at class load from the constants above them, so a new engine, queue or
 * architecture needs both a constant and a put.
 */
package com.me.edr.core.health;

import java.util.HashMap;

public class EDRHealthTrackingConstants {

    /**
     * Lowercase snake_case keys, mostly avg_/max_ style names; they are distinct strings from the
     * PascalCase keys further down, so the two sets are not interchangeable in lookups.
     */
    public static final String DATABASE_SIZE = "database_size";
    public static final String AVERAGE_DATABASE_SIZE	= "avg_db_size";
    public static final String AVERAGE_CPU_USAGE = "avg_cpu_usage";
    public static final String MAXIMUM_CPU_USAGE = "max_cpu_usage";
    public static final String AVERAGE_RAM_USAGE = "avg_ram_usage";
    public static final String MAXIMUM_RAM_USAGE = "max_ram_usage";

    public static final String BSOD_COUNT = "bsod_count";
    public static final String AGENT_CRASH_COUNT = "agent_crash_count";
    public static final String AVERAGE_INSERTION_COUNT_FAILED ="avg_insertion_failed";
    public static final String AVERAGE_NO_OF_ATOMIC_ROWS_INSERTED ="avg_atomic_rows_count";
    public static final String AVERAGE_SIZE_OF_ATOMIC_ROWS ="avg_size_atomic_rows";
    public static final String AVERAGE_C_DRIVE_SIZE ="avg_c_drive_size";
    public static final String AVERAGE_MACHINE_UP_TIME ="avg_machine_up_time";
    public static final String AVERAGE_SERVICE_UP_TIME ="avg_service_up_time";
    public static final String AVERAGE_ROCKS_DB_SIZE ="avg_rocks_db_size";
    public static final String AVERAGE_ACTUAL_PAGE_COUNT ="avg_actual_page_count";
    public static final String GOOD_COUNT ="good_count";
    public static final String BAD_COUNT ="bad_count";
    public static final String VERY_BAD_COUNT ="v_bad_count";
    public static final String AVERAGE_CLEAN_UP_TIME_TAKEN ="avg_cleanup_time";
    public static final String MAXIMUM_CLEAN_UP_TIME_TAKEN ="max_cleanup_time";
    public static final String AVERAGE_FILE_DIRECTORY_COUNT ="avg_dir_count";
    public static final String AVERAGE_PAGE_COUNT ="avg_page_count";
    public static final String AVERAGE_POP_COUNT ="avg_pop_count";
    public static final String AVERAGE_PUSH_COUNT ="avg_push_count";
    public static final String AVERAGE_LAG= "avg_lag";
    public static final String MAXIMUM_LAG= "max_lag";
    public static final String AVERAGE_DUMP_COUNT= "avg_dump_count";
    
    /**
     * PascalCase keys follow; lookups by these strings are case-sensitive, which matters where two
     * keys differ only by case.
     */
    public static final String EDR_HEALTH_TRACKING = "edr_health_tracking";
    /**
     * EDR_ENGINE_HEALTH and EDR_QUEUE_HEALTH hold the same string "Health", so this key alone
     * cannot tell an engine entry from a queue entry; the enclosing object must.
     */
    public static final String EDR_ENGINE_HEALTH = "Health";
    public static final String EDR_QUEUE_HEALTH =  "Health";
    public static final String AVG_CPU = "AvgCPU";
    public static final String AVG_RAM = "AvgRAM";
    public static final String MAX_CPU = "MaxCPU";
    public static final String MAX_RAM = "MaxRAM";
    public static final String AVG_LAG= "AvgLag";
    public static final String MAX_LAG= "MaxLag";
    /**
     * Differs from OLD_DB_SIZE ("LocalDBSize") only in the case of two letters, so each spelling
     * needs its own lookup.
     */
    public static final String DB_SIZE = "LocalDbSize";
    public static final String BSOD = "BsodCount";
    public static final String REPORT_TIME = "ReportingTime";
    public static final String AGENT_CRASH = "AgentCrashCount";
    public static final String DRIVER_STALLED_STATE = "DriverStalledState";
    public static final String DRIVER_CRASH_ADDRESS = "DriverCrashAddress";
    /**
     * Integer values for the DriverStalledState flag: 1 for stalled, 0 for not.
     */
    public static final int DRIVER_STALLED_STATE_TRUE = 1;
    public static final int DRIVER_STALLED_STATE_FALSE = 0;
    public static final String AVG_CLEAN_UP_TIME_TAKEN = "AvgCleanUptimeTaken";
    public static final String MAX_CLEAN_UP_TIME_TAKEN = "MaxCleanUptimeTaken";
    public static final String DB_USED_SPACE = "DbUsedSpace";
    public static final String IOC_AVAILABLE_IN_DAYS = "IOCAvailableInDays";
    public static final String LAST_CLEAN_UP_PERFORMED_ON = "LastCleanupPerformedOn";
    public static final String LAST_INSERTION_FAILURE_COUNT = "LastInsertionFailureCount";
    public static final String NO_OF_ATOMIC_ROW_INSERTED_IN_24HRS = "NoOfAtomicRowInsertedIn24hrs";
    public static final String SIZE_OF_ATOMIC_ROWS_24HRS = "SizeOfAtomicRows24hrInSize";
    public static final String TOTAL_SPACE_C_DRIVE = "TotalSpaceOnCDrive";
    public static final String ACTIVITY = "Activity";
    public static final String ARCHITECTURE = "Arch";
    public static final String CAPTION = "Caption";
    public static final String MACHINE_UP_TIME = "MachineUptime";
    public static final String SERVICE_UP_TIME = "ServiceUptime";
    public static final String ROCKS_DB_SIZE = "RocksDbSize";
    public static final String ERROR_CODE = "ErrorCode";
    public static final String DUMP_COUNT = "DumpCount";
    public static final String POP = "Pop";
    public static final String PUSH = "Push";
    public static final String ACTUAL_PAGE_COUNT = "ActualPageCount";
    public static final String PAGE_COUNT = "PageCount";
    public static final String NUMBER_OF_FILES_IN_DIRECTORY ="FilesInDir";
    public static final String VERSION ="Version";
    /**
     * Engine names map through ENGINE_MAPPING to the types 1, 2 and 3 declared below; e.g.
     * "MEEDRService" resolves to 2.
     */
    public static final String ME_EDR_INFERENCE_ENGINE = "MEEDRInferenceEngine";
    public static final String ME_EDR_SERVICE = "MEEDRService";
    public static final String ME_EDR_MC_ENGINE = "MEEDRMcEngine";
    public static final long INFERENCE_ENGINE_TYPE = 1;
    public static final long EDR_SERVICE_TYPE = 2;
    public static final long MC_ENGINE_TYPE = 3;
    /**
     * Queue names; their types run 1 to 4, with the last two declared further down as
     * INFERENCE_ENGINE_QUEUE_TYPE and PERSISTENCE_QUEUE_TYPE, and all four joined in
     * QUEUE_MAPPING.
     */
    public static final String DATA_COLLECTOR_QUEUE = "DataCollectorQueue";
    public static final String DETECTED_QUEUE = "DetectedQueue";
    public static final String INFERENCE_ENGINE_QUEUE = "InferenceEngineQueue";
    public static final String PERSISTENT_QUEUE = "PersistentQueue";
    public static final long DATA_COLLECTOR_QUEUE_TYPE = 1;
    public static final long DETECTED_QUEUE_TYPE = 2;
    /**
     * OLD_ keys are alternative spellings kept beside the current ones, e.g. avgCPU versus AvgCPU.
     * OLD_BSOD_COUNT and OLD_AGENT_CRASH_COUNT hold the same strings as BSOD_COUNT and
     * AGENT_CRASH_COUNT, so those pairs are interchangeable.
     */
    public static final String OLD_AVG_CPU = "avgCPU";
    public static final String OLD_MAX_CPU = "maxCPU";
    public static final String OLD_AVG_RAM = "avgRAM";
    public static final String OLD_MAX_RAM = "maxRAM";
    public static final String OLD_BSOD = "bsodCount";
    public static final String OLD_AGENT_CRASH = "agentCrashCount";
    public static final String OLD_DB_SIZE = "LocalDBSize";
    public static final String OLD_AVERAGE_CPU_USAGE = "average_cpu_usage";
    public static final String OLD_MAXIMUM_CPU_USAGE = "maximum_cpu_usage";
    public static final String OLD_AVERAGE_RAM_USAGE = "average_ram_usage";
    public static final String OLD_MAXIMUM_RAM_USAGE = "maximum_ram_usage";
    public static final String OLD_BSOD_COUNT = "bsod_count";
    public static final String OLD_AGENT_CRASH_COUNT = "agent_crash_count";
    /**
     * Numeric error codes; NO_ERROR is 0, and the other two are distinct non-zero values.
     */
    public static final long SERVICE_DOWN_ERROR = 42;
    public static final long DRIVER_STALLED_ERROR = 49;
    public static final long NO_ERROR = 0;
    public static final String PROTECTION_STATUS = "ProtectionStatus";

    public static final long INFERENCE_ENGINE_QUEUE_TYPE = 3;
    public static final long PERSISTENCE_QUEUE_TYPE = 4;

    /**
     * Architecture strings as matched by OS_ARCHITECTURE_MAPPING, exactly and case-sensitively;
     * e.g. "64-bit" gives 2 while "64-Bit" gives null.
     */
    public static final String OS_ARCHITECTURE_32BIT = "32-bit";
    public static final String OS_ARCHITECTURE_64BIT = "64-bit";
    public static final long OS_ARCHITECTURE_32BIT_TYPE = 1;
    public static final long OS_ARCHITECTURE_64BIT_TYPE = 2;

    /**
     * Scores 1 to 3 grade good, bad and very bad, matching the count of 3 in
     * NO_OF_ENGINE_HEALTH_SCORE; unknown is 4, outside that count. Queue scores below use the same
     * numbering.
     */
    public static final long NO_OF_ENGINE_HEALTH_SCORE = 3;
    public static final long GOOD_ENGINE_SCORE = 1;
    public static final long BAD_ENGINE_SCORE = 2;
    public static final long VERY_BAD_ENGINE_SCORE = 3;
    public static final long UNKNOWN_ENGINE_SCORE = 4;
    public static final long NO_OF_QUEUE_HEALTH_SCORE = 3;
    public static final long GOOD_QUEUE_SCORE = 1;
    public static final long BAD_QUEUE_SCORE = 2;
    public static final long VERY_BAD_QUEUE_SCORE = 3;
    public static final long UNKNOWN_QUEUE_SCORE = 4;

    /**
     * Keys for MC engine and behaviour counts, followed by lowercase avg_/max_/total_ names for
     * the same counts.
     */
    public static final String EXE_SCANNED_ML_COUNT =  "ExeScannedMLCount";
    public static final String MC_STATUS =  "MCStatus";
    public static final String MALWARE_NB_COUNT =  "MalwareNBCount";
    public static final String NO_OF_BEHAVIOURS_INSERTED_IN_LAST_24_HRS ="NoOfBehavioursInsertedInLast24hrs";
    public static final String TOTAL_NO_OF_BEHAVIOURS_INSERTED ="TotalNoOfBehavioursInserted";
    public static final String VERSION_MODEL ="VersionModel";
    public static final String CLP_RULE_VERSION ="clp_rule_version";
    public static final String MC_ENABLED_COUNT = "mc_enabled_count";
    public static final String MC_DISABLED_COUNT = "mc_disabled_count";
    public static final String MC_TOTAL_COUNT = "mc_total_count";

    public static final String AVG_EXE_SCANNED_COUNT = "avg_exe_scanned_count";
    public static final String MAX_EXE_SCANNED_COUNT = "max_exe_scanned_count";
    public static final String TOTAL_EXE_SCANNED_COUNT = "total_exe_scanned_count";
    public static final String AVG_MALWARE_NB_COUNT = "avg_malware_nb_count";
    public static final String MAX_MALWARE_NB_COUNT = "max_malware_nb_count";
    public static final String TOTAL_MALWARE_NB_COUNT = "total_malware_nb_count";
    public static final String AVG_BEHAVIOUR_COUNT = "avg_behaviour_count";
    public static final String MAX_BEHAVIOUR_COUNT = "max_behaviour_count";
    public static final String TOTAL_BEHAVIOUR_COUNT = "total_behaviour_count";
    public static final String TOTAL_BEHAVIOUR_COUNT_IN_CURRENT_DAY = "total_behaviour_count_in_current_day";
    public static final String AVG_BEHAVIOUR_COUNT_IN_CURRENT_DAY = "avg_behaviour_count_in_current_day";
    public static final String MAX_BEHAVIOUR_COUNT_IN_CURRENT_DAY = "max_behaviour_count_in_current_day";

    /**
     * Raw HashMaps built by double-brace initialisation, an anonymous subclass whose initializer
     * runs the puts. The long constants are autoboxed, so get returns an Object to be cast to
     * Long, and an unknown name returns null.
     */
    public static final HashMap OS_ARCHITECTURE_MAPPING = new HashMap(){{
        put(OS_ARCHITECTURE_32BIT,OS_ARCHITECTURE_32BIT_TYPE);
        put(OS_ARCHITECTURE_64BIT,OS_ARCHITECTURE_64BIT_TYPE);
    }};
    /**
     * Keys are the ME_EDR_* names and values the engine types, e.g. "MEEDRInferenceEngine" maps to
     * 1.
     */
    public static final HashMap ENGINE_MAPPING = new HashMap(){{
        put(ME_EDR_INFERENCE_ENGINE,INFERENCE_ENGINE_TYPE);
        put(ME_EDR_SERVICE,EDR_SERVICE_TYPE);
        put(ME_EDR_MC_ENGINE,MC_ENGINE_TYPE);
    }};
    /**
     * PERSISTENT_QUEUE maps to PERSISTENCE_QUEUE_TYPE, 4; e.g. "DetectedQueue" gives 2.
     */
    public static final HashMap QUEUE_MAPPING = new HashMap(){{
        put(DATA_COLLECTOR_QUEUE,DATA_COLLECTOR_QUEUE_TYPE);
        put(DETECTED_QUEUE,DETECTED_QUEUE_TYPE);
        put(INFERENCE_ENGINE_QUEUE,INFERENCE_ENGINE_QUEUE_TYPE);
        put(PERSISTENT_QUEUE,PERSISTENCE_QUEUE_TYPE);
    }};
}
