/*
 * One-time migration that writes exclusion files for the current customer when EDR tasks are
 * allowed and the EXCLUSION_MIGRATION param is still "1". It writes one exclusion collection file
 * per EdrConfig row under the customer's exclusion directory, saves the config rows as
 * exclusion-change.json, updates core metadata, then writes the trash JSON. The param is set to
 * "2" after every step finishes and to "3" when any step throws. Either way later runs skip,
 * because only "1" is eligible.
 */
package com.me.edr.core.service;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.config.EDRConfigurationBean;
import com.me.edr.core.Exclusion.EDRExclusionConstant;
import com.me.edr.core.Exclusion.EDRExclusionHandler;
import com.me.edr.core.edrconfig.EDRConfigHandler;
import com.me.edr.core.util.EDRParamHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;
import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRMigrationService implements SchedulerExecutionInterface {

    static Logger logger = Logger.getLogger("EDRCommonLogger");

    /**
     * Param key whose values "1", "2" and "3" mean yet to start, success and failure.
     */
    static final String EXCLUSION_MIGRATION = "EXCLUSION_MIGRATION";
    static final String EXCLUSION_MIGRATION_YET_TO_START = "1";
    static final String EXCLUSION_MIGRATION_SUCCESS = "2";
    static final String EXCLUSION_MIGRATION_FAILURE = "3";

    private boolean isExclusionMigrationEligible() {
        // Any other value makes the migration ineligible, including a missing param, since equals
        // returns false for null.
        return EXCLUSION_MIGRATION_YET_TO_START.equals(EDRParamHandler.getInstance().getEDRParam(EXCLUSION_MIGRATION));
    }

    private void generateExclusionTrash(Long customerID) throws Exception {
        // Generate Trash JSON
        EDRExclusionHandler.getInstance().generateTrashJSON(customerID);
    }

    private void generateExclusion(Long customerID) throws Exception {
        DataObject edrConfigDo = getEDRConfigForExclusion(customerID);
        String exclusionDir = EDRExclusionHandler.getInstance().getExclusionDirPath(customerID);

        // generate bulk exclusions collection file at EDR_DIR
        EDRConfigurationBean edrConfigurationBean = new EDRConfigurationBean();
        edrConfigurationBean.setCustomerID(customerID);
        // Each per-config file lands at exclusionDir/edrCfgID/edr-exclusion.json; for example,
        // config 12 gives exclusionDir/12/edr-exclusion.json.
        edrConfigurationBean.setCollectionFileName("edr-exclusion.json");

        /*
         * Generate Exclusion collection per multiple edr config
         */
        if (!edrConfigDo.isEmpty()) {
            Iterator edrConfigItr = edrConfigDo.getRows("EdrConfig");
            Row edrConfig = null;
            Long edrCfgID;
            while (edrConfigItr.hasNext()) {
                edrConfig = (Row) edrConfigItr.next();
                edrCfgID = edrConfig.getLong("EDR_CONFIG_ID");
                SelectQuery query = EDRExclusionHandler.getInstance().getEdrConfigSQ();
                // Narrows the query to one config ID and the customer, so each file holds only
                // that config's exclusions.
                query.setCriteria(EDRConfigHandler.getInstance().getCfgAndCustomerCriteria(edrCfgID, customerID));
                DataObject edrExclusionDo = SyMUtil.getPersistence().get(query);
                EDRExclusionHandler.getInstance().generateExclusionsJSON(edrExclusionDo, exclusionDir + File.separator + edrCfgID + File.separator + edrConfigurationBean.getCollectionFileName());
            }

            // Built from the whole config DataObject, not from the per-config exclusion rows.
            JSONObject metaDataJSON = Do2JsonConverter.getJsonObject(edrConfigDo);

            // Save the exclusion config file at EDR_DIR
            ApiFactoryProvider.getFileAccessAPI().writeFile(exclusionDir + File.separator + "exclusion-change.json", metaDataJSON.toString().getBytes());

            // Generate post meta update
            EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("Exclusion_Modified", EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID) + File.separator + "exclusion-change.json", "exclusion-change.json", customerID);
        }
    }

    private DataObject getEDRConfigForExclusion(Long customerID) throws Exception {
        return EDRConfigHandler.getInstance().getEdrCollectionConfig(customerID, EDRExclusionConstant.EXCLUSION_CONFIG_ID);
    }

    @Override
    public void executeTask(Properties properties) {
        createPPMExclusionFiles();
    }

    /**
     * Runs generateExclusion before generateExclusionTrash for the customer ID from
     * CustomerInfoUtil; a throw in either step skips everything after it.
     */
    public void createPPMExclusionFiles() {
        try {
            logger.log(Level.INFO, "EDR Migration Service Start");
            if (EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed() && isExclusionMigrationEligible()) {
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                generateExclusion(customerID);
                generateExclusionTrash(customerID);
                // Reached only when both generation steps complete without throwing.
                EDRParamHandler.getInstance().addOrUpdateEDRParams(EXCLUSION_MIGRATION, EXCLUSION_MIGRATION_SUCCESS);
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception in Migrating Exclusions", exception);
            // Recording "3" leaves the param no longer "1", so this task will not retry on its
            // own.
            EDRParamHandler.getInstance().addOrUpdateEDRParams(EXCLUSION_MIGRATION, EXCLUSION_MIGRATION_FAILURE);
        }
    }
}
