/*
 * Drives EDR metadata generation for customers, computing each customer's EDR client-data folder
 * and passing work to two places. The core metadata work (database rows and their JSON file) goes
 * to EDRMetaDataUtil. Master and customer metadata work goes to the implementation returned by
 * EDRApiFactoryProvider.getEDRDCMetaDataAPI(). Each wrapper around that API catches and logs
 * exceptions, so callers are never told when a step fails.
 */
package com.me.edr.framework.metadata;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRMetaDataGenerator{
    
    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static EDRMetaDataGenerator handler;
    
	public static EDRMetaDataGenerator getInstance() {
        if(handler == null) {
            handler = new EDRMetaDataGenerator();
        }
        return handler;
    }
    
    /**
     * For customer 5 this yields the web-app parent directory followed by "client-data/5/edr".
     */
    public String getClientDataEDRAbsolutePath(Long customerID) {
        return EDRMetaDataUtil.getInstance().getDCWebAppParentDir() + File.separator+getClientDataEDRContextPath(customerID);
    }

    /**
     * The literals match CLIENT_DATA_FOLDER and EDR_FOLDER; on Unix-like systems customer 5 gives
     * "client-data/5/edr".
     */
    public String getClientDataEDRContextPath(Long customerID) {
        return "client-data" + File.separator + customerID+ File.separator + "edr";
    } 
    
    public void updateAndGenerateEDRCoreMeta(String metaFileKey, String metaFilePath, String metaFileName, Long customerID) {
        EDRMetaDataUtil.getInstance().addOrUpdateEDRCoreMetaData(metaFileKey, metaFilePath, metaFileName, customerID);
        // Runs after the row is saved so the regenerated JSON includes the new or updated entry.
        generateEDRCoreMeta(customerID);
    }
    
    public void generateEDRCoreMeta(Long customerID) {
        EDRMetaDataUtil.getInstance().generateEDRCoreClientMeta(customerID);
    }
    
    /**
     * Any exception from the metadata API is logged and swallowed.
     */
    public void updateAndGenerateCustomerMetaJSON(String metaFileKey,Long customerID){
    	try{
    	    EDRApiFactoryProvider.getEDRDCMetaDataAPI().updateAndGenerateCustomerMeta(metaFileKey, customerID);
    	}
    	catch(Exception exp){
    		logger.log(Level.SEVERE,"Exception occurred in EDRMetaDataGenerator",exp);
    	}
    } 
    
    protected void updateAndGenerateDCMasterMeta(Long customerID) {
        // The repository is updated before the master metadata is generated, so generation reads
        // the updated state; a failure in the first step is only logged and the second still runs.
        updateDCMasterRepository(customerID);
        generateDCMasterRepository(customerID);
    }
    
    protected void updateDCMasterRepository(Long customerID) {
        try{
            EDRApiFactoryProvider.getEDRDCMetaDataAPI().addOrUpdateMasterRepository(customerID);
        } catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in EDRMetaDataGenerator",exp);
        }
    }
    
    protected void generateDCMasterRepository(Long customerID) {
        try{
            EDRApiFactoryProvider.getEDRDCMetaDataAPI().generateMasterMeta(customerID);
        } catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in EDRMetaDataGenerator",exp);
        }
    }

    private void removeAndGenerateCustomerMetaJSON(String metaFileKey, Long customerID) {
        try{
            EDRApiFactoryProvider.getEDRDCMetaDataAPI().removeAndGenerateCustomerMeta(metaFileKey, customerID);
        }
        catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in EDRMetaDataGenerator",exp);
        }
    }

    public void generateDefaultEDRMetaData() {
        try{
            // ensure each customer's EDR client-data folder exists, then regenerate its meta files
            for(Long customerID : CustomerInfoUtil.getInstance().getCustomerIdsFromDB()){ 
                String clientDataEDRPath = EDRMetaDataGenerator.getInstance().getClientDataEDRAbsolutePath(customerID);
                // The directory is created only when missing, so repeated runs leave existing
                // folders alone.
                if(!ApiFactoryProvider.getFileAccessAPI().isDirectory(clientDataEDRPath)){
                    ApiFactoryProvider.getFileAccessAPI().createDirectory(clientDataEDRPath);
                }
                
                EDRMetaDataGenerator.getInstance().generateEDRCoreMeta(customerID);
                // generateEDRCoreMeta refreshes this entry only when the customer has EDRMetaData
                // rows; this call makes it run for every customer.
                EDRMetaDataGenerator.getInstance().updateAndGenerateCustomerMetaJSON(EDRMetaDataConstants.EDR_META_DATA,customerID);
            }			
    		logger.log(Level.INFO,"EDR Meta Data generation completed " );		
		}
       	catch(Exception exp){
    		logger.log(Level.SEVERE,"Exception in EDR Meta Data generation " , exp);
        }
    }
    
}
