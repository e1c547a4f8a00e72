/*
 * Lazily created singleton that keeps the EDR agent version from the conf in the EDRServerInfo
 * table and generates default metadata files. populateComponentInfo inserts a row when the table
 * is empty, or updates WINDOWS_AGENT_VERSION when the stored version differs. It returns true only
 * when it wrote. generateDefaultFiles calls it, then the two metadata generators, and returns that
 * flag.
 */
package com.me.edr.core.service;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.addon.EDRSEMetaDataGenerator;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRServiceUtil {

    private static EDRServiceUtil instance = null;

    public static EDRServiceUtil getInstance() {
        if (instance == null) {
            instance = new EDRServiceUtil();
        }
        return instance;
    }

    private EDRServiceUtil() {}

    static Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");

    /**
     * Versions are compared case-insensitively, so "1.2.A" stored and "1.2.a" in the conf count as
     * equal and cause no write.
     */
    public Boolean populateComponentInfo() {
        Boolean isChanged = false;
        String componentVersion = EDRApiFactoryProvider.getEDRUtilAPI().getEDRAgentVersionFromConf();
        // getting the value from edr conf of the new installed version and adding to the table
        try {
            // An empty conf version returns false without reading or touching the table.
            if (componentVersion.equalsIgnoreCase("")) {
                // no component version in the conf, so nothing is added
                return isChanged;
            }
            DataObject dataObject = SyMUtil.getPersistence().get("EDRServerInfo", (Criteria) null);
            if (dataObject.isEmpty()) {
                // For an empty table, a single row is inserted with only the version column set.
                Row edr = new Row("EDRServerInfo");
                edr.set("WINDOWS_AGENT_VERSION", componentVersion);
                dataObject.addRow(edr);
                SyMUtil.getPersistence().add(dataObject);
                isChanged = true;
            } else {
                // Only the first row is read and updated; any other rows are left alone.
                Row edr = dataObject.getFirstRow("EDRServerInfo");
                String agentVersion = (String) edr.get("WINDOWS_AGENT_VERSION");
                if (!(agentVersion.equalsIgnoreCase(componentVersion))) {
                    edr.set("WINDOWS_AGENT_VERSION", componentVersion);
                    dataObject.updateRow(edr);
                    SyMUtil.getPersistence().update(dataObject);
                    isChanged = true;
                    logger.log(Level.INFO,"[EDRServiceUtil] EDR Component : Upgrading EDR Component Version From : {0} To : {1}",new Object[]{agentVersion,componentVersion});
                }
            }
        }
        catch (DataAccessException e) {
            // The method then returns isChanged, which stays false if the add or update threw,
            // because the flag is set only after a write returns.
            logger.log(Level.SEVERE, "Caught exception while adding EDR Server Info: ",e);
        }
        return isChanged;
    }

    public String getWindowsComponentVersionFromDB() {
        // Returns "" when the table has no row or the read fails.
        String agentVersion = "";
        try{
            DataObject dataObject = SyMUtil.getPersistence().get("EDRServerInfo", (Criteria)null);
            if (!dataObject.isEmpty()){
                Row edr = dataObject.getFirstRow("EDRServerInfo");
                agentVersion = (String) edr.get("WINDOWS_AGENT_VERSION");
            }
        }
        catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Caught exception while getting EDR Server Info: ",e);
        }

        return agentVersion;
    }

    public Boolean generateDefaultFiles(){
        Boolean isChanged = false;
        try {
            // Version sync runs first; its result is still returned if a metadata generator throws
            // afterwards, since the catch keeps the assigned value.
            isChanged = EDRServiceUtil.getInstance().populateComponentInfo();
            EDRMetaDataGenerator.getInstance().generateDefaultEDRMetaData();
            EDRSEMetaDataGenerator.getInstance().generateEDRGlobalMetaOnStartup();
            logger.log(Level.INFO, "Completed Default files generation");
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while generating default files", exp);
        }
        return isChanged;
    }
}
