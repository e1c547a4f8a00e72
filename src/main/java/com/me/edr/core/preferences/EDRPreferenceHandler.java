/*
 * Keeps each customer's EDR engine preferences as rows in four policy tables tied to CustomerInfo:
 * ransomware (ARW), ML, behaviour detection, and an end-user popup flag. Every entry point loads
 * the customer's rows with the joined query from getPreferenceSQ, adds or edits rows in that
 * DataObject, and writes it back with a single persistence update. It then hands the settings as
 * JSON to EDRPolicyHandler to regenerate policy metadata. Missing rows are handled three ways:
 * populateDefault* creates them with defaults, addOrUpdate* creates them from a request bean, and
 * getOrDefault* substitutes defaults in memory only. updateEDRPolicy also compares old and new
 * status and prevention values and writes an event-log entry for each one that changed.
 */
package com.me.edr.core.preferences;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.detection.EDRDetectionPolicyBean;
import com.me.edr.api.v1.model.preferences.BehaviourEnginePolicyBean;
import com.me.edr.api.v1.model.preferences.EDRPreferencesBean;
import com.me.edr.api.v1.model.preferences.MLEnginePolicyBean;
import com.me.edr.api.v1.model.preferences.RansomwarePolicyBean;
import com.me.edr.core.addon.service.EDRAddonService;
import com.me.edr.core.detection.beanHandler.EDRExclusionHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.policy.EDRPolicyHandler;
import com.me.edr.core.util.EDRParamHandler;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Used as a singleton through getInstance. Besides the shared instance it keeps no per-customer
 * state, so each call works only on the DataObject it loads itself.
 */
public class EDRPreferenceHandler {

    private static Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");
    /**
     * Values stored in ARW_DETECTION. Every default row and every in-memory default uses moderate
     * (2).
     */
    public static final int ARW_DETECTION_AGGRESSIVE = 1;
    public static final int ARW_DETECTION_MODERATE = 2;
    /**
     * Values stored in ARW_PREVENTION. Audit (1) is the default for new rows and for reads when no
     * ARW row exists.
     */
    public static final int ARW_PREVENTION_AUDIT = 1;
    public static final int ARW_PREVENTION_DISABLE_ONLY = 2;
    public static final int ARW_PREVENTION_DISABLE_RESTORE = 3;
    /**
     * Values stored in ENABLED_STATUS. Readers treat any value other than MODULE_DISABLED (0) as
     * enabled.
     */
    public static final int MODULE_ENABLED = 1;

    public static final int AUDIT_MODE = 1;

    public static final int MODULE_DISABLED = 0;

    /**
     * Values stored in ML_DETECTION and ML_PREVENTION. Defaults are moderate (2) detection and
     * detect-only (1) prevention.
     */
    public static final int ML_DETECTION_AGGRESSIVE = 1;
    public static final int ML_DETECTION_MODERATE = 2;
    public static final int ML_PREVENTION_DETECT = 1;
    public static final int ML_PREVENTION_DISABLE_ONLY = 2;
    public static final int ML_PREVENTION_DISABLE_RESTORE = 3;

    /**
     * Values stored in ARW_UI_POPUP of EDRDetectionPolicy. A row created by
     * populateDefaultUIPopupPolicy stores HIDE (0), while reads that find no row report SHOW (1).
     */
    public static final int SHOW_POPUP_UI = 1;
    public static final int HIDE_POPUP_UI = 0;

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static EDRPreferenceHandler handler;

    private EDRPreferenceHandler() {
    }

    public static EDRPreferenceHandler getInstance() {
        if (handler == null) {
            handler = new EDRPreferenceHandler();
        }
        return handler;
    }

