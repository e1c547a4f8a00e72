/*
 * Hands collection-folder lookup and XML generation to an implementation class loaded by name at
 * run time, so only EDRDCConfigMetaDataInterface is needed at compile time. getInstance creates
 * one shared handler on first use. Each call builds a new delegate, and any failure in loading it
 * or in the delegated call is logged and swallowed.
 */
package com.me.edr.core.configuration;

import com.adventnet.persistence.DataObject;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRDCMetaDataHandler {

    static Logger logger = Logger.getLogger("EDRExclusionLogger");
    private static EDRDCMetaDataHandler handler;

    public static EDRDCMetaDataHandler getInstance() {
        if (handler == null) {
            handler = new EDRDCMetaDataHandler();
        }
        return handler;
    }
    
    public List getDeployedCollectionFolders(Long collectionID, Long customerId){
        List data = null;
        try {
            // The class is resolved and instantiated by reflection on every call. If loading,
            // instantiation or the delegate fails, data stays null, so callers must handle a null
            // list.
            EDRDCConfigMetaDataInterface edrDcMetaDataInterface = (EDRDCConfigMetaDataInterface) Class.forName("com.me.edr.core.meta.EDRDCConfigMetaData").newInstance();
            data = edrDcMetaDataInterface.getDeployedCollectionFolders(collectionID, customerId);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRCollectionMetaHandler", exp);
        }
        return data;
    }
    
    public void generateXML(DataObject dataObject, String filePath){
         try {
            EDRDCConfigMetaDataInterface edrDcMetaDataInterface = (EDRDCConfigMetaDataInterface) Class.forName("com.me.edr.core.meta.EDRDCConfigMetaData").newInstance();
            // A failure here is only logged, so the caller cannot tell whether the file at
            // filePath was written.
            edrDcMetaDataInterface.generateXML(dataObject, filePath);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRCollectionMetaHandler", exp);
        }
    }
    
}
