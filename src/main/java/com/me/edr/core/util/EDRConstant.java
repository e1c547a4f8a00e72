/*
 * Shared constants for EDR code: logger names, permission and module names, configuration file
 * names, event-setting defaults, engine names and codes, and numeric codes for groups, resources
 * and management state. Holding the values here lets callers compare and look them up by name
 * instead of repeating literals.
 */
package com.me.edr.core.util;

public class EDRConstant {
    
    /**
     * Names passed to Logger.getLogger; other classes that pass the same literal string, such as
     * "EDRCommonLogger", get the same logger.
     */
    public static final String EDR_COMMON_LOGGER = "EDRCommonLogger";
    public static final String EDR_HEALTH_LOGGER = "EDRHealthLogger";
    public static final String EDR_CHECK_IN_LOGGER = "EDRCheckInLogger";
    public static final String EDR_INCIDENT_LOGGER = "EDRIncidentLogger";
    public static final String EDR_DETECTION_LOGGER = "EDRDetectionLogger";
    public static final String EDR_EXCLUSION_LOGGER ="EDRExclusionLogger";
    public static final String EDR_COMPONENT_REGISTRATION_LOGGER = "EDRComponentRegistrationLogger";
    public static final String EDR_COMPONENT_INFO_LOGGER = "EDRComponentInfoLogger";
    public static final String EDR_ALERT_ARCHIVE_LOGGER = "EDRAlertArchiveLogger";
    public static final String EDR_READ = "EDR_Read";
    public static final String EDR_WRITE = "EDR_Write";
    public static final String EDR_ADMIN = "EDR_Admin";
    public static final String EDR_ADDON = "EDR";
    public static final String EDR_FOLDER = "EDR";
    public static final String EDR_MODULE_NAME = "EDR Mgmt";
    public static final String EDR_DOWNLOAD_CONF_FILE = "edr-download-details.conf";
    /**
     * Defaults for event settings: a 60-day span, an empty mail id and a disabled user mail
     * status.
     */
    public static final int DEFAULT_EVENT_SETTING_DAYS_SPAN = 60;
    public static final String DEFAULT_EVENT_SETTING_MAIL_ID = "";
    public static final boolean DEFAULT_EVENT_SETTING_USER_MAIL_STATUS = false;
    public static final String EDR_EXCLUSION_MIGRATION = "EDRExclusionMigration";
    /**
     * A fully qualified class name is held as a string, so renaming or moving that class needs
     * this value changed too.
     */
    public static final String EDR_EXCLUSION_MIGRATION_CLASS = "com.me.edr.core.service.EDRMigrationService";
    /**
     * The four mode codes take the distinct values 0 to 3.
     */
    public static final int EDR_ENABLE_ALL = 0;
    public static final int EDR_DISABLE_ALL = 1;
    public static final int EDR_SELECTIVE_ENABLE = 2;
    public static final int EDR_SELECTIVE_DISABLE = 3;
    public static final String MEEDR_FOLDER = "edr";
    public static final String SUCCESS = "SUCCESS";
    public static final String INVALID_CONFIG_TYPE = "INVALID CONFIG TYPE";
    /**
     * The three engine display names match the codes 1, 2 and 3 below, and the _MOB names further
     * down give the same three engines in the same order.
     */
    public static final String RANSOMWARE_ENGINE = "Ransomware Engine";
    public static final String BEHAVIOR_ENGINE = "Behaviour Engine";
    public static final String ML_ENGINE = "ML Engine";
    public static final int RANSOMWARE_ENGINE_INT = 1;
    public static final int BEHAVIOR_ENGINE_INT = 2;
    public static final int ML_ENGINE_INT = 3;
    public static final String RANSOMWARE_ENGINE_MOB = "Ransomware Detection Engine";
    public static final String BEHAVIOR_ENGINE_MOB = "Behavior Detection Engine";
    public static final String ML_ENGINE_MOB = "DeepAV Engine";
    /**
     * Several unrelated constants here share the value 1 (STATIC_CG, COMPUTER_CG,
     * WINDOWS_OS_PLATFORM, COMPUTERS_CG_GROUP, MANAGED, COMPUTER_RES), so a bare 1 does not tell
     * which of them was meant.
     */
    public static final int STATIC_CG = 1;
    public static final int STATIC_UNIQUE_CG = 5;
    public static final int COMPUTER_CG = 1;
    public static final int WINDOWS_OS_PLATFORM = 1;
    public static final int COMPUTERS_CG_GROUP = 1;
    public static final int YET_TO_MANAGE = 0;
    public static final int MANAGED = 1;
    public static final int COMPUTER_RES = 1;
    public static final int CG_RES = 101;
    /**
     * String forms of the numeric codes above, for use where a string is needed; COMPUTER_STR is
     * "0", which is not the value of COMPUTER_RES.
     */
    public static final String COMPUTER_RES_STR = "1";
    public static final String CG_RES_STR = "101";
    public static final String COMPUTER_STR = "0";
    public static final String STATIC_CG_STR = "1";
    public static final String STATIC_UNIQUE_CG_STR = "5";
    public static final int MANAGED_BY_DC = 61;
    
}
