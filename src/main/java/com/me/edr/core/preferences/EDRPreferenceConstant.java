/*
 * Holds string keys for EDR preferences: names of the three detection modules, remark keys for
 * disabling EDR and NGAV, an NGAV status key, and per-module detection and prevention status keys.
 */
package com.me.edr.core.preferences;

public class EDRPreferenceConstant {
    
    /**
     * The behaviour module's value is spelled BEHAVIOUR, matching BEHAVIOUR_DETECTION_STATUS
     * below.
     */
    public static final String EDR_ARW_MODULE = "ARW";
    public static final String EDR_ML_MODULE = "ML";
    public static final String EDR_BEHAVIOR_MODULE = "BEHAVIOUR";
    
    public static final String EDR_DISABLE_REMARK = "edr_disable_remarks";
    public static final String NGAV_DISABLE_REMARK = "ngav_disable_remarks";
    public static final String NGAV_STATUS = "NGAV_STATUS";
    
    public static final String ARW_DETECTION_STATUS = "arw_detection_status";
    public static final String ML_DETECTION_STATUS = "ml_detection_status";
    public static final String BEHAVIOUR_DETECTION_STATUS = "behaviour_detection_status";
    public static final String ARW_PREVENTION_STATUS = "arw_prevention_status";
    public static final String ML_PREVENTION_STATUS = "ml_prevention_status";
}
