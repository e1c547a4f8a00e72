/*
 * Manages a customer's EDR add-on status and the work that goes with each change, through the
 * add-on API from EDRApiFactoryProvider. In updateEDRAddon, a change first writes the new status.
 * It then clears or rebuilds the managed-resource set through EDRSelectiveEnableHandler, records
 * an event log entry, and finally regenerates the selective-enable and global metadata. The
 * disable reason is kept in the INFO_VALUE column of the customer's EDRAddonStatus row:
 * updateEDRDisableReason writes it and getEDRAddonDisableReason reads it back. getAddonFiltersInfo
 * builds label/value choices for domains, remote offices, OS names and group categories.
 */
package com.me.edr.core.addon.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.EDRAddonBean;
import com.me.edr.api.v1.model.EDRLazyLoadObjectArray;
import com.me.edr.api.v1.model.EDRResFilterBean;
import com.me.edr.core.addon.EDRSEMetaDataGenerator;
import com.me.edr.core.addon.handler.EDRSelectiveEnableHandler;
import com.me.edr.core.addon.utils.EDRSelectiveEnableUtil;
import com.me.edr.core.detection.beanHandler.EDRSummaryHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRAddonService {

    private static Logger logger =   Logger.getLogger("EDRCommonLogger");
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static EDRAddonService addonService = null;
    private static final int EDR_ADDON_DISABLE = 0;
    private static final int EDR_ADDON_ENABLE = 1;
    public static final String EDR_ADDON_ENABLED_STR = "enabled";
    public static final String EDR_ADDON_DISABLED_STR = "disabled";
    public static final String EDR_ADDON_STATUS = "edrAddonStatus";
    private static final String RESULT = "result";
    private static final String EDR_ADDON_HANDLER_CLASS = "com.me.edr.core.addon.handler.EDRAddonHandler";
    private static final String EDR_ADDON = "EDR";

    public static EDRAddonService getInstance(){
        if(addonService == null){
            addonService = new EDRAddonService();
        }
        return addonService;
    }

    /**
     * Returns the map the add-on API gives for this customer. Any failure from that call is logged
     * and rethrown as EDRAPIException with code EDRCOMMON001.
     */
    public Map getEDRAddonStatusMap(Long customerId) throws EDRAPIException {
        Map resultMap = new HashMap();
        try{
            resultMap = (Map) EDRApiFactoryProvider.getEDRAddonAPI().getAddonStatus(customerId);
        }
        catch(Exception exp){
            logger.log(Level.SEVERE,"Exception occurred in EDRAddonService");
            throw  new EDRAPIException("EDRCOMMON001", "Exception occurred in EDRAddonService");
        }
        return resultMap;
    }

    /**
     * Sets status 1 (enabled for all). Exceptions from the API propagate to the caller, so the
     * success message is returned only after the call completes.
     */
    public String enableEDRAddon(Long customerId) throws Exception {
        logger.log(Level.INFO,"[ADDON] EDR Addon Enable has been invoked");
        EDRApiFactoryProvider.getEDRAddonAPI().enableAddon(customerId,EDR_ADDON_ENABLE);
        String message = "EDR Addon Enabled Successfully.";
        logger.log(Level.INFO,"[ADDON] EDR Addon Enabled Successfully");
        return message;
    }

    /**
     * Sets status 0 (disabled). As with enabling, API exceptions propagate before any message is
     * returned.
     */
    public String disableEDRAddon(Long customerId) throws Exception {
        logger.log(Level.INFO,"[ADDON] EDR Addon Disable has been invoked");
        EDRApiFactoryProvider.getEDRAddonAPI().disableAddon(customerId,EDR_ADDON_DISABLE);
        String message = "EDR Addon Disabled Successfully.";
        logger.log(Level.INFO,"[ADDON] EDR Addon Disabled Successfully");
        return message;
    }

    /**
     * Loads and instantiates the handler class by name through reflection. If loading or
     * construction fails, the error is logged and null is returned, so a caller must check for
     * null.
     */
    private AddOnsApplicationHandler getApplicationHandlerInstance() {
        AddOnsApplicationHandler addOnsApplicationHandler = null;
        try {
            addOnsApplicationHandler = (AddOnsApplicationHandler) Class.forName(EDR_ADDON_HANDLER_CLASS).newInstance();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting instance for AddOnsApplicationHandler", ex);
        }
        return addOnsApplicationHandler;
    }

    // Addon status values: 0 = disabled, 1 = enabled for all, 2 = selectively enabled
    public void updateEDRAddon(EDRAddonBean addonInfo,Long customerID,Long userID) throws Exception {
        int requestedAddonStatus =  addonInfo.getEnable();
        // The current status decides which cleanup each branch runs, so it is read before the new
        // status is written.
        int currentAddonStatus =   EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID);
        if(requestedAddonStatus == 1)
        {
            EDRApiFactoryProvider.getEDRAddonAPI().enableAddon(customerID, 1);
            // When moving from selective enable (2) to enable-all, the explicit managed-resource
            // list is cleared, because every resource is now covered.
            if(currentAddonStatus == 2){
                EDRSelectiveEnableHandler.getInstance().clearEDRManagedResources(customerID);
            }
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID,null, userID, 6, 475, "dc.edr.anti-ransomware.enable.remarks",null));

        }
        else if(requestedAddonStatus == 2)
        {
            // If no resources were selected, the exception is thrown before any status write, so
            // the add-on keeps its current state.
            Set<Long> resourceIds = combineComputerAndCGResourceList(addonInfo);
            if(resourceIds.isEmpty()){
                throw new EDRAPIException("EDRCOMMON001", "No Resources selected to Manage");
            }
            EDRApiFactoryProvider.getEDRAddonAPI().enableAddon(customerID, 2);
            // When moving from enable-all (1) to selective, existing managed resources are cleared
            // and unselected components removed. handleEDRResources below then applies the new
            // selection.
            if(currentAddonStatus == 1){
                EDRSelectiveEnableHandler.getInstance().clearEDRManagedResources(customerID);
                EDRSelectiveEnableHandler.getInstance().removeUnmanagedComponentsWhileSE(addonInfo);
            }
            // The event is logged only on entering selective mode from 0 or 1. A
            // selective-to-selective update (current status 2) only refreshes resources.
            if(currentAddonStatus == 0 || currentAddonStatus == 1){
                String remarksArgs = getCgNameList(addonInfo.getCgList());
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID,null, userID, 6, 475, "dc.edr.malware-protection.selectiveEnable.remarks", remarksArgs));
            }
            EDRSelectiveEnableHandler.getInstance().handleEDRResources(resourceIds, customerID, userID, currentAddonStatus);
        }
        else if(requestedAddonStatus == 0)
        {
            EDRApiFactoryProvider.getEDRAddonAPI().disableAddon(customerID, 0);
            // The incident dump is made before removeAllEDRManagedResources runs, while the
            // managed resources are still recorded.
            EDRSelectiveEnableHandler.getInstance().clearAndCreateIncidentDump(customerID, 1);
            EDRSelectiveEnableHandler.getInstance().removeAllEDRManagedResources(customerID);
            // A blank reason leaves the stored reason unchanged.
            updateEDRDisableReason(addonInfo.getReason(),customerID);
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID,null, userID, 6, 475, "dc.edr.anti-ransomware.disable.remarks",null));

        }
        // Metadata is regenerated for every request value. A value other than 0, 1 or 2 skips all
        // three branches but still reaches these calls.
        EDRSEMetaDataGenerator.getInstance().generateSEResourcesMeta(customerID, requestedAddonStatus);
        EDRSEMetaDataGenerator.getInstance().generateEDRGlobalMeta(customerID);
    }

    public void updateEDRDisableReason(String reason,Long customerID){
        try
        {
            // Only the blank test uses the trimmed text. A reason of only spaces is not saved, and
            // a non-blank reason is stored exactly as given, untrimmed.
            String path = reason.trim().replace("\\", "\\\\");
            if (!path.equals("") && path != null) {
                // Looks up the customer's EDRAddonStatus row. If no row exists, nothing is
                // written; this method never creates a row.
                Criteria criteria = new Criteria(new Column("EDRAddonStatus", "CUSTOMER_ID"), customerID, 0);
                DataObject DO = SyMUtil.getPersistence().get("EDRAddonStatus", criteria);
                if (!DO.isEmpty()) {
                    Row addonInfoRow = DO.getRow("EDRAddonStatus");
                    addonInfoRow.set("INFO_VALUE", reason);
                    DO.updateRow(addonInfoRow);
                    SyMUtil.getPersistence().update(DO);
                }
            }
        }catch(Exception e){
            // Every failure, including a null reason, is logged here and not rethrown, so the
            // caller in updateEDRAddon continues.
            logger.log(Level.SEVERE,"Exception while addEDRDisableReason",e);
        }
    }

    /**
     * Merges computer IDs and group IDs into one set, so an ID in both lists counts once. Both
     * lists must be non-null. A non-numeric entry throws NumberFormatException, which propagates
     * to updateEDRAddon.
     */
    private Set combineComputerAndCGResourceList(EDRAddonBean addonInfo) {
        Set<Long> resourceIds = new HashSet<>();
        if(!addonInfo.getComputersList().isEmpty()){
            for(String resourceId : addonInfo.getComputersList()) {
                resourceIds.add(Long.parseLong(resourceId));
            }
        }
        if(!addonInfo.getCgList().isEmpty()){
            for(String resourceId : addonInfo.getCgList()) {
                resourceIds.add(Long.parseLong(resourceId));
            }
        }
        return resourceIds;
    }

    /**
     * Domains, remote offices and OS names each become beans numbered from 1 in their list order.
     * Group categories use fixed values.
     */
    public EDRResFilterBean getAddonFiltersInfo(Long customerID) throws Exception {
        EDRResFilterBean bean = new EDRResFilterBean();
        bean.setDomains(getEDRLazyLoadObjectArray(SoMADUtil.getInstance().getManagedDomainNames(null)));
        bean.setRemoteOffice(getEDRLazyLoadObjectArray(EDRSummaryHandler.getInstance().getBranchOfficeList(customerID)));
        bean.setOsName(getEDRLazyLoadObjectArray(DBUtil.getDistinctColumnValue("Computer", "OS_NAME", EDRSelectiveEnableUtil.getInstance().getApplicableOSVersionCriteria())));
        // Labels and values are paired by index, giving "Static" → 1 and "Static Unique" → 5. Both
        // arrays must keep the same length and order.
        String[] groupCategoryLabel = {"Static", "Static Unique"};
        int[] groupCategoryValues = {1, 5};
        List cgCategoryList = new ArrayList();
        for(int index = 0; index < groupCategoryValues.length; index++) {
            EDRLazyLoadObjectArray lazyLoadBean = new EDRLazyLoadObjectArray();
            lazyLoadBean.setLabel(groupCategoryLabel[index]);
            lazyLoadBean.setValue(groupCategoryValues[index]);
            cgCategoryList.add(lazyLoadBean);
        }
        bean.setGroupCategory(cgCategoryList);
        return bean;
    }

    /**
     * Values are list positions starting at 1, not record IDs. For example, ["a","b"] yields
     * (1,"a") and (2,"b"), so a value only has meaning against the same list order.
     */
    private List<EDRLazyLoadObjectArray> getEDRLazyLoadObjectArray(List<String> list) {
        List<EDRLazyLoadObjectArray> beanList = new ArrayList<>();
        int valueCount = 1;
        for (String domain : list) {
            EDRLazyLoadObjectArray bean = new EDRLazyLoadObjectArray();
            bean.setValue(valueCount++);
            bean.setLabel(domain);
            beanList.add(bean);
        }
        return beanList;
    }

    /**
     * Returns INFO_VALUE from the customer's EDRAddonStatus row, or null when the customer has no
     * row.
     */
    public String getEDRAddonDisableReason(Long customerID) throws DataAccessException {
        String reason = null;
        SelectQuery selectQuery = new SelectQueryImpl(new Table("EDRAddonStatus"));
        selectQuery.setCriteria(new Criteria(new Column("EDRAddonStatus", "CUSTOMER_ID"), customerID, 0));
        selectQuery.addSelectColumn(new Column("EDRAddonStatus", "*"));
        DataObject dO = SyMUtil.getPersistence().get(selectQuery);
        if (!dO.isEmpty()) {
            reason = (String) dO.getRow("EDRAddonStatus").get("INFO_VALUE");
        }
        return reason;
    }

    /**
     * Resolves group IDs to names joined by commas without spaces; names A and B give "A,B". Names
     * follow the query's result order. No matching rows give an empty string.
     */
    public String getCgNameList(List<String> cgIds) throws Exception {
        List<String> cgNameList = new ArrayList<>();
        SelectQuery sq = getCgNameSQ(cgIds);
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
        while(ds.next()) {
            String name = (String) ds.getValue("NAME");
            cgNameList.add(name);
        }
        return String.join(",", cgNameList);
    }

    /**
     * Builds a query selecting NAME from Resource for the given RESOURCE_IDs, which are passed as
     * strings.
     */
    private SelectQuery getCgNameSQ(List<String> cgIds) {
        SelectQuery sq = new SelectQueryImpl(new Table("Resource"));
        Column resourceName = new Column("Resource", "NAME");
        // 8 is the IN comparator
        Criteria resourceIdsCri = new Criteria(new Column("Resource", "RESOURCE_ID"), cgIds.toArray(), 8);
        sq.addSelectColumn(resourceName);
        sq.setCriteria(resourceIdsCri);
        return sq;
    }

}