    /**
     * Adds whichever of the four policy rows the customer lacks and never changes rows that
     * already exist. enableStatus is read under the keys "ARW", "ML" and "BEHAVIOUR". A null map
     * or an absent key leaves that engine disabled. Any exception is logged and swallowed, so the
     * caller gets no signal of failure.
     */
    public void populateDefaultPolicy(Long customerId, Map<String, Boolean> enableStatus) {
        try {
            DataObject edrPreferenceDO = SyMUtil.getPersistence().get(getPreferenceSQ(customerId));
            // The popup row is handled first so that an EDRDetectionPolicy row exists when
            // populateDefaultArwPolicy copies ARW_PREVENTION from it. A customer with an older
            // detection row therefore keeps that row's prevention value in the new ARW row.
            Boolean isPopUpUpdated = populateDefaultUIPopupPolicy(edrPreferenceDO, customerId);
            Boolean isArwUpdated = populateDefaultArwPolicy(edrPreferenceDO, customerId, enableStatus);
            Boolean isMlUpdated = populateDefaultMLPolicy(edrPreferenceDO, customerId, enableStatus);
            Boolean isBehaviorUpdated = populateDefaultBehaviorPolicy(edrPreferenceDO, customerId, enableStatus);
            // The write and the metadata rebuild happen only if at least one row was added. A
            // customer who already has all four rows causes no database write.
            if (isPopUpUpdated || isArwUpdated || isMlUpdated || isBehaviorUpdated) {
                // The DataObject returned by update replaces the local one, so the metadata is
                // built from what was stored.
                edrPreferenceDO = SyMUtil.getPersistence().update(edrPreferenceDO);
                populatePolicyMetaFromPreferenceDO(edrPreferenceDO, customerId);
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception while adding default Preference policy", exception);
        }
    }

    /**
     * Returns TRUE only when it adds a row: moderate detection, audit prevention and the popup
     * hidden. The row is only staged in the DataObject, and the caller's update persists it.
     */
    private Boolean populateDefaultUIPopupPolicy(DataObject edrPreferenceDO, Long customerId) throws DataAccessException {
        Row popupUIRow = edrPreferenceDO.getRow("EDRDetectionPolicy");
        if (popupUIRow == null) {
            popupUIRow = new Row("EDRDetectionPolicy");
            popupUIRow.set("ARW_DETECTION", ARW_DETECTION_MODERATE);
            popupUIRow.set("ARW_PREVENTION", ARW_PREVENTION_AUDIT);
            popupUIRow.set("ARW_UI_POPUP", HIDE_POPUP_UI);
            popupUIRow.set("CUSTOMER_ID", customerId);
            edrPreferenceDO.addRow(popupUIRow);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Sets only CUSTOMER_ID and ENABLED_STATUS. For example, {"BEHAVIOUR": true} stores 1, while a
     * null map or {"ML": true} stores 0. Returns TRUE only when a row was staged.
     */
    private Boolean populateDefaultBehaviorPolicy(DataObject edrPreferenceDO, Long customerId, Map<String, Boolean> enableStatus) throws DataAccessException {
        Row behaviorPolicyRow = edrPreferenceDO.getRow("EDRBehaviorDetectionPolicy");
        Boolean enabled = false;
        if (behaviorPolicyRow == null) {
            behaviorPolicyRow = new Row("EDRBehaviorDetectionPolicy");
            behaviorPolicyRow.set("CUSTOMER_ID", customerId);
            if(enableStatus != null) {
                enabled = enableStatus.getOrDefault("BEHAVIOUR", Boolean.FALSE);
            }
            behaviorPolicyRow.set("ENABLED_STATUS", enabled ? MODULE_ENABLED : MODULE_DISABLED);
            edrPreferenceDO.addRow(behaviorPolicyRow);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * A new ML row gets moderate detection and detect-only prevention, and its status comes from
     * the "ML" key. Returns TRUE only when a row was staged.
     */
    private Boolean populateDefaultMLPolicy(DataObject edrPreferenceDO, Long customerId, Map<String, Boolean> enableStatus) throws DataAccessException {
        Row mlPolicyRow = edrPreferenceDO.getRow("EDRMLDetectionPolicy");
        Boolean enabled = false;
        if (mlPolicyRow == null) {
            mlPolicyRow = new Row("EDRMLDetectionPolicy");
            mlPolicyRow.set("CUSTOMER_ID", customerId);
            mlPolicyRow.set("ML_DETECTION", ML_DETECTION_MODERATE);
            mlPolicyRow.set("ML_PREVENTION", ML_PREVENTION_DETECT);
            if(enableStatus != null) {
                enabled = enableStatus.getOrDefault("ML", Boolean.FALSE);
            }
            mlPolicyRow.set("ENABLED_STATUS", enabled ? MODULE_ENABLED : MODULE_DISABLED);
            edrPreferenceDO.addRow(mlPolicyRow);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * A new ARW row gets moderate detection. Its prevention is copied from the existing
     * EDRDetectionPolicy row when there is one, otherwise it is audit. Its status comes from the
     * "ARW" key.
     */
    private Boolean populateDefaultArwPolicy(DataObject edrPreferenceDO, Long customerId, Map<String, Boolean> enableStatus) throws DataAccessException {
        Row arwPolicyRow = edrPreferenceDO.getRow("EDRARWPolicy");
        Boolean enabled = false;
        if (arwPolicyRow == null) {
            arwPolicyRow = new Row("EDRARWPolicy");
            arwPolicyRow.set("CUSTOMER_ID", customerId);
            arwPolicyRow.set("ARW_DETECTION", ARW_DETECTION_MODERATE);
            Row detectionRow = edrPreferenceDO.getRow("EDRDetectionPolicy");
            if (detectionRow != null) {
                arwPolicyRow.set("ARW_PREVENTION", detectionRow.getInt("ARW_PREVENTION"));
            } else {
                arwPolicyRow.set("ARW_PREVENTION", ARW_PREVENTION_AUDIT);
            }
            if(enableStatus != null) {
                enabled = enableStatus.getOrDefault("ARW", Boolean.FALSE);
            }
            arwPolicyRow.set("ENABLED_STATUS", enabled ? MODULE_ENABLED : MODULE_DISABLED);
            edrPreferenceDO.addRow(arwPolicyRow);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Saves the three engine settings from the request bean for its customer and then logs each
     * status or prevention value that changed. It fills the bean's popup flag from the stored row
     * and republishes metadata from that request bean. Any failure is logged and rethrown as a
     * plain Exception with a fixed message, so callers lose the original cause.
     */
    public void updateEDRPolicy(EDRPreferencesBean edrPreferencePolicy) throws Exception {

        try {
            Long customerID = edrPreferencePolicy.getCustomerId();
            Long userId = edrPreferencePolicy.getUserId();
            DataObject edrPreferenceDO = SyMUtil.getPersistence().get(getPreferenceSQ(customerID));
            // The old values must be read into ints before the addOrUpdate calls. Those calls
            // modify these same Row objects in place, and reading them afterwards would show the
            // new values, so no change would ever be logged.
            Row oldArwRow = edrPreferenceDO.getRow("EDRARWPolicy");
            Row oldMlRow = edrPreferenceDO.getRow("EDRMLDetectionPolicy");
            Row oldBehaviourRow = edrPreferenceDO.getRow("EDRBehaviorDetectionPolicy");
            // A missing row counts as disabled with the default prevention. For example, with no
            // ML row and a request enabling ML, old 0 differs from new 1, so an enable event is
            // logged.
            int oldArwStatus = oldArwRow != null ? oldArwRow.getInt("ENABLED_STATUS") : MODULE_DISABLED;
            int oldMlStatus = oldMlRow != null ? oldMlRow.getInt("ENABLED_STATUS") : MODULE_DISABLED;
            int oldBehaviourStatus = oldBehaviourRow != null ? oldBehaviourRow.getInt("ENABLED_STATUS") : MODULE_DISABLED;
            int oldArwPrevention = oldArwRow != null ? oldArwRow.getInt("ARW_PREVENTION") : ARW_PREVENTION_AUDIT;
            int oldMlPrevention = oldMlRow != null ? oldMlRow.getInt("ML_PREVENTION") : ML_PREVENTION_DETECT;
            RansomwarePolicyBean ransomwarePolicyBean = edrPreferencePolicy.getRansomwarePolicyBean();
            BehaviourEnginePolicyBean behaviourEnginePolicyBean = edrPreferencePolicy.getBehaviourEnginePolicy();
            MLEnginePolicyBean mlEnginePolicyBean = edrPreferencePolicy.getMlEnginePolicyBean();
            // The three sub-beans are dereferenced here, so the request must carry all of them. A
            // null one throws NullPointerException before anything is saved and is reported as the
            // generic error.
            int newArwStatus = ransomwarePolicyBean.getStatus()?MODULE_ENABLED:MODULE_DISABLED;
            int newMlStatus = mlEnginePolicyBean.getStatus()?MODULE_ENABLED:MODULE_DISABLED;
            int newBehaviourStatus = behaviourEnginePolicyBean.getStatus()?MODULE_ENABLED:MODULE_DISABLED;
            int newArwPrevention = ransomwarePolicyBean.getArwPrevention();
            int newMlPrevention = mlEnginePolicyBean.getMlPrevention();
            addOrUpdateARWPolicy(edrPreferenceDO, ransomwarePolicyBean, customerID);
            addOrUpdateBehaviorPolicy(edrPreferenceDO, behaviourEnginePolicyBean, customerID);
            addOrUpdateMLPolicy(edrPreferenceDO, mlEnginePolicyBean, customerID);
            // All staged ARW, behaviour and ML row changes are written in this single update.
            edrPreferenceDO = SyMUtil.getPersistence().update(edrPreferenceDO);
            // Event logs are written only after the save succeeded, so a failed save records no
            // change events.
            addArwPolicyChangesToEventLogs(oldArwStatus, newArwStatus, oldArwPrevention, newArwPrevention, customerID, userId);
            addMlPolicyChangesToEventLogs(oldMlStatus, newMlStatus, oldMlPrevention, newMlPrevention, customerID, userId);
            addBehaviourPolicyChangesToEventLogs(oldBehaviourStatus,  newBehaviourStatus, customerID, userId);
            // The request bean carries no popup value. It is taken from the stored detection row,
            // or SHOW if there is none, so the published metadata includes it.
            populateUIPopUpStatus(edrPreferenceDO, edrPreferencePolicy);
            populateEDRPolicyMeta(edrPreferencePolicy);
        } catch(Exception exception) {
            logger.log(Level.SEVERE, " Exception in updating EDR Preference Policy  ", exception);
            throw new Exception("Error Updating the Settings");
        }

    }

    /**
     * Copies ARW_UI_POPUP into the bean, defaulting to SHOW when the customer has no
     * EDRDetectionPolicy row.
     */
    private void populateUIPopUpStatus(DataObject edrPreferenceDO, EDRPreferencesBean edrPreferencePolicy) throws DataAccessException {
        Row edrDetectionPolicyRow = edrPreferenceDO.getRow("EDRDetectionPolicy");
        if(edrDetectionPolicyRow != null) {
            edrPreferencePolicy.setNgav_ui_popup(edrDetectionPolicyRow.getInt("ARW_UI_POPUP"));
        } else {
            edrPreferencePolicy.setNgav_ui_popup(SHOW_POPUP_UI);
        }
    }

    /**
     * Does nothing for a null bean. Otherwise it either creates a row with this customer's id or
     * overwrites the existing row and marks it updated. Either way the change is only staged until
     * the caller's update.
     */
    private void addOrUpdateMLPolicy(DataObject edrPreferenceDO, MLEnginePolicyBean mlEnginePolicyBean, Long customerID) throws DataAccessException {
        if (mlEnginePolicyBean != null) {
            Row mlPolicyRow = edrPreferenceDO.getRow("EDRMLDetectionPolicy");
            if (mlPolicyRow == null) {
                mlPolicyRow = new Row("EDRMLDetectionPolicy");
                mlPolicyRow.set("CUSTOMER_ID", customerID);
                populateMLPolicy(mlPolicyRow, mlEnginePolicyBean);
                edrPreferenceDO.addRow(mlPolicyRow);
            } else {
                populateMLPolicy(mlPolicyRow, mlEnginePolicyBean);
                edrPreferenceDO.updateRow(mlPolicyRow);
            }
        }
    }

    /**
     * Copies the bean's detection, prevention and status into the row. The numeric values are
     * stored as the bean gives them.
     */
    private void populateMLPolicy(Row mlPolicyRow, MLEnginePolicyBean mlEnginePolicyBean) {
        mlPolicyRow.set("ML_DETECTION", mlEnginePolicyBean.getMlDetection());
        mlPolicyRow.set("ML_PREVENTION", mlEnginePolicyBean.getMlPrevention());
        mlPolicyRow.set("ENABLED_STATUS", mlEnginePolicyBean.getStatus()?MODULE_ENABLED:MODULE_DISABLED);
    }

    /**
     * Same add-or-update pattern as for ML, but a behaviour row holds only the enabled status.
     */
    private void addOrUpdateBehaviorPolicy(DataObject edrPreferenceDO, BehaviourEnginePolicyBean behaviourEnginePolicyBean, Long customerID) throws DataAccessException {
        if (behaviourEnginePolicyBean != null) {
            Row behaviorPolicyRow = edrPreferenceDO.getRow("EDRBehaviorDetectionPolicy");
            if (behaviorPolicyRow == null) {
                behaviorPolicyRow = new Row("EDRBehaviorDetectionPolicy");
                behaviorPolicyRow.set("CUSTOMER_ID", customerID);
                populateBehaviorPolicy(behaviorPolicyRow, behaviourEnginePolicyBean);
                edrPreferenceDO.addRow(behaviorPolicyRow);
            } else {
                populateBehaviorPolicy(behaviorPolicyRow, behaviourEnginePolicyBean);
                edrPreferenceDO.updateRow(behaviorPolicyRow);
            }
        }
    }

    private void populateBehaviorPolicy(Row behaviorPolicyRow, BehaviourEnginePolicyBean behaviourEnginePolicyBean) {
        behaviorPolicyRow.set("ENABLED_STATUS", behaviourEnginePolicyBean.getStatus()?MODULE_ENABLED:MODULE_DISABLED);
    }

    /**
     * Same add-or-update pattern for the ARW row. A null bean leaves the DataObject unchanged.
     */
    private void addOrUpdateARWPolicy(DataObject edrPreferenceDO, RansomwarePolicyBean ransomwarePolicyBean, Long customerID) throws DataAccessException {
        if (ransomwarePolicyBean != null) {
            Row arwPolicyRow = edrPreferenceDO.getRow("EDRARWPolicy");
            if (arwPolicyRow == null) {
                arwPolicyRow = new Row("EDRARWPolicy");
                arwPolicyRow.set("CUSTOMER_ID", customerID);
                populateARWPolicy(arwPolicyRow, ransomwarePolicyBean);
                edrPreferenceDO.addRow(arwPolicyRow);
            } else {
                populateARWPolicy(arwPolicyRow, ransomwarePolicyBean);
                edrPreferenceDO.updateRow(arwPolicyRow);
            }
        }
    }

    /**
     * Copies the bean's detection and prevention values as given and maps its boolean status to 1
     * or 0.
     */
    private void populateARWPolicy(Row arwPolicyRow, RansomwarePolicyBean ransomwarePolicyBean) {
        arwPolicyRow.set("ARW_DETECTION", ransomwarePolicyBean.getArwDetection());
        arwPolicyRow.set("ARW_PREVENTION", ransomwarePolicyBean.getArwPrevention());
        arwPolicyRow.set("ENABLED_STATUS", ransomwarePolicyBean.getStatus()?MODULE_ENABLED:MODULE_DISABLED);
    }

    /**
     * Stores 1 for true and 0 for false in ARW_UI_POPUP. If the detection row is missing, it is
     * created with moderate detection and audit prevention. Metadata is then rebuilt from the
     * stored rows. Errors are logged and not rethrown.
     */
    public void updateEDRPolicyUIPopUp(boolean popUpStatus, Long customerId) {
        int endUserNotificationStatus = popUpStatus?SHOW_POPUP_UI:HIDE_POPUP_UI;
        try {
            DataObject edrPreferenceDO = SyMUtil.getPersistence().get(getPreferenceSQ(customerId));
            Row detectionRow = edrPreferenceDO.getRow("EDRDetectionPolicy");
            if (detectionRow != null) {
                detectionRow.set("ARW_UI_POPUP", endUserNotificationStatus);
                edrPreferenceDO.updateRow(detectionRow);
            } else {
                detectionRow = new Row("EDRDetectionPolicy");
                detectionRow.set("ARW_DETECTION", ARW_DETECTION_MODERATE);
                detectionRow.set("ARW_PREVENTION", ARW_PREVENTION_AUDIT);
                detectionRow.set("ARW_UI_POPUP", endUserNotificationStatus);
                detectionRow.set("CUSTOMER_ID", customerId);
                edrPreferenceDO.addRow(detectionRow);
            }
            edrPreferenceDO = SyMUtil.getPersistence().update(edrPreferenceDO);
            populatePolicyMetaFromPreferenceDO(edrPreferenceDO, customerId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception in updating EDR policy ", e);
        }
    }

    /**
     * Rebuilds the full preferences bean from a DataObject loaded with getPreferenceSQ, using
     * defaults for any missing row, and publishes it. Unlike getEDRPolicy, it also sets the popup
     * status.
     */
    public void populatePolicyMetaFromPreferenceDO(DataObject edrPreferenceDO, Long customerId) throws DataAccessException, JsonProcessingException {

        EDRPreferencesBean edrPreferencesPolicy = new EDRPreferencesBean();
        edrPreferencesPolicy.setCustomerId(customerId);
        getOrDefaultARWPolicy(edrPreferencesPolicy, edrPreferenceDO);
        getOrDefaultMLPolicy(edrPreferencesPolicy, edrPreferenceDO);
        getOrDefaultBehaviorPolicy(edrPreferencesPolicy, edrPreferenceDO);
        getOrDefaultUIPopUpStatus(edrPreferencesPolicy, edrPreferenceDO);
        populateEDRPolicyMeta(edrPreferencesPolicy);
        return;
    }

    /**
     * The bean's JSON text is re-parsed into an org.json JSONObject, the type generatePolicyMeta
     * receives. The customer id is passed separately, taken from the bean.
     */
    private void populateEDRPolicyMeta(EDRPreferencesBean edrPreferencesBean) throws JsonProcessingException {

        String jsonString = edrPreferencesBean.toJSONObject().toString();
        JSONObject edrPreferenceJson = new JSONObject(jsonString);
        EDRPolicyHandler.getInstance().generatePolicyMeta(edrPreferenceJson, edrPreferencesBean.getCustomerId());
    }

    /**
     * Returns the three engine settings without the popup status. If loading fails, the error is
     * logged and the bean is returned holding only what was set before the failure, possibly no
     * sub-beans at all.
     */
    public EDRPreferencesBean getEDRPolicy(Long customerId) throws DataAccessException {
        EDRPreferencesBean edrPreferencesPolicy = new EDRPreferencesBean();
        try {
            DataObject edrPreferenceDO = SyMUtil.getPersistence().get(getPreferenceSQ(customerId));
            edrPreferencesPolicy.setCustomerId(customerId);
            getOrDefaultARWPolicy(edrPreferencesPolicy, edrPreferenceDO);
            getOrDefaultMLPolicy(edrPreferencesPolicy, edrPreferenceDO);
            getOrDefaultBehaviorPolicy(edrPreferencesPolicy, edrPreferenceDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception in updating EDR policy ", e);
        }
        return edrPreferencesPolicy;
    }

    /**
     * When the customer has no detection row this reports SHOW, even though a row created by
     * default stores HIDE.
     */
    private void getOrDefaultUIPopUpStatus(EDRPreferencesBean edrPreferencesPolicy, DataObject edrPreferenceDO) throws DataAccessException {
        Row detectionRow = edrPreferenceDO.getRow("EDRDetectionPolicy");
        if(detectionRow != null) {
            edrPreferencesPolicy.setNgav_ui_popup(detectionRow.getInt("ARW_UI_POPUP"));
        } else {
            edrPreferencesPolicy.setNgav_ui_popup(SHOW_POPUP_UI);
        }
    }

    /**
     * Any stored status other than 0 reads as enabled. A missing row reads as disabled.
     */
    private void getOrDefaultBehaviorPolicy(EDRPreferencesBean edrPreferencesPolicy, DataObject edrPreferenceDO) throws DataAccessException {
        Row beaviourRow = edrPreferenceDO.getRow("EDRBehaviorDetectionPolicy");
        BehaviourEnginePolicyBean behaviourEnginePolicyBean = new BehaviourEnginePolicyBean();
        if (beaviourRow != null) {
            behaviourEnginePolicyBean.setStatus(beaviourRow.getInt("ENABLED_STATUS") != MODULE_DISABLED);
        } else {
            behaviourEnginePolicyBean.setStatus(Boolean.FALSE);
        }
        edrPreferencesPolicy.setBehaviourEnginePolicy(behaviourEnginePolicyBean);
    }


    /**
     * With no ML row, the bean reports moderate detection, detect-only prevention and disabled.
     */
    private void getOrDefaultMLPolicy(EDRPreferencesBean edrPreferencesPolicy, DataObject edrPreferenceDO) throws DataAccessException {
        Row mlRow = edrPreferenceDO.getRow("EDRMLDetectionPolicy");
        MLEnginePolicyBean mlEnginePolicyBean = new MLEnginePolicyBean();
        if (mlRow != null) {
            mlEnginePolicyBean.setMlDetection(mlRow.getInt("ML_DETECTION"));
            mlEnginePolicyBean.setMlPrevention(mlRow.getInt("ML_PREVENTION"));
            mlEnginePolicyBean.setStatus(mlRow.getInt("ENABLED_STATUS") != MODULE_DISABLED);
        } else {
            mlEnginePolicyBean.setMlDetection(ML_DETECTION_MODERATE);
            mlEnginePolicyBean.setMlPrevention(ML_PREVENTION_DETECT);
            mlEnginePolicyBean.setStatus(Boolean.FALSE);
        }
        edrPreferencesPolicy.setMlEnginePolicyBean(mlEnginePolicyBean);
    }

    /**
     * With no ARW row, the bean reports moderate detection, audit prevention and disabled.
     */
    private void getOrDefaultARWPolicy(EDRPreferencesBean edrPreferencesPolicy, DataObject edrPreferenceDO) throws DataAccessException {
        Row arwRow = edrPreferenceDO.getRow("EDRARWPolicy");
        RansomwarePolicyBean ransomwarePolicyBean = new RansomwarePolicyBean();
        if (arwRow != null) {
            ransomwarePolicyBean.setArwDetection(arwRow.getInt("ARW_DETECTION"));
            ransomwarePolicyBean.setArwPrevention(arwRow.getInt("ARW_PREVENTION"));
            ransomwarePolicyBean.setStatus(arwRow.getInt("ENABLED_STATUS") != MODULE_DISABLED);
        } else {
            ransomwarePolicyBean.setArwDetection(ARW_DETECTION_MODERATE);
            ransomwarePolicyBean.setArwPrevention(ARW_PREVENTION_AUDIT);
            ransomwarePolicyBean.setStatus(Boolean.FALSE);
        }
        edrPreferencesPolicy.setRansomwarePolicyBean(ransomwarePolicyBean);
    }

    /**
     * Builds one query with CustomerInfo as the base table and each of the four policy tables
     * joined on CUSTOMER_ID, restricted to the given customer. All callers rely on the result
     * holding those tables so that getRow can find them by table name.
     */
    public SelectQuery getPreferenceSQ(Long customerID) {
        SelectQuery preferenceSQ = new SelectQueryImpl(new Table("CustomerInfo"));
        preferenceSQ.addSelectColumn(Column.getColumn("CustomerInfo", "*"));
        preferenceSQ.addSelectColumn(Column.getColumn("EDRDetectionPolicy", "*"));
        preferenceSQ.addSelectColumn(Column.getColumn("EDRARWPolicy", "*"));
        preferenceSQ.addSelectColumn(Column.getColumn("EDRMLDetectionPolicy", "*"));
        preferenceSQ.addSelectColumn(Column.getColumn("EDRBehaviorDetectionPolicy", "*"));
        preferenceSQ.addJoin(new Join("CustomerInfo", "EDRDetectionPolicy", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 1));
        preferenceSQ.addJoin(new Join("CustomerInfo", "EDRARWPolicy", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 1));
        preferenceSQ.addJoin(new Join("CustomerInfo", "EDRMLDetectionPolicy", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 1));
        preferenceSQ.addJoin(new Join("CustomerInfo", "EDRBehaviorDetectionPolicy", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 1));
        Criteria customerIDCri = new Criteria(new Column("CustomerInfo", "CUSTOMER_ID"), customerID, 0);
        preferenceSQ.setCriteria(customerIDCri);
        return preferenceSQ;
    }

    /**
     * Public entry that delegates to getNGAVDetectionPolicyDetails.
     */
    public EDRDetectionPolicyBean getNGAVPolicyStatusDetails(long customerId) {
        return getNGAVDetectionPolicyDetails(customerId);
    }

    /**
     * Reports raw stored integers rather than booleans. For a missing row the matching fields keep
     * whatever the new bean holds. It also adds exclusion counts, the ngav_disable_remarks
     * parameter and the addon disable reason. An exception at any step is logged, and the bean is
     * returned with only the fields set before it.
     */
    private EDRDetectionPolicyBean getNGAVDetectionPolicyDetails(long customerId) {

        EDRDetectionPolicyBean policyBean = new EDRDetectionPolicyBean();
        try {
            DataObject edrPreferenceDO = SyMUtil.getPersistence().get(getPreferenceSQ(customerId));
            Row detectionRow = edrPreferenceDO.getRow("EDRARWPolicy");
            if (detectionRow != null) {
                policyBean.setArwDetectionStatus(detectionRow.getInt("ENABLED_STATUS"));
                policyBean.setArwPreventionStatus(detectionRow.getInt("ARW_PREVENTION"));
            }
            detectionRow = edrPreferenceDO.getRow("EDRMLDetectionPolicy");
            if (detectionRow != null) {
                policyBean.setMlDetectionStatus(detectionRow.getInt("ENABLED_STATUS"));
                policyBean.setMlPreventionStatus(detectionRow.getInt("ML_PREVENTION"));
            }
            detectionRow = edrPreferenceDO.getRow("EDRBehaviorDetectionPolicy");
            if (detectionRow != null) {
                policyBean.setBehaviorDetectionStatus(detectionRow.getInt("ENABLED_STATUS"));
            }
            policyBean.setExclusionBean(EDRExclusionHandler.getInstance().getExclusionCountDetailsDetectionSourceWise(customerId));
            policyBean.setNgavDisableRemarks(EDRParamHandler.getInstance().getEDRParam("ngav_disable_remarks"));
            policyBean.setRemarks(EDRAddonService.getInstance().getEDRAddonDisableReason(customerId));
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while getting edrDetectionPolicyDetails", e);
        }
        return policyBean;
    }

    /**
     * Takes the customer from CustomerInfoUtil instead of a parameter. status must be non-null,
     * because it is unboxed. Exceptions propagate to the caller, and on success it always returns
     * true.
     */
    public Boolean modifyArwStatus(Boolean status) throws DataAccessException, JsonProcessingException {
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        DataObject edrPreferenceDO = SyMUtil.getPersistence().get(getInstance().getPreferenceSQ(customerId));
        Row arwPolicyRow = edrPreferenceDO.getRow("EDRARWPolicy");
        if (arwPolicyRow == null) {
            // A new row is built the same way as in populateDefaultArwPolicy: moderate detection
            // and prevention copied from the detection row or audit. The status comes from the
            // argument.
            arwPolicyRow = new Row("EDRARWPolicy");
            arwPolicyRow.set("CUSTOMER_ID", customerId);
            arwPolicyRow.set("ARW_DETECTION", ARW_DETECTION_MODERATE);
            Row detectionRow = edrPreferenceDO.getRow("EDRDetectionPolicy");
            if (detectionRow != null) {
                arwPolicyRow.set("ARW_PREVENTION", detectionRow.getInt("ARW_PREVENTION"));
            } else {
                arwPolicyRow.set("ARW_PREVENTION", ARW_PREVENTION_AUDIT);
            }
            arwPolicyRow.set("ENABLED_STATUS", status?MODULE_ENABLED:MODULE_DISABLED);
            edrPreferenceDO.addRow(arwPolicyRow);
        } else {
            // For an existing row only ENABLED_STATUS changes, and its detection and prevention
            // values are kept.
            arwPolicyRow.set("ENABLED_STATUS", status?MODULE_ENABLED:MODULE_DISABLED);
            edrPreferenceDO.updateRow(arwPolicyRow);
        }
        edrPreferenceDO = SyMUtil.getPersistence().update(edrPreferenceDO);
        // The metadata is rebuilt from the stored rows, so the other engines' current settings are
        // published too.
        getInstance().populatePolicyMetaFromPreferenceDO(edrPreferenceDO, customerId);
        return true;
    }

    /**
     * Writes one event for a status change and one for a prevention change. The prevention text
     * compares the new value with MODULE_ENABLED (1), the same number as ARW_PREVENTION_AUDIT. For
     * example, 1 to 3 logs "kill process", and 3 to 1 logs "audit only".
     */
    private void addArwPolicyChangesToEventLogs(int oldArwStatus, int newArwStatus, int oldArwPrevention, int newArwPrevention, Long customerID, Long userId) {
        if (oldArwStatus != newArwStatus) {
            // The engine name and the new state are joined with "@@@" into a single remarks
            // argument.
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 4, 476, "dc.edr.detection_status.change.success.remarks", I18N.getMsg("dc.edr.common.RANSOMWARE_ENGINE", null)+"@@@"+(newArwStatus==MODULE_ENABLED?"enabled":"disabled")));
        }
        if (oldArwPrevention != newArwPrevention) {
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 4, 473, "dc.edr.detection_type.change.success.remarks_new", I18N.getMsg("dc.edr.common.RANSOMWARE_ENGINE", null)+"@@@"+(newArwPrevention==MODULE_ENABLED?"audit only":"kill process")));
        }
    }

    /**
     * Same pattern as the ARW events. A new ML prevention of 1 is described as "audit only" and
     * any other value as "prevent mode".
     */
    private void addMlPolicyChangesToEventLogs(int oldMlStatus, int newMlStatus, int oldMlPrevention, int newMlPrevention, Long customerID, Long userId) {
        if (oldMlStatus != newMlStatus) {
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 4, 476, "dc.edr.detection_status.change.success.remarks", I18N.getMsg("dc.edr.common.ML_ENGINE", null)+"@@@"+(newMlStatus==MODULE_ENABLED?"enabled":"disabled")));
        }
        if (oldMlPrevention != newMlPrevention) {
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 4, 473, "dc.edr.detection_type.change.success.remarks_new", I18N.getMsg("dc.edr.common.ML_ENGINE", null)+"@@@"+(newMlPrevention==MODULE_ENABLED?"audit only":"prevent mode")));
        }
    }

    /**
     * Behaviour has no prevention setting, so only a change in status is logged.
     */
    private void addBehaviourPolicyChangesToEventLogs(int oldBehaviourStatus, int newBehaviourStatus, Long customerID, Long userId) {
        if (oldBehaviourStatus != newBehaviourStatus) {
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 4, 476, "dc.edr.detection_status.change.success.remarks", I18N.getMsg("dc.edr.common.BEHAVIOR_ENGINE", null)+"@@@"+(newBehaviourStatus==MODULE_ENABLED?"enabled":"disabled")));
        }
    }
}
