/*
 * Writes per-customer JSON files for EDR clients. edr-resources.json lists the computers and
 * static custom groups EDR is enabled for, and edr-glb-settings.json holds the addon status. Each
 * writer saves the file under the customer's absolute client-data path. It then registers the
 * matching context path with EDRMetaDataGenerator, so the file exists before its entry is updated.
 * The generate methods log errors instead of throwing them, and the startup pass creates the
 * global file only for customers that lack it.
 */
package com.me.edr.core.addon;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRSEMetaDataGenerator {
    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    private static EDRSEMetaDataGenerator edrSEMetaDataGenerator = null;

    public static EDRSEMetaDataGenerator getInstance(){
        if (edrSEMetaDataGenerator == null) {
            edrSEMetaDataGenerator = new EDRSEMetaDataGenerator();
        }
        return edrSEMetaDataGenerator;
    }

    /**
     * For enable type 2 the file gets {"0":[...],"1":[...],"5":[...]}. Any other value writes an
     * empty object "{}", so clients then see no selected resources.
     */
    public void generateSEResourcesMeta(Long customerID, int enableType) {
        try {
            JSONObject edrResourcesJSON = new JSONObject();
            // enable type 2: enabled only for selected resources
            if(enableType == 2) {
                edrResourcesJSON = getSelectedResMeta(customerID);
            }
            generateEDRSelectedResourcesMeta(edrResourcesJSON, customerID);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred in EDRSelectiveEnableHandler", e);
        }
    }

// For All Types
    public void generateEDRSelectedResourcesMeta(JSONObject edrResourcesJSON, long customerId) {
        try {
            String absoluteFilePath = EDRMetaDataGenerator.getInstance().getClientDataEDRAbsolutePath(customerId) + File.separator+"edr-resources.json";
            String metaFilePath = EDRMetaDataGenerator.getInstance().getClientDataEDRContextPath(customerId) + File.separator + "edr-resources.json";
            // getBytes() with no argument encodes the text in the platform default charset.
            ApiFactoryProvider.getFileAccessAPI().writeFile(absoluteFilePath, edrResourcesJSON.toString().getBytes());
            EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("EDRResourcesMeta",metaFilePath,"edr-resources.json",customerId);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Caught exception while generateEDRResourceMeta: ",e);
        }
    }
    /**
     * Reads the addon status each time it is called and overwrites any existing global settings
     * file.
     */
    public void generateEDRGlobalMeta(long customerId) {
        try {
            JSONObject edrResourcesJSON = getEDRGlbSettingMeta(customerId);
            String absoluteFilePath = EDRMetaDataGenerator.getInstance().getClientDataEDRAbsolutePath(customerId) + File.separator+"edr-glb-settings.json";
            String metaFilePath = EDRMetaDataGenerator.getInstance().getClientDataEDRContextPath(customerId) + File.separator + "edr-glb-settings.json";
            ApiFactoryProvider.getFileAccessAPI().writeFile(absoluteFilePath, edrResourcesJSON.toString().getBytes());
            EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("EDRGlobalMeta",metaFilePath,"edr-glb-settings.json",customerId);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Caught exception while generateEDRGlobalMeta: ", e);
        }
    }

    /**
     * The numeric addon status is stored as text; for example, status 1 becomes "1".
     */
    private JSONObject getEDRGlbSettingMeta(long customerID) throws Exception {
        JSONObject edrGlbMeta = new JSONObject();
        Integer edrAddonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID);
        edrGlbMeta.put("isAddonEnableForAll", edrAddonStatus.toString());
        return edrGlbMeta;
    }

    /**
     * Loads the customer's EDRManagedResources rows joined to CustomGroup on RESOURCE_ID, then
     * splits them in memory. Computer rows go under key "0". Custom-group rows go under "1" or "5"
     * by GROUP_CATEGORY, and any other category is dropped. For example, a type-101 row with id
     * 500 and category 5 ends up as "5":[500].
     */
    public JSONObject getSelectedResMeta(long customerID) throws DataAccessException {
        JSONObject resMetaObj = new JSONObject();
        JSONArray comResArray = new JSONArray();
        JSONArray staticCGArray = new JSONArray();
        JSONArray staticUniqueCGArray = new JSONArray();
        JSONArray dynamicCGArray = new JSONArray();

        SelectQuery sQ = new SelectQueryImpl(new Table("EDRManagedResources"));
        sQ.addSelectColumn(new Column("EDRManagedResources", "*"));
        sQ.addSelectColumn(new Column("CustomGroup", "*"));
        sQ.addJoin(new Join("EDRManagedResources", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        sQ.setCriteria(new Criteria(new Column("EDRManagedResources", "CUSTOMER_ID"), customerID, 0));
        DataObject dO = SyMUtil.getPersistence().get(sQ);

        // resource type 1: computers
        Iterator comResIt = dO.getRows("EDRManagedResources", new Criteria(new Column("EDRManagedResources", "RESOURCE_TYPE"), "1", 0));

        while (comResIt.hasNext()) {
            comResArray.put(((Row) comResIt.next()).get("RESOURCE_ID"));
        }

        // resource type 101: custom groups
        Iterator cgResIt = dO.getRows("EDRManagedResources", new Criteria(new Column("EDRManagedResources", "RESOURCE_TYPE"), "101", 0));

        while (cgResIt.hasNext()) {
            // Expects every type-101 row to have a CustomGroup row. If one is missing, cgRow is
            // null and the runtime exception reaches generateSEResourcesMeta, which logs it and
            // writes no file.
            long resID = (Long) ((Row) cgResIt.next()).get("RESOURCE_ID");
            Row cgRow = dO.getRow("CustomGroup", new Criteria(new Column("CustomGroup", "RESOURCE_ID"), resID, 0));
            int cgCategory = (int) (Integer) cgRow.get("GROUP_CATEGORY");
            if (cgCategory == 1) {
                staticCGArray.put(resID);
            } else if (cgCategory == 5) {
                staticUniqueCGArray.put(resID);
            }
        }
        // Keys are strings. Computers go under "0" even though their resource type is 1.
        resMetaObj.put("0", comResArray);
        resMetaObj.put("1", staticCGArray);
        resMetaObj.put("5", staticUniqueCGArray);
        return resMetaObj;
    }

    /**
     * Goes through every customer id from the database and generates only where the global file is
     * missing, so existing files are never overwritten here. generateEDRGlobalMeta handles errors
     * itself, so one failing customer does not stop the loop. A SyMException from fetching the ids
     * is passed to the caller.
     */
    public void generateEDRGlobalMetaOnStartup() throws SyMException {
        Long[] customerIDs = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
        for (Long customerID : customerIDs) {
            String globalMetaFilePath = EDRMetaDataGenerator.getInstance().getClientDataEDRAbsolutePath(customerID) + File.separator + "edr-glb-settings.json";
            if(!ApiFactoryProvider.getFileAccessAPI().isFileExists(globalMetaFilePath)) {
                generateEDRGlobalMeta(customerID);
            }
        }
    }

}
