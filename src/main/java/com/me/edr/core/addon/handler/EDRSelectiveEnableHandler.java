/*
 * Keeps the set of resources the EDR add-on manages in selective-enable mode, and serves the
 * related counts and listings. handleEDRResources compares the requested resource IDs with those
 * already managed. It removes the dropped ones, then writes the new ones into EDRManagedResources,
 * plus EDRCGMembers rows for groups, and registers their computers as managed components. It then
 * logs an event and dumps and clears old incidents. Other methods delete group members, clear a
 * customer's managed resources, and turn UI filter maps into lookups through
 * EDRSelectiveEnableUtil; most of them log failures instead of throwing.
 */
package com.me.edr.core.addon.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.EDRAddonBean;
import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.core.addon.service.EDRAddonService;
import com.me.edr.core.addon.utils.EDRSelectiveEnableUtil;
import com.me.edr.core.detection.beanHandler.EDRSummaryHandler;
import com.me.edr.core.detection.handler.EDRSuspEventCleanHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRSelectiveEnableHandler {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static EDRSelectiveEnableHandler selectiveEnableHandler = null;
    /**
     * Number of EDRManagedResources rows addResources queues before it flushes them to
     * persistence; group member rows queued in the same DataObject are not counted.
     */
    private static int batchSize = 1000;

    public static EDRSelectiveEnableHandler getInstance(){
        if (selectiveEnableHandler == null) {
            selectiveEnableHandler = new EDRSelectiveEnableHandler();
        }
        return selectiveEnableHandler;
    }

    /**
     * Status 1 (complete enable) reports every managed Windows computer, and status 2 (selective
     * enable) reports only the computers enabled through selection. Any other status leaves
     * managedComponentsCount null, so callers must accept a null count.
     */
    public Map getAddonInfo(Long customerID) throws Exception {
        Map addonInfo = new HashMap();
        int addonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID);
        int dcWindowsMachinesCount = EDRSummaryHandler.getInstance().getDCManagedComputersCount();
        Integer managedComponentsCount = null;
        if(addonStatus==1){//Complete enable
            managedComponentsCount = dcWindowsMachinesCount;
        } else if(addonStatus==2){ //Selective enable
            managedComponentsCount = EDRComponentManageHandler.getInstance().getEDREnabledComputersCountInSE(customerID);
        }
        addonInfo.put("dcWindowsComponentsCount",dcWindowsMachinesCount);
        addonInfo.put("totalDcCGCount", EDRSummaryHandler.getInstance().getSTAndSTUniqueCGCount(customerID));
        addonInfo.put("managedComponentsCount", managedComponentsCount);

        return addonInfo;
    }

    /**
     * Computes two set differences. For example, requested {1,2,3} against already managed {2,4}
     * gives needToAdd [1,3] and needToRemove [4]. Removal runs before addition, so a component
     * dropped by a removal can be registered again by an added resource that still covers it.
     * currentAddonStatus only affects logging, and the incident cleanup always uses type 2.
     */
    public void handleEDRResources(Set<Long> resourceIds, Long customerID, long userID, int currentAddonStatus) throws Exception{
        List newRes = new ArrayList();
        newRes.addAll(resourceIds);
        List oldRes = EDRSelectiveEnableUtil.getInstance().getAlreadyManagedResources();
        List needToAdd = getShortListedRes(newRes,oldRes);
        List needToRemove = getShortListedRes(oldRes,newRes);

        removeResource(needToRemove, customerID);

        addResources(needToAdd, customerID);
        addToEventLogs(needToAdd,needToRemove,customerID,userID,currentAddonStatus);

        clearAndCreateIncidentDump(customerID, 2);
    }

    /**
     * Maps both resource lists to their computers and returns the computers of the first that are
     * not in the second.
     */
    private List getRemovableManagedComputers(List list1,List list2){//computers of list1 that are not computers of list2
        List needToRemove = EDRSelectiveEnableUtil.getInstance().getComputersList(list1);
        List needToAdd = EDRSelectiveEnableUtil.getInstance().getComputersList(list2);
        return getShortListedRes(needToRemove,needToAdd);
    }
    /**
     * Works on copies, so neither argument is changed. removeAll drops every element equal to any
     * element of list2, so [5,6,6,7] minus [6] gives [5,7]; duplicates absent from list2 are kept.
     */
    private List getShortListedRes(List list1,List list2){
        List l1 = new ArrayList(list1);
        List l2 = new ArrayList(list2);
        l1.removeAll(l2);
        return l1;
    }

    /**
     * Only resources with no Computer row, or whose Computer row has OS_PLATFORM 1, are written.
     * Nothing happens when resourceDO is empty. Any exception is logged at INFO and stops the
     * loop, but batches already flushed stay persisted and the managed-computers update is
     * skipped.
     */
    public void addResources(List<Long> resourceIds, Long customerID){
        try {
            DataObject dO = new WritableDataObject();
            DataObject resourceDO = EDRSelectiveEnableUtil.getInstance().getResourceDetails(resourceIds);
            DataObject edrManagedComputersDO = EDRComponentManageHandler.getInstance().getEdrManagedComputersDO(customerID);
            if (!resourceDO.isEmpty()) {
                int rowIndex = 0;
                for (Long resID : resourceIds) {//add selected resources in specific table, then add computer in managed_EDR_computer table
                    Integer osPlatform = null;//only non-computers and computers with OS platform 1 are added
                    // resourceDO holds both Computer and Resource rows for the requested IDs, so
                    // each ID is matched in memory rather than queried again.
                    Row comRow = resourceDO.getRow("Computer", new Criteria(new Column("Computer", "RESOURCE_ID"), resID, QueryConstants.EQUAL));
                    if (comRow != null) {
                        osPlatform = (Integer) comRow.get("OS_PLATFORM");
                    }

                    // A null platform means the resource has no Computer row, such as a group, and
                    // it is accepted.
                    if ((osPlatform == null) || (osPlatform != null && osPlatform == 1)//No I18N
                            ) {
                        rowIndex++;
                        int resType = (int) resourceDO.getRow("Resource", new Criteria(new Column("Resource", "RESOURCE_ID"), resID, QueryConstants.EQUAL)).get("RESOURCE_TYPE");

                        Row edrResourceRow = new Row("EDRManagedResources");
                        edrResourceRow.set("RESOURCE_ID", resID);
                        edrResourceRow.set("RESOURCE_TYPE", resType);
                        edrResourceRow.set("ADDED_TIME", SyMUtil.getCurrentTime());
                        edrResourceRow.set("CUSTOMER_ID", customerID);
                        dO.addRow(edrResourceRow);

                        // Type 1 resources are registered directly as managed components; type 101
                        // resources expand into their members below.
                        if (resType == 1) {
                            EDRComponentManageHandler.getInstance().addComponent(edrManagedComputersDO, resID, customerID);
                        }

                        if (String.valueOf(resType).equals("101")) {
                            // The group row and its member rows go into the same DataObject before
                            // the batch check, so a group and its members are always flushed
                            // together.
                            addCGMembers(edrResourceRow.get("EDR_RES_ID"), resID, dO, edrManagedComputersDO, customerID);
                        }

                        // Only eligible resources advance the counter. With 2500 eligible
                        // resources the flushes happen at 1000 and 2000, and the remaining 500 are
                        // written after the loop.
                        if (rowIndex == batchSize) {
                            SyMUtil.getPersistence().add(dO);
                            dO = new WritableDataObject();
                            rowIndex = 0;
                        }
                    }

                }
                // Flushes the last partial batch; skipped when the count is an exact multiple of
                // batchSize or nothing was eligible.
                if (rowIndex > 0) {
                    SyMUtil.getPersistence().add(dO);
                }
                // The managed-computers DataObject is collected across the whole loop and written
                // once, after every resource batch.
                SyMUtil.getPersistence().update(edrManagedComputersDO);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while add resources", ex);
        }
    }
    /**
     * Adds one EDRCGMembers row per current group member, linked to the group's EDR_RES_ID, and
     * registers each member as a managed component. Members are cast to Long, so getCGMembers must
     * return Long IDs.
     */
    private void addCGMembers(Object groupResID, Long cgID, DataObject dO, DataObject edrManagedComputersDO, Long customerID) throws DataAccessException {
        List members = EDRSelectiveEnableUtil.getInstance().getCGMembers(cgID);
        Iterator memberIterator = members.iterator();
        while (memberIterator.hasNext()) {
            Object memberResID = memberIterator.next();
            Row edrResMemberRow = new Row("EDRCGMembers");//add all group member in EDRCGMembers Table
            edrResMemberRow.set("EDR_RES_ID", groupResID);
            edrResMemberRow.set("MEMBER_RESOURCE_ID", memberResID);
            dO.addRow(edrResMemberRow);
            EDRComponentManageHandler.getInstance().addComponent(edrManagedComputersDO, (Long) memberResID, customerID);
        }

    }
    //check whether the resource is still managed as a CG resource or as a computer resource
    public boolean isResStillManaged(long computerResID) {//true if it is still managed, false otherwise
        // A computer stays managed if it is still covered by a selected group or selected
        // directly; only when both checks are false can its component row be dropped.
        boolean isCGRes = EDRSelectiveEnableUtil.getInstance().isCGRes(computerResID);
        boolean isComputerRes = EDRSelectiveEnableUtil.getInstance().isComputerRes(computerResID);
        if (isCGRes || isComputerRes) {
            return true;
        }
        return false;//neither a CG resource nor a computer resource
    }
//to delete the given members from the specified CG
    public void deleteCGMemberFromSpecificCG(Long edrResID,List removedResources) {
        // Both conditions must match, so the same members remain in any other group.
        DeleteQuery deleteQuery = new DeleteQueryImpl("EDRCGMembers");//No I18N
        Criteria cgIDCri = new Criteria(new Column("EDRCGMembers", "EDR_RES_ID"), edrResID, QueryConstants.EQUAL);//No I18N
        cgIDCri = cgIDCri.and(new Criteria(new Column("EDRCGMembers", "MEMBER_RESOURCE_ID"), removedResources.toArray(), QueryConstants.IN));//no I18N
        deleteQuery.setCriteria(cgIDCri);
        try {
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while delete Members from EDRCGMembers Table", ex);//No I18n
        }
    }
//to delete the given members from all CGs
    public void deleteCGMemberFromAllCG(List removedResources) {
        // No group condition, so the listed members are removed from every group they belong to.
        DeleteQuery deleteQuery = new DeleteQueryImpl("EDRCGMembers");//No I18N
        Criteria delCri = new Criteria(new Column("EDRCGMembers", "MEMBER_RESOURCE_ID"), removedResources.toArray(), QueryConstants.IN);//no I18N
        deleteQuery.setCriteria(delCri);
        try {
            SyMUtil.getPersistence().delete(deleteQuery);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while delete Members from EDRCGMembers Table", ex);//No I18n
        }
    }

    private void removeResource(List<Long> removableResList, Long customerID){
        // Resource details are read before the managed-resource rows are deleted, so the computers
        // behind the removed resources, including group members, can still be worked out.
        DataObject resourceDO = EDRSelectiveEnableUtil.getInstance().getResourceDetails(removableResList);
        try {
            EDRComponentManageHandler.getInstance().removeEDRManagedResource(removableResList, customerID);
            Set computers = EDRSelectiveEnableUtil.getInstance().getComputersFromResources(resourceDO);
            Iterator componentIterator = computers.iterator();
            while(componentIterator.hasNext()) {
                // Each affected computer goes through checkAndRemoveComponent rather than being
                // deleted outright, because another selected resource may still cover it.
                EDRComponentManageHandler.getInstance().checkAndRemoveComponent((Long) componentIterator.next(), customerID);
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while removeResFromEDR", ex);//No I18n
        }
    }

    //remove resource from ManagedEDRComponent if it is no longer managed
    public void removeSpecificResManagedEdrTable(long computerResID,long customerID){
        try {
            // The delete only happens when isResStillManaged is false, and it is limited to this
            // customer's row for the computer.
            if (!isResStillManaged(computerResID)) {
                DeleteQuery dq = new DeleteQueryImpl("ManagedEDRComponent");
                Criteria customerIDCri = new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);//No I18N
                Criteria resIDCri = new Criteria(new Column("ManagedEDRComponent", "RESOURCE_ID"), computerResID, QueryConstants.EQUAL);//No I18N
                dq.setCriteria(customerIDCri.and(resIDCri));
                SyMUtil.getPersistence().delete(dq);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while clearManagedEdrTable", ex);//No I18N
        }
    }

    /**
     * Merges directly selected computers and the members of each selected group into one set, so a
     * computer that appears both ways counts once. For example, computer 10 plus a group with
     * members 10 and 11 gives {10,11}. Non-numeric IDs throw NumberFormatException.
     */
    public Set getUniqueComputersSet(EDRAddonBean addonInfo) throws DataAccessException {
        Set<Long> resourceIds = new HashSet<Long>();
        if(!addonInfo.getComputersList().isEmpty()){
            for(String resourceId: addonInfo.getComputersList()){
                resourceIds.add(Long.parseLong(resourceId));
            }
        }
        if(!addonInfo.getCgList().isEmpty()){
            for(String resourceId: addonInfo.getCgList()){
                resourceIds.addAll(EDRSelectiveEnableUtil.getInstance().getCGMembers(Long.parseLong(resourceId)));
            }
        }
        return resourceIds;
    }

    public void removeUnmanagedComponentsWhileSE(EDRAddonBean addonInfo) throws DataAccessException {
        // The whole merged set of computer IDs is passed to EDRComponentManageHandler as one
        // array.
        EDRComponentManageHandler.getInstance().removeComponent(getUniqueComputersSet(addonInfo).toArray());
    }

    public void clearAndCreateIncidentDump(long customerID,int cleanUpType){
        try {
            // The dump is written before the incidents are deleted. Because both calls share one
            // try, a failed dump also skips the deletion.
            EDRSuspEventCleanHandler.getInstance().addOldIncidentsToDumpFile(customerID,null,cleanUpType);
            EDRSuspEventCleanHandler.getInstance().removeOldIncidents(customerID,null,cleanUpType);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while clearAndCreateIncidentDump",ex); //NO I18N
        }
    }

    public void removeAllEDRManagedResources(Long customerID) {
        try {
            // clearEDRManagedResources logs its own failures, so removeAllComponent still runs
            // when the resource delete fails.
            clearEDRManagedResources(customerID);
            EDRComponentManageHandler.getInstance().removeAllComponent(customerID);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in EDRSelectiveEnableHandler", e); //NO I18N
        }
    }

    private int clearIncident(long customerId) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("MEEDRIncident");
        deleteQuery.setCriteria(new Criteria(new Column("MEEDRIncident", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        // Deletes every incident row for the customer through the lite persistence and returns the
        // number of rows deleted.
        return SyMUtil.getPersistenceLite().delete(deleteQuery);
    }


    public void clearEDRManagedResources(Long customerID) {
        try {
            // Deletes all selected resources for the customer; EDRCGMembers rows are not touched
            // here.
            DeleteQuery resDQ = new DeleteQueryImpl("EDRManagedResources");//No I18N
            resDQ.setCriteria(new Criteria(new Column("EDRManagedResources", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));//No I18N
            SyMUtil.getPersistence().delete(resDQ);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while clearSelectiveEnableTables", ex);//No I18N
        }
    }
    
    /**
     * Missing keys default to rangeIndex -1, limit 0, sortOrder "" and null filters. Any exception
     * is logged, and the returned map then lacks the "edrComputerInfo" key, so callers get an
     * empty map rather than an error.
     */
    public Map getEDRComputersInfo(Map<String,Object> resourceDetailMap,Long customerID) {
        Map<String,Object> edrAddonResourceDetails = new LinkedHashMap();
        try {
            
            // The value goes through String.valueOf before parsing, so either 25 or "25" gives 25;
            // a non-numeric value throws and is caught below.
            int rangeIndex = resourceDetailMap!=null && resourceDetailMap.containsKey("rangeIndex") ? Integer.parseInt(String.valueOf(resourceDetailMap.get("rangeIndex"))):-1;//No I18N
            int limit = resourceDetailMap!=null && resourceDetailMap.containsKey("limit") ? Integer.parseInt(String.valueOf(resourceDetailMap.get("limit"))):0;//No I18N
            String sortOrder = resourceDetailMap!=null && resourceDetailMap.containsKey("sortOrder") ? String.valueOf(resourceDetailMap.get("sortOrder")):"";//No I18N
            String searchStr = resourceDetailMap!=null && resourceDetailMap.containsKey("searchStr") ? String.valueOf(resourceDetailMap.get("searchStr")):null;//No I18N
            List<String> remoteOffice = resourceDetailMap!=null && resourceDetailMap.containsKey("remoteOffice") ? (List) resourceDetailMap.get("remoteOffice"):null;//No I18N
            List<String> domainFilter = resourceDetailMap!=null && resourceDetailMap.containsKey("domain") ? (List) resourceDetailMap.get("domain"):null;//No I18N
            List<String> osName = resourceDetailMap!=null && resourceDetailMap.containsKey("osName") ? (List) resourceDetailMap.get("osName"):null;//No I18N
            List<String> platform = resourceDetailMap!=null && resourceDetailMap.containsKey("platform") ? (List) resourceDetailMap.get("platform"):null;//No I18N
            Boolean isManaged = (Boolean) resourceDetailMap.get("isManaged");//No I18N
            // All filters and paging values pass through unchanged; filtering, sorting and paging
            // are done by fetchEDRComputersInfo.
            List<Map<String, Object>> edrComputerInfo = EDRSelectiveEnableUtil.getInstance().fetchEDRComputersInfo(customerID, searchStr, remoteOffice, osName, domainFilter, platform, rangeIndex, limit, sortOrder, isManaged);
            edrAddonResourceDetails.put("edrComputerInfo", edrComputerInfo); //No I18N
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while get getEDRComputersInfo", e);//No I18N
        }
        return edrAddonResourceDetails;
    }

    /**
     * Same defaults and error handling as getEDRComputersInfo, but with group category and type
     * filters; on failure the map lacks "edrCGInfo".
     */
    public Map getEDRCGInfo(Map<String,Object> cgDetailMap, Long customerID) {
        Map<String,Object> addonCGDetails = new LinkedHashMap();
        try {
            int rangeIndex = cgDetailMap!=null && cgDetailMap.containsKey("rangeIndex") ? Integer.parseInt(String.valueOf(cgDetailMap.get("rangeIndex"))):-1;//No I18N
            int limit = cgDetailMap!=null && cgDetailMap.containsKey("limit") ? Integer.parseInt(String.valueOf(cgDetailMap.get("limit"))):0;//No I18N
            String sortOrder = cgDetailMap!=null && cgDetailMap.containsKey("sortOrder") ? String.valueOf(cgDetailMap.get("sortOrder")):"";//No I18N
            String searchStr = cgDetailMap.containsKey("searchStr") ? String.valueOf(cgDetailMap.get("searchStr")):null;//No I18N
            List<String> groupCategory = cgDetailMap!=null && cgDetailMap.containsKey("groupCategory") ? (List) cgDetailMap.get("groupCategory"):null;//No I18N
            List<String> groupType = cgDetailMap!=null && cgDetailMap.containsKey("groupType") ? (List) cgDetailMap.get("groupType"):null;//No I18N
            Boolean isManaged =  (Boolean) cgDetailMap.get("isManaged");//No I18N
            // The argument order differs from fetchEDRComputersInfo: the search and paging values
            // come first and customerID comes near the end.
            List<Map<String, Object>> edrCGInfo = EDRSelectiveEnableUtil.getInstance().fetchCGsInfo(searchStr,rangeIndex,limit,sortOrder,groupCategory, groupType, customerID, isManaged);
            addonCGDetails.put("edrCGInfo", edrCGInfo); //No I18N
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while fetching Addon CG Resource Info.  Exception :: ", exp); // NO I18N
        }
        return addonCGDetails;
    }

    private void addToEventLogs(List needToAdd,List needToRemove,long customerID,long userID,int currentAddonStatus)throws Exception{
        // Events are only recorded when the current status is 2, selective enable.
        if (currentAddonStatus == 2) {
            String remarksArgs = null;
            if (!needToAdd.isEmpty() && !needToRemove.isEmpty()) {
                // When both lists are non-empty, the added and removed name lists are joined with
                // "@@@" into a single remarks argument.
                remarksArgs = EDRAddonService.getInstance().getCgNameList(needToAdd) + "@@@" + EDRAddonService.getInstance().getCgNameList(needToRemove);
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userID, 6, 475,
                        "dc.edr.malware-protection.selectiveEnableResourceAddedAndDeleted.remarks", remarksArgs));//No I18N
            } else if (!needToAdd.isEmpty()) {
                remarksArgs = EDRAddonService.getInstance().getCgNameList(needToAdd);
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userID, 6, 475,
                        "dc.edr.malware-protection.selectiveEnableResourceAdded.remarks", remarksArgs));//No I18N
            } else {
                // This branch also runs when both lists are empty, and it then logs a deletion
                // event built from the empty removal list.
                remarksArgs = EDRAddonService.getInstance().getCgNameList(needToRemove);
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userID, 6, 475,
                        "dc.edr.malware-protection.selectiveEnableResourceDeleted.remarks", remarksArgs));//No I18N
            }
        }
    }
}
