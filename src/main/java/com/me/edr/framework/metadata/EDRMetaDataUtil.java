/*
 * Stores EDR metadata records in the EDRMetaData table, one per file key and customer, and
 * publishes them as a JSON file in the customer's client-data folder. addOrUpdateEDRCoreMetaData
 * upserts a record. generateEDRCoreClientMeta then reads all of the customer's records, writes
 * them to edr-meta-data.json and asks EDRMetaDataGenerator to refresh the customer metadata entry.
 * Paths are rooted at a directory derived from the "server.home" system property, which differs
 * between SAS and other deployments. Failures are logged rather than thrown.
 */
package com.me.edr.framework.metadata;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.util.EDRDBUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRMetaDataUtil {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EDRMetaDataUtil metaDataUtil = null;
    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    

	public static EDRMetaDataUtil getInstance() {
		if(metaDataUtil == null) {
			metaDataUtil = new EDRMetaDataUtil();
		}
		return metaDataUtil;
	}


    /**
     * With server.home "/x/server", SAS returns "/x", while other deployments return
     * "/x/server/webapps/DesktopCentral".
     */
    public String getDCWebAppParentDir() {
        String serverHome;
        serverHome = System.getProperty("server.home");
        if(CustomerInfoUtil.getInstance().isSAS()){
            serverHome = new File(serverHome).getParent();
        }else{
            serverHome = serverHome + File.separator + "webapps" + File.separator + "DesktopCentral";
        }
        return serverHome;
    }

    /**
     * Both called methods already catch their own exceptions; this outer catch only covers
     * anything that escapes them.
     */
    public void updateAndGenerateEDRCoreMetaData(String metaFileKey, String metaFilePath, String metaFileName, Long customerID) {
        try{
            addOrUpdateEDRCoreMetaData(metaFileKey, metaFilePath, metaFileName, customerID);
            generateEDRCoreClientMeta(customerID);
        } catch(Exception exp){
            logger.log(Level.SEVERE,"[METADATA] Exception occurred in EDRMetaDataGenerator",exp);
        }
    }


    public String getEDRClientDataParentDir(Long customerID) {
        // For customer 5 this is the web-app parent directory followed by "client-data/5".
        return getDCWebAppParentDir() + File.separator + EDRMetaDataConstants.CLIENT_DATA_FOLDER + File.separator + customerID;
    }

    /**
     * Upserts the record identified by file key and customer: inserts when none exists, otherwise
     * rewrites path, name and MODIFIED_TIME.
     */
    public void addOrUpdateEDRCoreMetaData(String metaFileKey, String metaFilePath, String metaFileName, Long customerID) {
        try{
            DataObject resultDO = getEDRCoreMetaData(metaFileKey, customerID);
            logger.log(Level.INFO,"[METADATA] EDR MetaData File Name : {0}", new Object[]{metaFileKey});
            // If the lookup failed, resultDO is null, and the resulting exception is caught below
            // and only logged.
            if(resultDO.isEmpty()){
                Row metaDataRow = new Row("EDRMetaData");
                metaDataRow.set("FILE_KEY", metaFileKey);
                metaDataRow.set("FILE_PATH", metaFilePath);
                metaDataRow.set("FILE_NAME", metaFileName);
                metaDataRow.set("MODIFIED_TIME", SyMUtil.getCurrentTime());
                metaDataRow.set("CUSTOMER_ID",customerID);
                resultDO.addRow(metaDataRow);
                EDRDBUtil.getPersistenceLite().add(resultDO);
            }else{
                Row metaDataRow = resultDO.getRow("EDRMetaData");
                metaDataRow.set("FILE_KEY", metaFileKey);
                metaDataRow.set("FILE_PATH", metaFilePath);
                metaDataRow.set("FILE_NAME", metaFileName);
                metaDataRow.set("MODIFIED_TIME", SyMUtil.getCurrentTime());
                metaDataRow.set("CUSTOMER_ID",customerID);
                resultDO.updateRow(metaDataRow);
                EDRDBUtil.getPersistenceLite().update(resultDO);
            }
        }catch(Exception exp){
            logger.log(Level.SEVERE,"[METADATA] Exception occurred in EDRMetaDataUtil while updating MetaData",exp);
        }
    }

   

    /**
     * Returns null when the query throws, so callers must expect null as well as an empty result.
     */
    private DataObject getEDRCoreMetaData(String metaFileKey, Long customerID){
        DataObject dataObject = null;
        try{
            Criteria customerCriteri = new Criteria(Column.getColumn("EDRMetaData", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL, false);
            Criteria fileKeyCriteria = new Criteria(Column.getColumn("EDRMetaData", "FILE_KEY"), metaFileKey, QueryConstants.EQUAL, false);
            dataObject = EDRDBUtil.getPersistenceLite().get("EDRMetaData", fileKeyCriteria.and(customerCriteri));
        }
        catch (Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in EDRMetaDataUtil while updating MetaData",exp);
        }
        return dataObject;
    }


    /**
     * Exports every EDRMetaData record of the customer as {"metadata": [...]} to
     * edr-meta-data.json.
     */
    public void generateEDRCoreClientMeta(Long customerID) {
        try {
            DataObject dataObject = EDRDBUtil.getPersistenceLite().get("EDRMetaData", getEDRCoreMetaCustomerCriteria(customerID));
            // With no records, no file is written and an existing file is left untouched.
            if(!dataObject.isEmpty()){
                String metaDataJsonPath = getEDRCoreMetaJsonFilePath(customerID);
                JSONObject metadataJSON = Do2JsonConverter.getJsonObject(dataObject);
                // Reads the record array that the converter placed under the "edrmetadata" key.
                JSONArray metadataArray=metadataJSON.getJSONArray("edrmetadata");
                JSONObject jb = new JSONObject().put("metadata",metadataArray);
                // String.getBytes() uses the platform default charset.
                ApiFactoryProvider.getFileAccessAPI().writeFile(metaDataJsonPath, jb.toString().getBytes());
                // Runs only after the file is written, so the customer metadata refresh covers the
                // new content.
                EDRMetaDataGenerator.getInstance().updateAndGenerateCustomerMetaJSON(EDRMetaDataConstants.EDR_META_DATA,customerID);
            }
        } catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in EDRMetaDataUtil",exp);
        }
    }


    private Criteria getEDRCoreMetaCustomerCriteria(Long customerID) {
        return new Criteria(Column.getColumn("EDRMetaData", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL, false);
    }


    public String getEDRCoreMetaJsonFilePath(Long customerID) {
        return getEDRClientDataParentDir(customerID) + File.separator + EDRMetaDataConstants.EDR_META_DATA_JSON;
    }


    /**
     * Computes the same directory as getDCWebAppParentDir and also logs the raw server.home value.
     */
    public String getClientDataParentDir() {
        String serverHome = System.getProperty("server.home");
        logger.log(Level.INFO,"Server Home from System props: {0} ",new Object[]{serverHome});
        if(CustomerInfoUtil.getInstance().isSAS()){
            serverHome = new File(serverHome).getParent();
        }else{
            serverHome = serverHome + File.separator + "webapps" + File.separator + "DesktopCentral";
        }
        return serverHome;
    }


    public String getEdrMetaFilePath(Long customerID) {
        // Relative path, for example "client-data/5/edr/exclusion" for customer 5 on Unix-like
        // systems.
        return EDRMetaDataConstants.CLIENT_DATA_FOLDER + File.separator + customerID + File.separator + EDRMetaDataConstants.EDR_FOLDER+File.separator+"exclusion";
    }
    
}
