/*
 * Holds EDR's add-on behaviour in a lazily created singleton. It covers the product-code gate
 * checked before a status change, the tasks run after enable or disable, role handling, and reads
 * and writes of the per-customer EDRAddonStatus row. Enabling generates default files, turns on
 * the EDR application and its roles, fills default suspicious-event settings and policy, and adds
 * missing DCUserModuleExtn rows for EDR. Disabling removes roles only on a permanent disable, then
 * deletes EDR's DCUserModuleExtn row. Status integers are 0 disabled, 1 enabled and 2 enabled for
 * specific resources.
 */
package com.me.edr.core.addon.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detection.beanHandler.EDRSuspEventSettingHandler;
import com.me.edr.core.preferences.EDRPreferenceHandler;
import com.me.edr.core.service.EDRServiceUtil;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRCoreAddonHandler {

    private static Logger logger = Logger.getLogger("EDRCommonLogger"); 
    public static final String PRODUCT_CODE_CHECK_PASSED = "Passed";
    public static final String PRODUCT_CODE_CHECK_FAILED = "Failed";    
    /**
     * The shared instance is created by getInstance on first use and never reset.
     */
    private static EDRCoreAddonHandler coreAddonHandler = null;
    
    public static EDRCoreAddonHandler getInstance() {
        if (coreAddonHandler == null) {
            coreAddonHandler = new EDRCoreAddonHandler();
        }
        return coreAddonHandler;
    }
    public String getAddonApplicationName() {
        return "EDR";
    }
    
    public String[] getEDRRoles(){
        // A new array is built on each call, so a caller that changes it doesn't affect the roles
        // later callers see.
        String[] edrRoles = {"EDR_Read","EDR_Write","EDR_Admin"};
        return edrRoles;
    }
    
    public boolean addonPreHandlingChecks() {
        boolean productCodeCheck  = getProductCodeCheck() ;
        // Logs Passed or Failed from the two constants for the same boolean that is returned.
        logger.log(Level.INFO, "Product Code Check to modify addon status has {0}",productCodeCheck ? PRODUCT_CODE_CHECK_PASSED : PRODUCT_CODE_CHECK_FAILED );
        return productCodeCheck;
    }

    /**
     * The steps run in order inside one try block. If any step throws, the later steps are skipped
     * and the error is only logged, so the caller still sees success.
     */
    public void invokePostEnableTasks(Long customerID) {
        try {
            EDRServiceUtil.getInstance().generateDefaultFiles();
            // Status 1 makes handleRoles mark the EDR application enabled and add its three roles.
            handleRoles(1);
            generateDefaultPolicyFiles(customerID);
            // Adds extension rows only for EDR modules that don't have one yet, so repeating the
            // enable adds no duplicates.
            setSecurityUserModulesinDCUserModuleExtn(new String[]{"EDR"});
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while invokingPostEnableTasks", exp);
        }
    }

    public void invokePostDisableTasks(Long customerID) {
        try {
            // With status 0, roles are removed only on a permanent disable. The module row removal
            // below runs in either case, unless handleRoles throws first.
            handleRoles(0);
            removeEDRFromDCModuleExtn();
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while invokingPostEnableTasks", exp);
        }
    }
     
    private boolean getProductCodeCheck() {
        return CustomerInfoUtil.isDC();
    }
    
    private void generateDefaultPolicyFiles(Long customerID){
        // Suspicious-event settings are populated first, then the policy, which receives the map
        // from getEnabledStatusMap.
        EDRSuspEventSettingHandler.getInstance().populateDefaultSuspEventSetting(customerID);
        EDRPreferenceHandler.getInstance().populateDefaultPolicy(customerID, getEnabledStatusMap());
         logger.log(Level.INFO,"[EDRCoreAddonHandler] Completed Generation of Default Meta Files");
    }

    private Map getEnabledStatusMap() {
        // Builds a new map on each call with ARW, ML and BEHAVIOUR all set to TRUE.
        Map<String,Boolean> enabledStatus=new HashMap<>();
        enabledStatus.put("ARW", Boolean.TRUE);
        enabledStatus.put("ML", Boolean.TRUE);
        enabledStatus.put("BEHAVIOUR", Boolean.TRUE);
        return enabledStatus;
    }

    public void handleRoles(int addonStatus) throws DataAccessException {
        logger.log(Level.INFO,"[EDRCoreAddonHandler] Modifying EDR Addon Roles");
        String moduleApplicationName = "EDR";
        String[] moduleSpecificRoles = getEDRRoles();
        if(moduleSpecificRoles !=null){
            // 0 = disabled, 1 = enabled, 2 = enabled for specific resources
            if(addonStatus == 0){
                // On a disable that isn't permanent, the application status and roles are left
                // unchanged; only the log line records it.
                if(EDRApiFactoryProvider.getEDRPromoAPI().isPermanentDisable()){
                    DMApplicationHandler.updateDMApplicationStatus(moduleApplicationName, Boolean.FALSE);
                    RoleHandlerImpl.getInstance().deleteRolesFromAAAAuthorizedTable(moduleSpecificRoles);
                    logger.log(Level.INFO,"[EDRCoreAddonHandler] Roles Removed");
                }
                else{
                    logger.log(Level.INFO,"[EDRCoreAddonHandler] Roles Hided");
                }
            }
            else if(addonStatus == 1 || addonStatus == 2){
                DMApplicationHandler.updateDMApplicationStatus(moduleApplicationName, Boolean.TRUE);
                RoleHandlerImpl.getInstance().populateRolesinAAAAuthorizedTable(moduleSpecificRoles);
                logger.log(Level.INFO,"[EDRCoreAddonHandler] Roles Added");
            }
        }
    }
    
     /**
      * Maps 1 to enabled and 2 to enabledSpecific; 0 and any other value, such as -1 or 3, give
      * disabled.
      */
     public String getAddonStatusAsString(int addonStatusInt) {
        String addonStatusStr = "disabled";
        if (addonStatusInt == 1) {
            addonStatusStr = "enabled";
        } else if (addonStatusInt == 2) {
            addonStatusStr = "enabledSpecific";
        }
        return addonStatusStr;
    }

    
    
      /**
       * Builds one DCUserModuleExtn row for each DCUserModule linked to the named DMApplication
       * rows that still lacks an extension row. All the new rows are then added in one persistence
       * call. A null or empty name array does nothing. Errors are logged and not thrown.
       */
      private void setSecurityUserModulesinDCUserModuleExtn(String[] securityApplications) {
        String methodName = "setSecurityUserModulesinDCUserModuleExtn";
        String className = "EDRCloudAddonImpl";
        DataSet dataSet = null;
        Connection conn = null;
        try {
            DataObject dataObject = new WritableDataObject();
            if (securityApplications != null && securityApplications.length > 0) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DMApplication"));
                selectQuery.addJoin(new Join("DMApplication", "DMApplnToDCUserModRel", new String[]{"DMAPPLICATION_ID"}, new String[]{"DMAPPLICATION_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("DMApplnToDCUserModRel", "DCUserModule", new String[]{"DC_MODULE_ID"}, new String[]{"MODULE_ID"}, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("DCUserModule", "DCUserModuleExtn", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
                Criteria securityModuleCriteria = new Criteria(Column.getColumn("DMApplication", "DMAPPLICATION_NAME"), securityApplications, QueryConstants.IN);
                // Because the DCUserModuleExtn join is a left join, this null MODULE_ID test keeps
                // only modules with no extension row.
                Criteria nullCheckCriteria = new Criteria(Column.getColumn("DCUserModuleExtn", "MODULE_ID"), null, QueryConstants.EQUAL);
                selectQuery.addSelectColumn(Column.getColumn("DCUserModule", "MODULE_ID"));
                selectQuery.setCriteria(securityModuleCriteria.and(nullCheckCriteria));
                conn = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
                while (dataSet.next()) {
                    Row dcuserModuleExtnRow = new Row("DCUserModuleExtn");
                    dcuserModuleExtnRow.set("MODULE_ID", dataSet.getValue("MODULE_ID"));
                    dataObject.addRow(dcuserModuleExtnRow);
                }
                // Nothing is written when no rows were found, for example when every module
                // already has an extension row.
                if (dataObject != null && !dataObject.isEmpty()) {
                    SyMUtil.getPersistence().add(dataObject);
                }
            }

        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred", exp);
        }
        finally{
            // The data set is closed before its connection, each in its own try block, so a
            // failure closing the first still lets the second close.
            try {
                if(dataSet != null){
                    dataSet.close();
                }
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Unable to close Data Set ", exp);
            }
            try {
                if(conn != null){
                    conn.close();
                }
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Unable to close connection ", exp);
            }
        }
    }
    
    private void removeEDRFromDCModuleExtn() throws DataAccessException{
        // A lookup failure propagates to invokePostDisableTasks, which logs it, and no delete is
        // run.
        Long moduleId = getEDRDCUserModuleID();
        deleteModuleIDFromDCModuleExtn(moduleId);
    }
    
    private Long getEDRDCUserModuleID() throws DataAccessException {
        // Selects the DCUserModule row named EDR Mgmt; the next line takes the MODULE_ID of its
        // first row.
        Criteria dcModuleNameCriteria = new Criteria(new Column("DCUserModule", "MODULE_NAME"), "EDR Mgmt", QueryConstants.EQUAL, false);
        DataObject dataObj = SyMUtil.getPersistenceLite().get("DCUserModule", dcModuleNameCriteria);
        return dataObj.getFirstRow("DCUserModule").getLong("MODULE_ID");
    }
    
     private void deleteModuleIDFromDCModuleExtn(Long moduleId) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("DCUserModuleExtn");
        // Deletes every extension row with this MODULE_ID; if there is none, the table is left
        // unchanged.
        deleteQuery.setCriteria(new Criteria(new Column("DCUserModuleExtn", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
        SyMUtil.getPersistenceLite().delete(deleteQuery);
        logger.log(Level.INFO,"EDR Module removed from DCUserModuleExtn");
    }
    
    
    /**
     * get EDR addon status
     *
     * @param customerID
     * @return Integer
     */
    public Integer getEDRAddonStatusLocal(Long customerID) {

        // Stays null when the customer has no row or the read fails, so callers must tell null
        // apart from 0 (disabled). A null customerID fails while being unboxed for
        // getEDRAddonStatusSQ, which is caught here, so null is returned.
        Integer addonStatus = null;
        try {
            SelectQuery sq = getEDRAddonStatusSQ(customerID);
            DataObject dO = SyMUtil.getPersistence().get(sq);
            if (!dO.isEmpty()) {
                // Only the first EDRAddonStatus row in the result is read.
                addonStatus = (Integer) dO.getRow("EDRAddonStatus").get("ADDON_STATUS");
            }
        } catch (Exception ex) {
            Logger.getLogger("EDRCommonLogger").log(Level.SEVERE, "Exception occurred while getEDRAddonStatus", ex);
        }
        return addonStatus;
    }

    /**
     * Selects every column of the customer's EDRAddonStatus rows. Used both to read the status and
     * to find the row that addOrUpdateEDRAddonStatus changes.
     */
    public SelectQuery getEDRAddonStatusSQ(long customerID) {
        SelectQuery sq = new SelectQueryImpl(new Table("EDRAddonStatus"));
        sq.addSelectColumn(new Column("EDRAddonStatus", "*"));
        sq.setCriteria(new Criteria(new Column("EDRAddonStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        return sq;
    }

    /**
     * Inserts a status row when the customer has none, otherwise updates the existing row. Both
     * cases are written through a single persistence update call.
     */
    public void addOrUpdateEDRAddonStatus(long customerID, int status) {
        try {
            DataObject dO = SyMUtil.getPersistence().get(getEDRAddonStatusSQ(customerID));
            if (dO.isEmpty()) {
                Row addonStatusRow = new Row("EDRAddonStatus");
                addonStatusRow.set("CUSTOMER_ID", customerID);
                addonStatusRow.set("ADDON_STATUS", status);
                // A positive status (1 or 2) clears INFO_VALUE. Status 0 leaves INFO_VALUE as it
                // is on an existing row and unset on a new one.
                if(status > 0){
                    addonStatusRow.set("INFO_VALUE", null);
                }
                dO.addRow(addonStatusRow);
            } else {
                Row addonStatusRow = dO.getRow("EDRAddonStatus");
                addonStatusRow.set("ADDON_STATUS", status);
                if(status > 0){
                    addonStatusRow.set("INFO_VALUE", null);
                }
                dO.updateRow(addonStatusRow);
            }
            // Errors are logged and not thrown, so callers can't tell whether the status was
            // stored.
            SyMUtil.getPersistence().update(dO);
        } catch (Exception ex) {
            Logger.getLogger("EDRCommonLogger").log(Level.SEVERE, "Exception occurred while addOrUpdateEDRAddonStatus(Own table)", ex);
        }
    }

}
