/*
 * Stores each customer's exclusions across six linked tables: EdrConfig, EdrExclusionGroup,
 * EdrExclusionGroupToExclusion, Exclusion, ExclusionAllowedFolders and EDRExclusionAllowedAlerts.
 * It also writes them out as JSON files. Adding an exclusion puts it into the customer's
 * least-filled group while that group holds fewer than 50 exclusions; otherwise it creates a new
 * config and group. Update and delete load the whole config through getEdrConfigSQ, change rows in
 * that one DataObject and save it with a single persistence update, then rewrite the config's JSON
 * and the change metadata. Removing a config's last exclusion moves the config to trash instead.
 * Type-4 values and allowed paths are stored with doubled backslashes and halved again on read,
 * and "n/a" and "**" serve as empty and wildcard markers.
 */
package com.me.edr.core.Exclusion;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.csvreader.CsvReader;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRExclusionAllowedPathBean;
import com.me.edr.api.v1.model.config.EDRExclusionBean;
import com.me.edr.api.v1.model.config.EDRExclusionConfigBean;
import com.me.edr.api.v1.model.config.MEEDRExclusionJSONBean;
import com.me.edr.core.edrconfig.EDRConfigHandler;
import com.me.edr.core.edrconfig.EDRConfiguration;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;
import com.me.edr.framework.metadata.EDRMetaDataUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;

import org.json.JSONObject;

/**
 * Besides the logger, its only field is the shared instance, so every method works only on the
 * ids, beans and DataObjects passed in plus the database and files. Callers reach it through
 * getInstance.
 */
public class EDRExclusionHandler implements EDRConfiguration {

    private static Logger logger = Logger.getLogger("EDRExclusionLogger");
    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static EDRExclusionHandler handler;

    public static EDRExclusionHandler getInstance() {
        if (handler == null) {
            handler = new EDRExclusionHandler();
        }
        return handler;
    }

    /**
     * Reads the folder rows of one exclusion straight from the database and returns a list of
     * single-entry maps keyed "value". Rows holding "n/a" are dropped, but the "**" wildcard that
     * deleteAndUpdateAllowedPath stores for an empty path list is returned as it is. When no rows
     * exist the list is empty rather than null.
     */
    public List getExclusionAllowedPaths(Long exclusionID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ExclusionAllowedFolders"));
        Column allowedPathColumns = new Column("ExclusionAllowedFolders", "*");
        query.addSelectColumn(allowedPathColumns);
        query.setCriteria(new Criteria(new Column("ExclusionAllowedFolders", "EXCLUSION_ID"), exclusionID, 0));
        DataObject DO = SyMUtil.getPersistence().get(query);
        List allowedPathList = new ArrayList<>();
        if (!DO.isEmpty()) {
            Iterator allowedFoldersIt = DO.getRows("ExclusionAllowedFolders");
            while (allowedFoldersIt.hasNext()) {
                Row allowedFoldersRow = (Row) allowedFoldersIt.next();
                String path = (String) allowedFoldersRow.get("ALLOWED_PATH");
                // Undoes the doubling done on save: a stored path with two backslashes between D:
                // and Data comes back as D:\Data. Trimming also removes any surrounding spaces.
                path = path.trim().replace("\\\\", "\\");
                HashMap allowedPathMap = new HashMap<>();
                if (!path.equals("n/a")) {
                    allowedPathMap.put("value", path);
                    allowedPathList.add(allowedPathMap);
                }
            }
        }
        return allowedPathList;
    }

    @Override
    public void addEdrConfig(EDRExclusionConfigBean edrConfigurationBean, Boolean isFileExport) throws Exception {
        DataObject edrConfigDO = SyMUtil.getPersistence().constructDataObject();
        Long customerID = edrConfigurationBean.getCustomerID();

        Object edrCfgID = getCustomerEdrCfgID(customerID);// Reuse the edr_config_id of an exclusion group of this customer that still has room
        if (edrCfgID == null) {
            Row edrConfigData = EDRConfigHandler.getInstance().createConfig(EDRExclusionConstant.EXCLUSION_CONFIG_ID, customerID, EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID), null);// create a new edr collection config for exclusions
            edrCfgID = edrConfigData.get("EDR_CONFIG_ID");
            edrConfigDO.addRow(edrConfigData);
            addOrUpdateChildTablesDetails(edrConfigurationBean, edrConfigDO, true); // Add details in EdrExclusionGroup, EdrExclusionGroupToExclusion, Exclusion, ExclusionAllowedFolders, EDRExclusionAllowedAlerts tables
        } else {
            // In the reuse branch, the empty DataObject built above is replaced by the loaded
            // config with all its groups, exclusions, folders and alerts. Because of this, the
            // JSON written later lists every exclusion of the config, not only the new one.
            SelectQuery query = getEdrConfigSQ();
            query.setCriteria(EDRConfigHandler.getInstance().getCfgAndCustomerCriteria(edrCfgID, customerID));
            edrConfigDO = SyMUtil.getPersistence().get(query);
            EDRConfigHandler.getInstance().updateEdrConfig(edrConfigDO);
            // Passing false makes the child-table method take the group id from the
            // EdrExclusionGroup row already in the loaded DataObject instead of adding a new
            // group.
            addOrUpdateChildTablesDetails(edrConfigurationBean, edrConfigDO, false);
        }
        DataObject updatedDO = SyMUtil.getPersistence().update(edrConfigDO); // save changes to db
        // The payload is converted again only to build the event remarks. Example: value
        // notepad.exe with detection source 1 gives "notepad.exe@@@" followed by the localized
        // text of dc.edr.common.RANSOMWARE_ENGINE.
        EDRExclusionBean exclusionBean = getExclusion(edrConfigurationBean.getData());
        int detectionSrc = exclusionBean.getDetection_source();
        String detectionSrcKey = getDetectionSrcKey(detectionSrc);
        String remarksArgs = exclusionBean.getExclusion_value() + "@@@" + I18N.getMsg(detectionSrcKey, null);

        EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, edrConfigurationBean.getUserID(), 3, 471, "dc.edr.exclusion.added.success.remarks_new", remarksArgs));
        generateDependencyFiles((Long) edrCfgID, updatedDO, edrConfigurationBean);// generate json file to folder
    }

    @Override
    public void updateEdrConfig(EDRExclusionConfigBean configBean, Long exclusionId) throws Exception {
        Long customerID = configBean.getCustomerID();
        DataObject edrConfigDO = getEdrConfigDO(exclusionId, customerID);// Get collection data object 
        // The config id is read before the child tables change, so it still names the right folder
        // for the generated file.
        Long edrConfigId = (Long) edrConfigDO.getRow("EdrConfig").get("EDR_CONFIG_ID");

        updateChildTablesDetails(configBean, exclusionId, edrConfigDO);
        DataObject updatedDO = SyMUtil.getPersistence().update(edrConfigDO);// save changes to db
        generateDependencyFiles(edrConfigId, updatedDO, configBean);
    }

    @Override
    public void deleteEdrConfig(EDRExclusionConfigBean configBean, Long exclusionId, Long dcUserId) throws Exception {
        Long customerID = configBean.getCustomerID();
        DataObject edrConfigDO = getEdrConfigDO(exclusionId, customerID);// Get collection data object 
        Long edrConfigId = (Long) edrConfigDO.getRow("EdrConfig").get("EDR_CONFIG_ID");

        // This must run before the delete is saved, because deleteExclusionRemarksArgs reads the
        // exclusion's value and detection source from the database. If that lookup fails, the
        // remarks are null and the event is still logged.
        String remarksArgs = deleteExclusionRemarksArgs(exclusionId);

        EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, dcUserId, 3, 472, "dc.edr.exclusion.deleted.success.remarks_new", remarksArgs));
        // Returns true when the DataObject still holds other Exclusion rows after this one is
        // removed. A false result also means the group row was deleted in the same object.
        Boolean isCollectionDelete = deleteChildTableDetails(edrConfigDO, exclusionId);
        DataObject updatedDO = SyMUtil.getPersistence().update(edrConfigDO);// save changes to db
        // A config left without exclusions is not regenerated; it is marked as trash and its
        // collection folders are removed.
        if (!isCollectionDelete) {
            moveToTrace(updatedDO, edrConfigId, configBean, customerID, dcUserId);
        } else {
            generateDependencyFiles(edrConfigId, updatedDO, configBean);
        }
    }

    /**
     * @return edr_config_id
     */
    public Object getCustomerEdrCfgID(Long customerID) throws EDRAPIException {
        Long edrCfgID = null;
        Long groupID;
        if ((groupID = getExclusionGroupID(customerID)) != null) {// Get exclusion_group_id from EdrExclusionGroupToExclusion
            edrCfgID = getEdrCfgID(groupID);
        }
        return edrCfgID;
    }

    /**
     * Runs the least-filled-group query and accepts its single row only when the count is below
     * 50. Example: counts of 12 and 50 yield the group with 12; a lone group with 50 yields null.
     * Query errors are logged and also give null, never an exception.
     */
    public Long getExclusionGroupID(Long customerID) {
        Long groupId = null;
        SelectQuery selectQuery = getAvailableGroupSQ(customerID);
        DMDataSetWrapper ds = null;
        try {
            ds = DMDataSetWrapper.executeQuery(selectQuery);
            if (ds.next()) {
                Long id = (Long) ds.getValue(1);
                Integer count = (Integer) ds.getValue(2);
                if (id != null && count < 50) {
                    groupId = id;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting groupId", ex);
        }
        return groupId;
    }

    /**
     * Starts from the mapping table joined to the group table and filtered by customer, groups by
     * group id and counts exclusion ids per group. The rows are sorted on that count (the true
     * flag asks for ascending order), and Range(0, 1) keeps only the first row. A group with no
     * mapping rows has nothing to count, so it never appears here.
     */
    private SelectQuery getAvailableGroupSQ(Long customerID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EdrExclusionGroupToExclusion"));/*No I18N*/
        query.addJoin(new Join("EdrExclusionGroupToExclusion", "EdrExclusionGroup", new String[]{"EXCLUSION_GROUP_ID"}, new String[]{"EXCLUSION_GROUP_ID"}, 2));//No I18N
        query.setCriteria(new Criteria(new Column("EdrExclusionGroup", "CUSTOMER_ID"), customerID, 0));
        Column groupIDColumn = new Column("EdrExclusionGroupToExclusion", "EXCLUSION_GROUP_ID");
        Column exclusionIDColumn = new Column("EdrExclusionGroupToExclusion", "EXCLUSION_ID").count();
        exclusionIDColumn.setColumnAlias("COUNT");

        query.addSelectColumn(groupIDColumn);
        query.addSelectColumn(exclusionIDColumn);
        List grpByList = new ArrayList();
        grpByList.add(groupIDColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);

        SortColumn sortColumn = new SortColumn(exclusionIDColumn, true);
        query.addSortColumn(sortColumn);

        Range range = new Range(0, 1);
        query.setRange(range);
        return query;
    }

    @Override
    public Long getEdrCfgID(Long groupID) throws EDRAPIException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EdrExclusionGroup"));
        query.addSelectColumn(new Column("EdrExclusionGroup", "*"));
        Criteria groupIdCri = new Criteria(new Column("EdrExclusionGroup", "EXCLUSION_GROUP_ID"), groupID, 0);
        query.setCriteria(groupIdCri);
        try {
            DataObject DO = SyMUtil.getPersistence().get(query);
            Long collectionID = null;
            if (!DO.isEmpty()) {
                collectionID = (Long) DO.getFirstRow("EdrExclusionGroup").get("EDR_CONFIG_ID");
            }
            return collectionID;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting EdrCfgID from groupId", ex);
            throw new EDRAPIException("EDRCFG0001", "Exception while getting EdrCfgID from groupId");
        }
    }

    /**
     * Uses two queries. The first resolves the config id from the exclusion id alone. The second
     * reloads that config restricted to the given customer and with all child tables, so the
     * result holds every exclusion of the config. The loaded object is then handed to
     * EDRConfigHandler.updateEdrConfig before being returned.
     */
    private DataObject getEdrConfigDO(Long exclusionId, Long customerID) throws DataAccessException {
        SelectQuery query = getEdrConfigSQ();
        Long edrCfgID = getCfgIDFromChildTablesColID(query, exclusionId);
        query.setCriteria(EDRConfigHandler.getInstance().getCfgAndCustomerCriteria(edrCfgID, customerID));
        DataObject dataObj = SyMUtil.getPersistence().get(query);
        EDRConfigHandler.getInstance().updateEdrConfig(dataObj);
        return dataObj;
    }

    private Long getCfgIDFromChildTablesColID(SelectQuery query, Long childTablesCollID) throws DataAccessException {
        // The query is cloned so that the exclusion-id filter applies only to this lookup. The
        // caller's query is left without criteria, ready for the config-and-customer criteria set
        // afterwards.
        SelectQuery tempQuery = (SelectQuery) query.clone();
        tempQuery.setCriteria(getExclusionIDCriteria(childTablesCollID));//No I18N
        DataObject dataObj = SyMUtil.getPersistence().get(tempQuery);
        Long edrConfigId = (Long) dataObj.getRow("EdrConfig").get("EDR_CONFIG_ID");
        return edrConfigId;
    }

    private Criteria getExclusionIDCriteria(Object exclusionId) {
        return new Criteria(new Column("Exclusion", "EXCLUSION_ID"), exclusionId, 0);
    }

    /**
     * Selects EdrConfig with every exclusion child table joined in. The query has no criteria;
     * each caller adds its own.
     */
    public SelectQuery getEdrConfigSQ() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EdrConfig"));/*No I18N*/
        query.addSelectColumn(new Column("EdrConfig", "*"));/*No I18N*/
        addChildTableJoin(query);
        return query;
    }

    @Override
    public void addOrUpdateChildTablesDetails(EDRExclusionConfigBean configBean, DataObject edrConfigDO, boolean isNewGroup) throws EDRAPIException {
        try {
            Object edrConfigId = edrConfigDO.getRow("EdrConfig").get("EDR_CONFIG_ID");
            Object groupID;
            if (isNewGroup) {
                groupID = mapToEdrConfig(edrConfigId, configBean.getCustomerID(), edrConfigDO);// add entry in EdrExclusionGroup and get EXCLUSION_GROUP_ID for the next level mapping
            } else {
                // Used only when a group with room was found, so the loaded config already
                // contains exactly the group that getExclusionGroupID picked.
                groupID = edrConfigDO.getFirstRow("EdrExclusionGroup").get("EXCLUSION_GROUP_ID");
            }
            EDRExclusionBean exclusionBean = getExclusion(configBean.getData());
            Object exclusionID = addOrUpdateExclusion(exclusionBean, configBean.getUserID(), null, edrConfigDO);
            mapExclusionToGroupId(exclusionID, groupID, edrConfigDO);
            // Source 0 falls into both branches, so an exclusion for all engines gets folder rows
            // and alert rows alike.
            if (exclusionBean.getDetection_source() == 1 || exclusionBean.getDetection_source() == 0) {
                deleteAndUpdateAllowedPath(exclusionBean, exclusionID, edrConfigDO);
            }
            if (exclusionBean.getDetection_source() == 2 || exclusionBean.getDetection_source() == 0) {
                deleteAndUpdateAllowedAlert(exclusionBean, exclusionID, edrConfigDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while get child table details in exclusion handler", ex);
            throw new EDRAPIException("EDREX0003", "Exception while get child table details in exclusion handler");
        }
    }

    @Override
    public Object mapToEdrConfig(Object itemID, Long customerID, DataObject edrConfigDO) throws DataAccessException {
        //Mapping the collectionId with EDRConfig
        Row exclusionGroupRow = new Row("EdrExclusionGroup");
        exclusionGroupRow.set("EDR_CONFIG_ID", itemID);
        exclusionGroupRow.set("CUSTOMER_ID", customerID);
        edrConfigDO.addRow(exclusionGroupRow);
        return exclusionGroupRow.get("EXCLUSION_GROUP_ID");
    }

    /**
     * Converts the raw request payload into an EDRExclusionBean through Jackson. The input can be
     * any shape that convertValue accepts, such as a map of the bean's property names. A new
     * mapper is created on every call.
     */
    private EDRExclusionBean getExclusion(Object bean) {
        ObjectMapper mapper = new ObjectMapper();
        EDRExclusionBean exclusionBean = mapper.convertValue(bean, EDRExclusionBean.class);
        return exclusionBean;
    }

    /**
     * A non-Long id, including the null passed when adding, creates a new row with ADDED_TIME set.
     * A Long id updates the matching row already present in the DataObject, and ADDED_TIME is left
     * untouched. Both paths stamp LAST_MODIFIED_BY and LAST_UPDATED_TIME with the same current
     * time. The row's EXCLUSION_ID is returned in both cases.
     */
    private Object addOrUpdateExclusion(EDRExclusionBean exclusionBean, Long userID, Object exclusionID, DataObject edrConfigDO) throws DataAccessException {
        long currentTime = SyMUtil.getCurrentTime();
        Row exclusionRow = null;
        if (!(exclusionID instanceof Long)) {
            exclusionRow = new Row("Exclusion");
            exclusionRow.set("EXCLUSION_TYPE", exclusionBean.getExclusion_type());
            exclusionRow.set("DETECTION_SOURCE", exclusionBean.getDetection_source());
            if (4 == exclusionBean.getExclusion_type()) {
                // Only type 4 is trimmed and has each backslash doubled: C:\Tools\app becomes
                // C:\\Tools\\app. All other types keep the value exactly as sent.
                // populateExclusion and the JSON readers rely on this stored form.
                exclusionRow.set("VALUE", exclusionBean.getExclusion_value().trim().replace("\\", "\\\\"));
            } else {
                exclusionRow.set("VALUE", exclusionBean.getExclusion_value());
            }

            String peInternalName = exclusionBean.getPe_internal_name();

            // On add, a missing or empty internal name is stored as "n/a" whatever the type, so
            // the column is never blank. populateExclusion hides "n/a" again when reading.
            if (peInternalName == null || "".equals(peInternalName)) {
                peInternalName = "n/a";
            }
            exclusionRow.set("PE_INTERNAL_NAME", peInternalName);
            exclusionRow.set("LAST_MODIFIED_BY", userID);
            exclusionRow.set("ADDED_TIME", currentTime);
            exclusionRow.set("LAST_UPDATED_TIME", currentTime);
            edrConfigDO.addRow(exclusionRow);
        } else {
            // The exclusion must already be in edrConfigDO. getEdrConfigDO loads it together with
            // the rest of its config.
            exclusionRow = edrConfigDO.getRow("Exclusion", getChildTableCollIDCriteria(exclusionID));
            if (4 == exclusionBean.getExclusion_type()) {
                exclusionRow.set("VALUE", exclusionBean.getExclusion_value().trim().replace("\\", "\\\\"));
            } else {
                exclusionRow.set("VALUE", exclusionBean.getExclusion_value());
            }
            exclusionRow.set("DETECTION_SOURCE", exclusionBean.getDetection_source());
            exclusionRow.set("EXCLUSION_TYPE", exclusionBean.getExclusion_type());
            // On update, the internal name is rewritten only for type 1. An exclusion of any other
            // type keeps whatever name it had before.
            if (exclusionBean.getExclusion_type() == 1) {
                String peInternalName = exclusionBean.getPe_internal_name();

                if (peInternalName == null || "".equals(peInternalName)) {
                    peInternalName = "n/a";
                }
                exclusionRow.set("PE_INTERNAL_NAME", peInternalName);
            }
            exclusionRow.set("LAST_MODIFIED_BY", userID);
            exclusionRow.set("LAST_UPDATED_TIME", currentTime);
            edrConfigDO.updateRow(exclusionRow);
        }
        return exclusionRow.get("EXCLUSION_ID");
    }

    /**
     * Stages the row linking an exclusion to its group. It is called only from the add path, so an
     * update never duplicates this link.
     */
    public void mapExclusionToGroupId(Object exclusionID, Object groupID, DataObject edrConfigDO) throws DataAccessException {
        //Mapping the exclusionID with groupID
        Row exclusionGroupToExclusionRow = new Row("EdrExclusionGroupToExclusion");
        exclusionGroupToExclusionRow.set("EXCLUSION_ID", exclusionID);
        exclusionGroupToExclusionRow.set("EXCLUSION_GROUP_ID", groupID);
        edrConfigDO.addRow(exclusionGroupToExclusionRow);
    }

    public Criteria getChildTableCollIDCriteria(Object exclusionID) {
        return new Criteria(new Column("Exclusion", "EXCLUSION_ID"), exclusionID, 0);
    }

    /**
     * Replaces all allowed-folder rows of the exclusion within the DataObject: existing ones are
     * deleted first, then the bean's list is written fresh. A new exclusion has no rows yet, so
     * the delete loop does nothing.
     */
    private void deleteAndUpdateAllowedPath(EDRExclusionBean exclusionBean, Object exclusionID, DataObject edrConfigDO) throws DataAccessException {
        //delete and update allowed folder table based on exclusion ID
        Iterator allowedPathIt = edrConfigDO.getRows("ExclusionAllowedFolders", this.getAllowedFolderCriteria(exclusionID));//No I18N
        while (allowedPathIt.hasNext()) {
            edrConfigDO.deleteRow((Row) allowedPathIt.next());
        }
        List allowedPathList = exclusionBean.getAllowed_path();
        // Each non-null path is trimmed and its backslashes are doubled, and a path that is empty
        // after trimming is stored as "**". Example: " D:\Data " becomes D:\\Data. An entry whose
        // value is null still adds a row, but without ALLOWED_PATH.
        if (allowedPathList != null && !allowedPathList.isEmpty()) {
            for (Object allowedPathBeanObj : allowedPathList) {
                EDRExclusionAllowedPathBean allowedPathBean = (EDRExclusionAllowedPathBean) allowedPathBeanObj;
                Row allowedFolderRow = new Row("ExclusionAllowedFolders");//No I18N
                allowedFolderRow.set("EXCLUSION_ID", exclusionID);
                if (null != allowedPathBean.getValue()) {
                    String path = allowedPathBean.getValue().trim().replace("\\", "\\\\");/*No I18N*/
                    if (!path.isEmpty()) {
                        allowedFolderRow.set("ALLOWED_PATH", path);
                    } else {
                        allowedFolderRow.set("ALLOWED_PATH", "**");/*NO I18N*/
                    }
                }
                edrConfigDO.addRow(allowedFolderRow);
            }
        } else {
            // A missing or empty list stores a single "**" row. populateAllowedPath later filters
            // that marker back out.
            Row allowedFolderRow = new Row("ExclusionAllowedFolders");//No I18N
            allowedFolderRow.set("EXCLUSION_ID", exclusionID);
            allowedFolderRow.set("ALLOWED_PATH", "**");/*NO I18N*/
            edrConfigDO.addRow(allowedFolderRow);
        }
    }

    private void deleteAndUpdateAllowedAlert(EDRExclusionBean exclusionBean, Object exclusionID, DataObject edrConfigDO) throws DataAccessException, EDRAPIException {
        // A null alert list leaves the existing alert rows untouched, while an empty list removes
        // them all. Rows missing from the list are added first; rows no longer listed are removed
        // afterwards.
        if (exclusionBean.getBehaviourIDList() != null) {
            addEligibleAlerts(edrConfigDO, exclusionBean, exclusionID);
            removeEligibleAlerts(edrConfigDO, exclusionBean, exclusionID);
        }
    }

    /**
     * Reads from the DataObject, not the database, so rows staged by addRow earlier in the same
     * request are included. Failures are rethrown as EDRCOMMON001.
     */
    private Set<Integer> getAlerts(DataObject updatedDO, Object exclusionID) throws EDRAPIException {
        Set<Integer> alertList = new HashSet<>();
        try {
            Iterator alertsRowItr = updatedDO.getRows("EDRExclusionAllowedAlerts", new Criteria(new Column("EDRExclusionAllowedAlerts", "EXCLUSION_ID"), exclusionID, 0));
            while (alertsRowItr.hasNext()) {
                Row alertsRow = (Row) alertsRowItr.next();
                alertList.add(alertsRow.getInt("ALLOWED_ALERT"));
            }
            return alertList;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting getAlerts", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting getAlerts");
        }
    }

    /**
     * Adds only the requested alerts that are not yet stored. Example: stored {3, 5} and requested
     * {5, 7} stage one new row, for 7.
     */
    private void addEligibleAlerts(DataObject edrConfigDO, EDRExclusionBean exclusionBean, Object exclusionID) throws EDRAPIException, DataAccessException {
        Set<Integer> addedAlerts = getAlerts(edrConfigDO, exclusionID);
        Set<Integer> eligibleAlerts = new HashSet<>(exclusionBean.getBehaviourIDList());
        addedAlerts.forEach(eligibleAlerts::remove);
        updateAllowedAlert(edrConfigDO, eligibleAlerts, exclusionID);
    }

    /**
     * Runs after addEligibleAlerts, so its stored set also contains the newly added rows. Those
     * rows are in the requested list, so they survive. Example: stored {3, 5, 7} and requested {5,
     * 7} leave {3}, and its row is deleted.
     */
    private void removeEligibleAlerts(DataObject edrConfigDO, EDRExclusionBean exclusionBean, Object exclusionID) throws EDRAPIException, DataAccessException {
        Set<Integer> addedAlerts = getAlerts(edrConfigDO, exclusionID);
        Set<Integer> eligibleAlerts = new HashSet<>(exclusionBean.getBehaviourIDList());
        addedAlerts.removeAll(eligibleAlerts);
        removeResourceMapping(edrConfigDO, addedAlerts, exclusionID);
    }

    /**
     * Deletes, within the DataObject, the rows of this exclusion whose ALLOWED_ALERT is in the
     * given set. The exclusion-id criterion keeps other exclusions' rows with the same alert
     * number intact.
     */
    private void removeResourceMapping(DataObject edrConfigDO, Set<Integer> removeEligibleAlerts, Object exclusionID) throws DataAccessException {
        edrConfigDO.deleteRows("EDRExclusionAllowedAlerts", new Criteria(new Column("EDRExclusionAllowedAlerts", "ALLOWED_ALERT"), removeEligibleAlerts.toArray(), 8).and(new Criteria(new Column("EDRExclusionAllowedAlerts", "EXCLUSION_ID"), exclusionID, 0)));
    }

    /**
     * Stages one EDRExclusionAllowedAlerts row for each alert number in the set. An empty set
     * stages nothing.
     */
    private void updateAllowedAlert(DataObject edrConfigDO, Set<Integer> eligibleAlerts, Object exclusionID) throws DataAccessException {
        Row edrAlertRow;
        for (Integer alert : eligibleAlerts) {
            edrAlertRow = new Row("EDRExclusionAllowedAlerts");
            edrAlertRow.set("EXCLUSION_ID", exclusionID);
            edrAlertRow.set("ALLOWED_ALERT", alert);
            edrConfigDO.addRow(edrAlertRow);
        }
    }

    public Criteria getAllowedFolderCriteria(Object exclusionID) {
        return new Criteria(new Column("ExclusionAllowedFolders", "EXCLUSION_ID"), exclusionID, 0);//No I18N
    }

    /**
     * Builds the customer's client-data parent folder followed by edr and exclusion. The
     * per-config JSON and exclusion-change.json both live under this folder.
     */
    public String getExclusionDirPath(Long customerID) {
        return EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(customerID) + File.separator + "edr" + File.separator + "exclusion";
    }

    /**
     * Serializes the list from getExclusionsJson as one JSON array and overwrites the file at
     * filePath. String.getBytes() with no argument uses the platform default charset.
     */
    public void generateExclusionsJSON(DataObject updatedDO, String filePath) throws Exception {
        ObjectMapper Obj = new ObjectMapper();
        String jsonStr = Obj.writeValueAsString(getExclusionsJson(updatedDO));// convert to json
        ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, jsonStr.getBytes());
        logger.log(Level.INFO, "------ EDR Configuration.json Generated ------");
    }

    /**
     * Builds one JSON bean from every Exclusion row in the DataObject, so the file reflects
     * exactly what was loaded and staged. Type, value and internal name pass through
     * String.valueOf, so a null column becomes the text "null". Values and paths keep their stored
     * form with doubled backslashes. Source 0 or 1 adds a path array, which is empty when no
     * folder rows exist, and source 0 or 2 adds an alert array.
     */
    public ArrayList getExclusionsJson(DataObject updatedDO) throws EDRAPIException {
        ArrayList exclusionArray = new ArrayList();
        try {
            Iterator exclusionIt = updatedDO.getRows("Exclusion");// Get all exclusion 
            while (exclusionIt.hasNext()) {
                Row exclusionRow = (Row) exclusionIt.next();
                MEEDRExclusionJSONBean exclusionBean = new MEEDRExclusionJSONBean();
                exclusionBean.setType(String.valueOf(exclusionRow.get("EXCLUSION_TYPE")));
                exclusionBean.setValue(String.valueOf(exclusionRow.get("VALUE")));
                exclusionBean.setInternalName(String.valueOf(exclusionRow.get("PE_INTERNAL_NAME")));
                int detectionSource = exclusionRow.getInt("DETECTION_SOURCE");
                exclusionBean.setDetectionSource(String.valueOf(detectionSource));
                if (detectionSource == 1 || detectionSource == 0) {
                    ArrayList allowedPathList = new ArrayList();
                    Criteria exclusionIDCri = new Criteria(new Column("ExclusionAllowedFolders", "EXCLUSION_ID"), exclusionRow.get("EXCLUSION_ID"), 0);
                    Iterator exclusionAllowedPathIt = updatedDO.getRows("ExclusionAllowedFolders", exclusionIDCri);// Get  allowed path for current exclusion
                    while (exclusionAllowedPathIt.hasNext()) {
                        Row exclusionAllowedPathRow = (Row) exclusionAllowedPathIt.next();
                        allowedPathList.add(exclusionAllowedPathRow.get("ALLOWED_PATH"));
                    }
                    exclusionBean.setPath(allowedPathList.toArray());
                }
                if (detectionSource == 2 || detectionSource == 0) {
                    List<String> allowedAlertList = new ArrayList<>();
                    Criteria alertCriteria = new Criteria(new Column("EDRExclusionAllowedAlerts", "EXCLUSION_ID"), exclusionRow.get("EXCLUSION_ID"), 0);
                    Iterator alertCriteriaItr = updatedDO.getRows("EDRExclusionAllowedAlerts", alertCriteria);
                    while (alertCriteriaItr.hasNext()) {
                        Row exclusionAllowedAlertRow = (Row) alertCriteriaItr.next();
                        int alertNo = exclusionAllowedAlertRow.getInt("ALLOWED_ALERT");
                        allowedAlertList.add(String.valueOf(alertNo));
                    }
                    if (allowedAlertList.isEmpty()) {
                        allowedAlertList.add(EDRExclusionConstant.INCLUDE_ALL_ALERT.toString());// no specific alert selected, so all alerts are allowed
                    }
                    exclusionBean.setAlert(allowedAlertList.toArray());
                }
                exclusionArray.add(exclusionBean);
            }
            return exclusionArray;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting edrConfig JSON", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting edrConfig JSON");
        }
    }

    /**
     * This is the update counterpart of addOrUpdateChildTablesDetails. It rewrites the existing
     * row and resyncs folders and alerts, but adds no group mapping. Folder and alert rows are
     * touched only for the branches the new detection source selects. Changing the source from 0
     * to 1, for example, leaves the stored alert rows in place.
     */
    public void updateChildTablesDetails(EDRExclusionConfigBean configBean, Object exclusionID, DataObject edrConfigDO) throws DataAccessException,EDRAPIException {
        EDRExclusionBean exclusionBean = getExclusion(configBean.getData());// Get data from object and covert to EDRExclusionBean
        addOrUpdateExclusion(exclusionBean, configBean.getUserID(), exclusionID, edrConfigDO);
        if (exclusionBean.getDetection_source() == 1 || exclusionBean.getDetection_source() == 0) {
            deleteAndUpdateAllowedPath(exclusionBean, exclusionID, edrConfigDO);
        }
        if (exclusionBean.getDetection_source() == 2 || exclusionBean.getDetection_source() == 0) {
            deleteAndUpdateAllowedAlert(exclusionBean, exclusionID, edrConfigDO);
        }
    }

    @Override
    public void generateDependencyFiles(Long id, DataObject dataObject, EDRExclusionConfigBean edrConfigurationBean) throws Exception {
        Long customerID = edrConfigurationBean.getCustomerID();
        String exclusionDir = getExclusionDirPath(customerID);
        generateExclusionsJSON(dataObject, exclusionDir + File.separator + id + File.separator + edrConfigurationBean.getCollectionFileName());
        DataObject metaDataDO = EDRConfigHandler.getInstance().getEdrCollectionConfig(customerID, EDRExclusionConstant.EXCLUSION_CONFIG_ID);
        if (metaDataDO != null) {
            String filePath = exclusionDir + File.separator + "exclusion-change.json";
            JSONObject metaDataJSON = Do2JsonConverter.getJsonObject(metaDataDO);
            ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, metaDataJSON.toString().getBytes());
        }
        EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("Exclusion_Modified", EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID) + File.separator + "exclusion-change.json", "exclusion-change.json", customerID);//No i18n
    }

    /**
     * Chains EdrConfig to group, group to mapping, and mapping to Exclusion. Folders and alerts
     * hang directly off Exclusion. Every table's columns are selected, so one fetch fills every
     * table the handler's methods read.
     */
    public void addChildTableJoin(SelectQuery query) {
        query.addSelectColumn(new Column("EdrExclusionGroup", "*"));//No I18N
        query.addSelectColumn(new Column("EdrExclusionGroupToExclusion", "*"));//No I18N
        query.addSelectColumn(new Column("Exclusion", "*"));//No I18N
        query.addSelectColumn(new Column("ExclusionAllowedFolders", "*"));//No I18N
        query.addSelectColumn(new Column("EDRExclusionAllowedAlerts", "*"));

        query.addJoin(new Join("EdrConfig", "EdrExclusionGroup", new String[]{"EDR_CONFIG_ID"}, new String[]{"EDR_CONFIG_ID"}, 2));//No I18N
        query.addJoin(new Join("EdrExclusionGroup", "EdrExclusionGroupToExclusion", new String[]{"EXCLUSION_GROUP_ID"}, new String[]{"EXCLUSION_GROUP_ID"}, 2));//No I18N
        query.addJoin(new Join("EdrExclusionGroupToExclusion", "Exclusion", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, 2));//No I18N
        query.addJoin(new Join("Exclusion", "ExclusionAllowedFolders", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, 1));//No I18N
        query.addJoin(new Join("Exclusion", "EDRExclusionAllowedAlerts", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, 1));

    }

    /**
     * Deletes the Exclusion rows matching the id from the DataObject, or deletes nothing when the
     * id is null. It then checks whether getRows still yields any Exclusion row. If none does, the
     * group row is deleted too. Because the object holds the whole config, "none left" means the
     * config has no exclusions at all.
     */
    public Boolean deleteChildTableDetails(DataObject updatedDO, Long exclusionID) throws Exception {

        if (exclusionID != null) {
            Iterator exclusionRowItr = updatedDO.getRows("Exclusion", getChildTableCollIDCriteria(exclusionID));
            while (exclusionRowItr.hasNext()) {
                updatedDO.deleteRow((Row) exclusionRowItr.next());
            }
        }

        Iterator allowedPathIt = updatedDO.getRows("Exclusion");
        Boolean isAnyOtherDataPresent = allowedPathIt.hasNext();
        if (!isAnyOtherDataPresent) {
            Row exclusionGroupRow = updatedDO.getRow("EdrExclusionGroup");
            updatedDO.deleteRow(exclusionGroupRow);
        }
        return isAnyOtherDataPresent;
    }

    /**
     * The steps run in order: hand the object to updateEdrConfig, mark the config as trash, remove
     * its collection folders, and save the object. The save has to follow the marking so the trash
     * state reaches the database. exclusion-change.json is then rewritten if the collection config
     * exists, and the trash JSON is produced last.
     */
    public void moveToTrace(DataObject updatedDO, Long edrConfigId, EDRExclusionConfigBean configBean, Long customerID, Long dcUserID) throws Exception {
        EDRConfigHandler.getInstance().updateEdrConfig(updatedDO);
        EDRConfigHandler.getInstance().markAsTrashEdrConfig(updatedDO, edrConfigId);
        List collFolders = EDRConfigHandler.getInstance().getEdrCollectionFolders(edrConfigId);
        EDRConfigHandler.getInstance().deleteCollectionMetaDataFolders(collFolders);
        SyMUtil.getPersistence().update(updatedDO);
        logger.log(Level.INFO, "****** Collection {0} Folder & Files removed ******", edrConfigId);
        String exclusionDir = getExclusionDirPath(customerID);
        DataObject metaDataDO = EDRConfigHandler.getInstance().getEdrCollectionConfig(customerID, EDRExclusionConstant.EXCLUSION_CONFIG_ID);
        if (metaDataDO != null) {
            String filePath = exclusionDir + File.separator + "exclusion-change.json";
            JSONObject metaDataJSON = Do2JsonConverter.getJsonObject(metaDataDO);
            ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, metaDataJSON.toString().getBytes());
        }
        generateTrashJSON(customerID);
    }

    /**
     * Asks EDRConfigHandler to write the customer's config trash JSON. The Exclusion_Modified
     * metadata update runs only when that step reports true.
     */
    public void generateTrashJSON(Long customerID) throws Exception {
        if (EDRConfigHandler.getInstance().generateConfigTrashJSON(customerID)) {
            String edrMetaDataFilePath = EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID);//No I18N 
            EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("Exclusion_Modified", edrMetaDataFilePath + File.separator + "exclusion-change.json", "exclusion-change.json", customerID);//No i18n
        }
    }


    /**
     * Reads only the header row and requires every header to be non-blank and present in
     * getCSVHeaders. The two specific errors thrown inside the loop are caught by the outer catch
     * and replaced with a generic message, so the exact reason reaches only the log. A file with
     * no headers returns false.
     */
    private boolean isValidCSV(File csvFile) throws EDRAPIException {
        boolean isValidCSV = false;
        ArrayList headersList = getCSVHeaders();
        try {
            CsvReader reader = new CsvReader(new BufferedReader(new FileReader(csvFile)));
            reader.readHeaders();
            String headers[] = reader.getHeaders();
            for (int i = 0; i < headers.length; i++) {
                String header = headers[i];
                if (header == null || header.trim().length() <= 0) {
                    throw new EDRAPIException("EDRCOMMON001", "NULL value provided for header. Headers order should be in TYPE,VALUE,PE_INTERNAL_NAME,ALLOWED_PATH");
                }
                if (!headersList.contains(header)) {
                    throw new EDRAPIException("EDRCOMMON001", "Invalid headers. Headers order should be in TYPE,VALUE,PE_INTERNAL_NAME,ALLOWED_PATH.");
                }
                isValidCSV = true;
            }
            return isValidCSV;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while validating the csv", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while validating the csv");
        }
    }

    /**
     * Delegates to EDRExclusionCSVHandler, which supplies the accepted header names.
     */
    public ArrayList getCSVHeaders() {
        return EDRExclusionCSVHandler.getInstance().getCSVHeaders();
    }

    /**
     * Delegates CSV row parsing to EDRExclusionCSVHandler, passing the request context through
     * unchanged.
     */
    public ArrayList getChildTableDetailsArray(BufferedReader reader, ContainerRequestContext requestContext) throws APIException, QueryConstructionException {
        return EDRExclusionCSVHandler.getInstance().getChildTableDetailsArray(reader, requestContext);
    }

    /**
     * Returns true when at least one stored exclusion matches the duplicate rules built in
     * getIsDataAlreadyPresentSQ. Only whether the result is empty matters, not how many rows come
     * back. Any failure is logged and rethrown as EDRCOMMON001.
     */
    public Boolean isDataAlreadyPresent(Object exclusionData, Long customerID, Long exclusionID) throws EDRAPIException, QueryConstructionException {
        try {
            EDRExclusionBean exclusionBean = getExclusion(exclusionData);
            SelectQuery query = getIsDataAlreadyPresentSQ(exclusionBean, customerID, exclusionID);
            DataObject DO = SyMUtil.getPersistence().get(query);
            if (!DO.isEmpty()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking whether the exclusion is already present", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while checking whether the exclusion is already present");
        }
    }

    /**
     * A duplicate must belong to the same customer and have VALUE equal to the payload value as
     * sent. For type 1 it must also have the same internal name, with blank normalized to "n/a" as
     * on save. Its detection source must equal the requested one or be 0. Example: a new source-1
     * exclusion clashes with a stored source-0 one, but a new source-0 exclusion matches only
     * stored source-0 rows.
     */
    private SelectQuery getIsDataAlreadyPresentSQ(EDRExclusionBean exclusionBean, Long customerID, Long exclusionID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Exclusion"));
        query.addSelectColumn(new Column("Exclusion", "EXCLUSION_ID"));
        query.addJoin(new Join("Exclusion", "EdrExclusionGroupToExclusion", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, 1));//No I18N
        query.addJoin(new Join("EdrExclusionGroupToExclusion", "EdrExclusionGroup", new String[]{"EXCLUSION_GROUP_ID"}, new String[]{"EXCLUSION_GROUP_ID"}, 1));//No I18N
        query.addJoin(new Join("Exclusion", "ExclusionAllowedFolders", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, 1));//No I18N
        Criteria customerIdCriteria = new Criteria(new Column("EdrExclusionGroup", "CUSTOMER_ID"), customerID, 0);
        Criteria valueCriteria = new Criteria(new Column("Exclusion", "VALUE"), exclusionBean.getExclusion_value(), 0);
        query.setCriteria(customerIdCriteria.and(valueCriteria));
        String internalName = exclusionBean.getPe_internal_name();
        if (exclusionBean.getExclusion_type() == 1) {
            if (internalName == null || internalName.equals("")) {
                internalName = "n/a";
            }
            Criteria internalNameCriteria = new Criteria(new Column("Exclusion", "PE_INTERNAL_NAME"), internalName, 0);
            Criteria criteria = query.getCriteria().and(internalNameCriteria);
            query.setCriteria(criteria);
        }
        Criteria detectionSourceCriteria = new Criteria(new Column("Exclusion", "DETECTION_SOURCE"), Integer.valueOf(exclusionBean.getDetection_source()), 0);
        Criteria enabledForAllCriteria = new Criteria(new Column("Exclusion", "DETECTION_SOURCE"), Integer.valueOf(0), 0);
        Criteria detectionCriteria = detectionSourceCriteria.or(enabledForAllCriteria);
        detectionCriteria = query.getCriteria().and(detectionCriteria);
        query.setCriteria(detectionCriteria);
        // on update, leave out the exclusion being edited so it does not match itself
        if (exclusionID != null) {
            Criteria exclusionIDCriteria = new Criteria(new Column("Exclusion", "EXCLUSION_ID"), exclusionID, 1);
            Criteria criteria = query.getCriteria().and(exclusionIDCriteria);
            query.setCriteria(criteria);
        }
        return query;
    }

    /**
     * Returns null when the exclusion does not exist or belongs to another customer. Otherwise it
     * fills the bean from the one exclusion loaded with its folders and alerts. Folders are filled
     * only for source 0 or 1, and alerts only for source 0 or 2.
     */
    public EDRExclusionBean getExclusionDetails(Long exclusionId, Long customerId) throws DataAccessException {
        SelectQuery query = getEdrConfigSQ();
        EDRExclusionBean exclusionBean = null;
        Criteria exclusionIDCriteria = new Criteria(new Column("Exclusion", "EXCLUSION_ID"), exclusionId, 0);
        Criteria customerIDCriteria = new Criteria(new Column("EdrExclusionGroup", "CUSTOMER_ID"), customerId, 0);
        query.setCriteria(exclusionIDCriteria.and(customerIDCriteria));
        DataObject exclusionDO = SyMUtil.getPersistence().get(query);
        if (!exclusionDO.isEmpty()) {
            Row exclusionRow = exclusionDO.getRow("Exclusion");
            int detectionSource = exclusionRow.getInt("DETECTION_SOURCE");
            exclusionBean = new EDRExclusionBean();
            populateExclusion(exclusionDO, exclusionBean);
            if (detectionSource == 0 || detectionSource == 1) {
                populateAllowedPath(exclusionDO, exclusionBean);
            }
            if (detectionSource == 0 || detectionSource == 2) {
                populateBehaviourList(exclusionDO, exclusionBean);
            }
        }
        return exclusionBean;
    }

    /**
     * The DataObject is limited to one exclusion, so every alert row in it belongs to that
     * exclusion. The list is set only when at least one alert exists; otherwise the bean's list is
     * left as it was.
     */
    private void populateBehaviourList(DataObject exclusionDO, EDRExclusionBean exclusionBean) throws DataAccessException {
        List<Integer> allowedBehaviors = new ArrayList();
        if (!exclusionDO.isEmpty()) {
            Iterator allowedBehaviorItr = exclusionDO.getRows("EDRExclusionAllowedAlerts");
            while (allowedBehaviorItr.hasNext()) {
                Row allowedBehaviorsRow = (Row) allowedBehaviorItr.next();
                int alertId = allowedBehaviorsRow.getInt("ALLOWED_ALERT");
                allowedBehaviors.add(alertId);
            }
            if (!allowedBehaviors.isEmpty()) {
                exclusionBean.setBehaviourIDList(allowedBehaviors);
            }
        }
    }

    /**
     * Skips "n/a" and the "**" wildcard, so an exclusion saved with no paths shows none. Each
     * remaining path has its backslashes halved and is marked as a custom token. The list is set
     * only when at least one path is kept.
     */
    private void populateAllowedPath(DataObject exclusionDO, EDRExclusionBean exclusionBean) throws DataAccessException {
        List<EDRExclusionAllowedPathBean> allowedPath = new ArrayList();
        if (!exclusionDO.isEmpty()) {
            Iterator allowedFoldersIt = exclusionDO.getRows("ExclusionAllowedFolders");
            while (allowedFoldersIt.hasNext()) {
                Row allowedFoldersRow = (Row) allowedFoldersIt.next();
                String path = (String) allowedFoldersRow.get("ALLOWED_PATH");
                path = path.trim().replace("\\\\", "\\");
                EDRExclusionAllowedPathBean edrExclusionAllowedPathBean = new EDRExclusionAllowedPathBean();
                if (!"n/a".equals(path) && !"**".equals(path)) {
                    edrExclusionAllowedPathBean.setIscustomToken(Boolean.TRUE);
                    edrExclusionAllowedPathBean.setValue(path);
                    allowedPath.add(edrExclusionAllowedPathBean);
                }
            }
            if (!allowedPath.isEmpty()) {
                exclusionBean.setAllowed_path(allowedPath);
            }
        }
    }

    /**
     * Reverses the type-4 backslash doubling and leaves the internal name unset when it was stored
     * as "n/a". Does nothing if the DataObject has no Exclusion row.
     */
    public void populateExclusion(DataObject exclusionDO, EDRExclusionBean exclusionBean) throws DataAccessException {
        Row exclusionRow = exclusionDO.getRow("Exclusion");
        if (exclusionRow != null) {
            exclusionBean.setExclusion_type(exclusionRow.getInt("EXCLUSION_TYPE"));
            if (4 == exclusionRow.getInt("EXCLUSION_TYPE").intValue()) {
                exclusionBean.setExclusion_value(exclusionRow.getString("VALUE").trim().replace("\\\\", "\\"));
            } else {
                exclusionBean.setExclusion_value(exclusionRow.getString("VALUE"));
            }
            if (!"n/a".equals(exclusionRow.getString("PE_INTERNAL_NAME"))) {
                exclusionBean.setPe_internal_name(exclusionRow.getString("PE_INTERNAL_NAME"));
            }
            exclusionBean.setDetection_source(exclusionRow.getInt("DETECTION_SOURCE"));
            exclusionBean.setLast_modified_by(exclusionRow.getLong("LAST_MODIFIED_BY"));
        }
    }

    /**
     * Builds the event remarks for a deletion as value, "@@@", then the localized detection source
     * name. Any failure is logged at INFO level and the method returns null instead of throwing.
     */
    public String deleteExclusionRemarksArgs(Long exclusionId) {
        SelectQuery selectQuery = getExclusionSelectQuery(exclusionId);
        String remarksArgs = null;
        try {
            DataObject DO = SyMUtil.getPersistence().get(selectQuery);

            //Get exclusion details

            Row exclusionRow = DO.getRow("Exclusion");

            String exclusionValue = (String) exclusionRow.get("VALUE");
            int detectionSrc = (Integer) exclusionRow.get("DETECTION_SOURCE");
            String detectionSrcKey = getDetectionSrcKey(detectionSrc);

            remarksArgs = exclusionValue + "@@@" + I18N.getMsg(detectionSrcKey, null);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in fetching the exclusion details ", e);
        }
        return remarksArgs;
    }

    /**
     * Fetches only the id, value and detection source of one exclusion, which are just the columns
     * the delete remarks need.
     */
    public SelectQuery getExclusionSelectQuery(Long exclusionId) {
        //Get exclusionId's data
        Table exclusionTable = new Table("Exclusion");//No i18n
        SelectQuery selectQuery = new SelectQueryImpl(exclusionTable);
        selectQuery.addSelectColumn(new Column("Exclusion", "EXCLUSION_ID"));//No i18n
        selectQuery.addSelectColumn(new Column("Exclusion", "VALUE"));//No i18n
        selectQuery.addSelectColumn(new Column("Exclusion", "DETECTION_SOURCE"));//No i18n
        selectQuery.setCriteria(getExclusionIdCriteria(exclusionId));
        return selectQuery;
    }

    private Criteria getExclusionIdCriteria(Long exclusionId) {
        return new Criteria(new Column("Exclusion", "EXCLUSION_ID"), exclusionId, 0);//No i18n
    }

    /**
     * Maps 0, 1 and 2 to the all-engines, ransomware and behavior message keys. Every other value,
     * such as 3 or -1, falls through to the ML engine key.
     */
    private String getDetectionSrcKey(int detectionSrc) {
        String detectionSrcKey;
        if (detectionSrc == 0) {
            detectionSrcKey = "dc.edr.common.ALL_ENGINES";

        } else if (detectionSrc == 1) {
            detectionSrcKey = "dc.edr.common.RANSOMWARE_ENGINE";

        } else if (detectionSrc == 2) {
            detectionSrcKey = "dc.edr.common.BEHAVIOR_ENGINE";

        } else {
            detectionSrcKey = "dc.edr.common.ML_ENGINE";
        }
        return detectionSrcKey;
    }
}
