/*
 * Keeps one ARW policy row per customer in the EDRDetectionPolicy table and mirrors it into an
 * edr-policy.json file for that customer. Each method that writes the row builds an EDRPolicyBean
 * and passes it through populateEDRPolicyMeta to generatePolicyMeta. That step writes the JSON
 * file and then registers it with EDRMetaDataGenerator, so the file follows each database change
 * that succeeds. Reads go through getEDRPolicy, which falls back to built-in defaults when no row
 * exists. The database methods catch and log their exceptions rather than throwing, so callers get
 * no failure signal.
 */
package com.me.edr.core.policy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.EDRPolicyBean;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRPolicyHandler {

    /**
     * Detection levels stored in ARW_DETECTION; new rows and the no-row fallback both use
     * DETECTION_MODERATE.
     */
    public static final int DETECTION_MODERATE = 2;
    public static final int DETECTION_AGGRESSIVE = 1;

    /**
     * Prevention levels stored in ARW_PREVENTION; getARWPreventionString reports only
     * PREVENTION_AUDIT as audit and the other two as killing.
     */
    public static final int PREVENTION_AUDIT = 1;
    public static final int PREVENTION_DISABLE_ONLY = 2;
    public static final int PREVENTION_DISABLE_RESTORE = 3;

    /**
     * Values for ARW_UI_POPUP; updateEDRPolicyUIPopUp maps true to SHOW_POPUP_UI (1) and false to
     * HIDE_POPUP_UI (0).
     */
    public static final int SHOW_POPUP_UI = 1;
    public static final int HIDE_POPUP_UI = 0;

    private static Logger logger = Logger.getLogger("EDRComponentRegistrationLogger"); 
    private static EDRPolicyHandler handler;

    private EDRPolicyHandler() {

    }

    /**
     * Lazily creates the shared handler on first call; the handler holds no per-instance state.
     */
    public static EDRPolicyHandler getInstance() {
        if (handler == null) {
            handler = new EDRPolicyHandler();
        }
        return handler;
    }

    /**
     * Inserts the default row (moderate detection, audit-only prevention, popup hidden) only when
     * the customer has none, so a repeat call for the same customer changes nothing and rewrites
     * no file. After the insert the same defaults are written to the customer's policy file.
     */
    public void populateDefaultPolicy(Long customerId) {

        try {
            Criteria cCustomerId = new Criteria(new Column("EDRDetectionPolicy", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("EDRDetectionPolicy", cCustomerId);
            if (DO.isEmpty()) {
                Row edrRow = new Row("EDRDetectionPolicy");

                edrRow.set("ARW_DETECTION", DETECTION_MODERATE);
                edrRow.set("ARW_PREVENTION", PREVENTION_AUDIT);
                edrRow.set("ARW_UI_POPUP", HIDE_POPUP_UI);
                edrRow.set("CUSTOMER_ID", customerId);

                DO.addRow(edrRow);
                SyMUtil.getPersistence().add(DO);

                EDRPolicyBean edrPolicyBean = new EDRPolicyBean();
                edrPolicyBean.setArw_detection(DETECTION_MODERATE);
                edrPolicyBean.setArw_prevention(PREVENTION_AUDIT);
                edrPolicyBean.setArw_ui_popup(HIDE_POPUP_UI);
                edrPolicyBean.setCustomerId(customerId);
                populateEDRPolicyMeta(edrPolicyBean);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding default policy value", e);
        }
    }

    /**
     * Overwrites only the detection and prevention columns of the stored row, leaving ARW_UI_POPUP
     * as stored. The policy file is then regenerated from the bean as passed, so its popup value
     * is whatever the caller set.
     */
    public void updateEDRPolicy(EDRPolicyBean edrPolicyBean, Long userId) {
        
        try {
            Criteria cCustomerId = new Criteria(new Column("EDRDetectionPolicy", "CUSTOMER_ID"), edrPolicyBean.getCustomerId(), QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("EDRDetectionPolicy", cCustomerId);
            Row edrRow = DO.getRow("EDRDetectionPolicy");
            edrRow.set("ARW_DETECTION", edrPolicyBean.getArw_detection());
            edrRow.set("ARW_PREVENTION", edrPolicyBean.getArw_prevention());

            DO.updateRow(edrRow);
            SyMUtil.getPersistence().update(DO);
            // Reached only after the database update returns; a persistence exception skips the
            // file through the catch.
            populateEDRPolicyMeta(edrPolicyBean);

        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception in updating EDR policy ", e);
        }
    }
    
    /**
     * Changes only the popup flag, then fills the bean from the row's stored detection and
     * prevention so the regenerated file still carries the full policy. For example, true over a
     * row holding 1 and 3 gives a file with popup 1, detection 1, prevention 3.
     */
    public void updateEDRPolicyUIPopUp(boolean popUpStatus, Long customerId) {

        int endUserNotificationStatus = HIDE_POPUP_UI;
        if (popUpStatus) {
            endUserNotificationStatus = SHOW_POPUP_UI;
        }
        EDRPolicyBean edrPolicyBean = new EDRPolicyBean();

        try {

            Criteria cCustomerId = new Criteria(new Column("EDRDetectionPolicy", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("EDRDetectionPolicy", cCustomerId);

            if (!DO.isEmpty()) {

                Row edrRow = DO.getRow("EDRDetectionPolicy");
                edrRow.set("ARW_UI_POPUP", endUserNotificationStatus);
                
                edrPolicyBean.setArw_ui_popup(endUserNotificationStatus);
                edrPolicyBean.setArw_detection(edrRow.getInt("ARW_DETECTION"));
                edrPolicyBean.setArw_prevention(edrRow.getInt("ARW_PREVENTION"));
                edrPolicyBean.setCustomerId(customerId);

                DO.updateRow(edrRow);
                SyMUtil.getPersistence().update(DO);
            }
            populateEDRPolicyMeta(edrPolicyBean);



        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception in updating EDR policy ", e);
        }
    }

    /**
     * Serialises the bean with its own toJSONObject and uses the bean's customer id to choose the
     * target folder.
     */
    private void populateEDRPolicyMeta(EDRPolicyBean edrPolicyBean) {
        JSONObject policyJSON = edrPolicyBean.toJSONObject();
        generatePolicyMeta(policyJSON, edrPolicyBean.getCustomerId());
    }

    /**
     * Writes the payload to edr-policy.json under the customer's absolute EDR folder, then
     * registers that file by its context path under the EDRPolicyMeta key. The write comes first,
     * so a failing write skips the registration through the catch.
     */
    public void generatePolicyMeta(JSONObject payload, long customerId) {

        try {
            String absoluteFilePath = EDRMetaDataGenerator.getInstance().getClientDataEDRAbsolutePath(customerId) + File.separator + "edr-policy.json";
            String metaFilePath = EDRMetaDataGenerator.getInstance().getClientDataEDRContextPath(customerId) + File.separator + "edr-policy.json";

            ApiFactoryProvider.getFileAccessAPI().writeFile(absoluteFilePath, payload.toString().getBytes());
            EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("EDRPolicyMeta", metaFilePath, "edr-policy.json", customerId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while generatePolicyMeta: ", e);
        }

    }

    /**
     * Returns the stored values when a row exists; otherwise returns defaults (moderate, audit,
     * popup shown) without inserting a row. After an exception the bean is returned as far as it
     * had been filled.
     */
    public EDRPolicyBean getEDRPolicy(Long customerId) {

        EDRPolicyBean policy = new EDRPolicyBean();
        try {

            Criteria cCustomerId = new Criteria(new Column("EDRDetectionPolicy", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject DO = SyMUtil.getPersistence().get("EDRDetectionPolicy", cCustomerId);

            if (!DO.isEmpty()) {

                Row edrRow = DO.getRow("EDRDetectionPolicy");
                policy.setArw_detection((Integer) edrRow.get("ARW_DETECTION"));
                policy.setArw_prevention((Integer) edrRow.get("ARW_PREVENTION"));
                policy.setArw_ui_popup((Integer) edrRow.get("ARW_UI_POPUP"));
                policy.setCustomerId(customerId);
            } else {
                EDRPolicyBean edrPolicyBean = new EDRPolicyBean();

                edrPolicyBean.setArw_detection(DETECTION_MODERATE);
                edrPolicyBean.setArw_prevention(PREVENTION_AUDIT);
                edrPolicyBean.setArw_ui_popup(SHOW_POPUP_UI);
                edrPolicyBean.setCustomerId(customerId);
                policy = edrPolicyBean;
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception in updating EDR policy ", e);
        }

        return policy;
    }
    
    /**
     * Maps PREVENTION_AUDIT to "audit only"; every other value, including PREVENTION_DISABLE_ONLY
     * and PREVENTION_DISABLE_RESTORE, yields "kill process".
     */
    public String getARWPreventionString(EDRPolicyBean policyBean) {
        if(policyBean.getArw_prevention() == EDRPolicyHandler.PREVENTION_AUDIT) {
            return "audit only";
        } else {
            return "kill process";
        }
    }
}
