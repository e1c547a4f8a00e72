/*
 * Migrates one customer's exclusion data into EDR configuration rows and writes the matching JSON
 * files. The constructor fixes the customer and the exclusion folder, and executeEDRPatch runs
 * migrateEDRExclusion. First groupExclusions builds config, group and mapping rows in blocks of
 * 50, writing one edr-exclusion.json per block. Then generateTrash adds a deleted config row for
 * each trashed collection. Only after both steps are the rows, all held in the shared exclusionDO,
 * persisted in a single add, and then the live and deleted configs are dumped to
 * exclusion-change.json and trash.json and passed to the metadata generator.
 */
package com.me.edr.core.edrPatchHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.config.MEEDRExclusionJSONBean;
import com.me.edr.core.Exclusion.EDRExclusionConstant;
import com.me.edr.core.Exclusion.EDRExclusionHandler;
import com.me.edr.core.configuration.EDRCollectionConstant;
import com.me.edr.core.edrconfig.EDRConfigHandler;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;
import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRPatchHandlerImpl implements EDRPatchHandler {

    /**
     * Accumulates every row this migration creates; nothing is persisted until migrateEDRExclusion
     * adds it as a whole, and the later JSON dumps filter this object rather than query the
     * database.
     */
    DataObject exclusionDO = SyMUtil.getPersistence().constructDataObject();
    private static Logger logger = Logger.getLogger("EDRExclusionLogger");
    /**
     * Set once by the constructor and used in every query criterion and config row, so one
     * instance serves exactly one customer.
     */
    long customerID;
    /**
     * Folder under which the per-config edr-exclusion.json files, exclusion-change.json and
     * trash.json are written.
     */
    String exclusionDir;

    /**
     * Calls the feature specific method.
     */
    public void executeEDRPatch() {
        logger.log(Level.INFO, "Starting EDR Migration");
        migrateEDRExclusion();
    }

    /**
     * Sets the customer ID and exclusion directory path.
     */
    public EDRPatchHandlerImpl(Long customerID) throws DataAccessException {
        // Unboxing the Long means a null customerID throws here, before the exclusion folder is
        // looked up.
        this.customerID = customerID;
        exclusionDir = EDRExclusionHandler.getInstance().getExclusionDirPath(customerID);
    }

    /**
     * Calls methods to migrate EDR exclusion.
     */
    public Boolean migrateEDRExclusion() {
        try {
            // Order matters: both steps only add rows to exclusionDO and the add below persists
            // them together, so a failure in either step leaves exclusionDO unpersisted, while
            // edr-exclusion.json files already written by groupExclusions stay on disk.
            updateExclusions();
            generateTrash();
            SyMUtil.getPersistence().add(exclusionDO);

            Criteria labelCriteria = new Criteria(Column.getColumn("EdrConfig", "CONFIG_TYPE_ID"), EDRExclusionConstant.EXCLUSION_CONFIG_ID, QueryConstants.EQUAL);
            Criteria customerIDCriteria = new Criteria(Column.getColumn("EdrConfig", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            // Leaves out the IS_DELETED rows added by generateTrash, so the change file lists only
            // the live exclusion configs created by groupExclusions.
            Criteria deleteCriteria = new Criteria(Column.getColumn("EdrConfig", "IS_DELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL,false);

            // Filters the in-memory exclusionDO, not the database, so only the configs built in
            // this run are written to exclusion-change.json.
            DataObject metaDataDO = exclusionDO.getDataObject("EdrConfig", labelCriteria.and(customerIDCriteria).and(deleteCriteria));
            if (metaDataDO != null) {
                String filePath = exclusionDir + File.separator + "exclusion-change.json";
                JSONObject metaDataJSON = Do2JsonConverter.getJsonObject(metaDataDO);
                ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, metaDataJSON.toString().getBytes());
            }
            // Runs after the add and reads the trash configs from the same exclusionDO to write
            // trash.json.
            generateTrashJSON(customerID);
            // Both meta entries get paths under the EDR meta folder that use the same file names
            // as the files written above.
            EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("EDRTrashMetaData", EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID) + File.separator + "trash.json", "trash.json", customerID);
            EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("Exclusion_Modified", EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID) + File.separator + "exclusion-change.json", "exclusion-change.json", customerID);

            return Boolean.TRUE;
        } catch (Exception exception) {
            // Any exception from the queries, the persistence call, the file writes or the
            // metadata generation ends up here, so callers only see FALSE.
            logger.log(Level.INFO, "Exception in Migrating exclusion : {0}", exception);
            return Boolean.FALSE;
        }
    }

    /**
     * Moves existing tables to edr exclusion tables.
     */
    public void updateExclusions() throws Exception {
        // Loads every exclusion of the customer together with its allowed folders in one query,
        // then hands the whole result to groupExclusions.
        SelectQuery exclusionQuery = getExclusionQuery();
        DataObject allExclusionsDO = SyMUtil.getPersistence().get(exclusionQuery);
        groupExclusions(allExclusionsDO);
    }

    /**
     * Creates Exclusion query with range.
     */
    public SelectQuery getExclusionQuery(int offset, int limit) {

        // Applies the same customer filter as getExclusionQuery(), but pages the Exclusion rows in
        // an inner query first, so the range counts exclusions and does not cut an exclusion's
        // allowed-folder rows apart.
        SelectQuery exclusionQuery = new SelectQueryImpl(Table.getTable("Exclusion"));

        //EXCLUSION Table
        exclusionQuery.addSelectColumn(new Column("Exclusion", "*"));

        //Joins EXCLUSION table to EXCLUSION_GROUP_TO_EXCLUSION on EXCLUSION_ID
        exclusionQuery.addJoin(new Join("Exclusion", "ExclusionGroupToExclusion", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, Join.INNER_JOIN));

        //Joins EXCLUSION_GROUP_TO_EXCLUSION table to EXCLUSION_GROUP on EXCLUSION_GROUP_ID
        exclusionQuery.addJoin(new Join("ExclusionGroupToExclusion", "ExclusionGroup", new String[]{"EXCLUSION_GROUP_ID"}, new String[]{"EXCLUSION_GROUP_ID"}, Join.INNER_JOIN));

        // "where EXCLUSION_GROUP.CUSTOMER_ID=<customerID>"
        Criteria customerIdCriteria = new Criteria(new Column("ExclusionGroup", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        exclusionQuery.setCriteria(customerIdCriteria);

        //sets Range
        exclusionQuery.setRange(new Range(offset,limit));

        //Defines exclusion query as derived table
        DerivedTable derivedTable = new DerivedTable("ExclusionES", exclusionQuery);

        // The outer query starts from ExclusionAllowedFolders and inner-joins the paged derived
        // table, so exclusions with no allowed folder are not returned.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ExclusionAllowedFolders"));

        //Derived table Columns
        query.addSelectColumn(new Column(derivedTable.getTableAlias(), "*"));

        //EXCLUSION_ALLOWED_FOLDERS columns
        query.addSelectColumn(new Column("ExclusionAllowedFolders", "*"));
        query.addJoin(new Join(Table.getTable("ExclusionAllowedFolders"), derivedTable, new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, Join.INNER_JOIN));
        return query;
    }

    /**
     * Creates Exclusion query.
     */
    public SelectQuery getExclusionQuery() {
        SelectQuery exclusionQuery = new SelectQueryImpl(Table.getTable("Exclusion"));

        exclusionQuery.addSelectColumn(new Column("Exclusion", "*"));
        // Because this is an inner join, exclusions without any allowed-folder row are not part of
        // the result and are never migrated.
        exclusionQuery.addSelectColumn(new Column("ExclusionAllowedFolders", "*"));
        //Joins EXCLUSION table to EXCLUSION_ALLOWED_FOLDERS on EXCLUSION_ID
        exclusionQuery.addJoin(new Join("Exclusion", "ExclusionAllowedFolders", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, Join.INNER_JOIN));

        //Joins EXCLUSION table to EXCLUSION_GROUP_TO_EXCLUSION on EXCLUSION_ID
        exclusionQuery.addJoin(new Join("Exclusion", "ExclusionGroupToExclusion", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, Join.INNER_JOIN));

        //Joins EXCLUSION_GROUP_TO_EXCLUSION table to EXCLUSION_GROUP on EXCLUSION_GROUP_ID
        exclusionQuery.addJoin(new Join("ExclusionGroupToExclusion", "ExclusionGroup", new String[]{"EXCLUSION_GROUP_ID"}, new String[]{"EXCLUSION_GROUP_ID"}, Join.INNER_JOIN));

        // "where EXCLUSION_GROUP.CUSTOMER_ID=<customerID>"
        Criteria customerIdCriteria = new Criteria(new Column("ExclusionGroup", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        exclusionQuery.setCriteria(customerIdCriteria);

        return exclusionQuery;
    }

    /**
     * Creates EDR Exclusion JSON file and groups exclusions according new structure.
     */
    public void groupExclusions(DataObject allExclusionsDO) throws Exception {

        // Walks the Exclusion rows of the query result; each exclusion's allowed paths are picked
        // out of the same DataObject further down.
        Iterator<Row> iterator = allExclusionsDO.getRows("Exclusion");
        //creates empty configuration
        Row edrConfigData = EDRConfigHandler.getInstance().createConfig(EDRExclusionConstant.EXCLUSION_CONFIG_ID, customerID, EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID), null);
        // This config ID names the folder that holds this block's JSON file and links the group
        // row to the config.
        Object edrCfgID = edrConfigData.get("EDR_CONFIG_ID");

        //creates row for EDR exclusion group
        Row exclusionGroupRow = new Row("EdrExclusionGroup");
        // The group ID is read from the new row before that row is added anywhere; every mapping
        // row in the current block stores this same value.
        Object groupId = exclusionGroupRow.get("EXCLUSION_GROUP_ID");
        exclusionGroupRow.set("EDR_CONFIG_ID", edrCfgID);
        exclusionGroupRow.set("CUSTOMER_ID", customerID);

        // Exclusions are grouped in batches of 50, each batch gets its own configuration and group
        int exclusionCount =0;
        ArrayList exclusionArray = new ArrayList();
        while (iterator.hasNext()) {
            exclusionCount++;
            Row exclusionRow = iterator.next();
            Object exclusionId = exclusionRow.get("EXCLUSION_ID");
            // Mapping rows go into exclusionDO at once, while the config and group rows they point
            // to are added only when their block is flushed.
            mapExclusionToGroupId(exclusionId, groupId, exclusionDO);
            MEEDRExclusionJSONBean exclusionBean = getExclusionBean(exclusionRow);

            ArrayList allowedPathList = new ArrayList();
            // Allowed paths are matched by EXCLUSION_ID within the result already loaded, so no
            // query runs per exclusion.
            Criteria exclusionIDCri = new Criteria(new Column("ExclusionAllowedFolders", "EXCLUSION_ID"), exclusionRow.get("EXCLUSION_ID"), QueryConstants.EQUAL);
            Iterator exclusionAllowedPathIt = allExclusionsDO.getRows("ExclusionAllowedFolders", exclusionIDCri);
            while (exclusionAllowedPathIt.hasNext()) {
                Row exclusionAllowedPathRow = (Row) exclusionAllowedPathIt.next();
                allowedPathList.add(exclusionAllowedPathRow.get("ALLOWED_PATH"));
            }
            exclusionBean.setPath(allowedPathList.toArray());
            exclusionArray.add(exclusionBean);

            // Example: with 120 exclusions this branch fires at counts 50 and 100. Each time it
            // writes that block's JSON under its config ID and starts a new config, group and
            // list. The tail block below writes the remaining 20.
            if (exclusionCount%50==0) {
                exclusionDO.addRow(edrConfigData);
                exclusionDO.addRow(exclusionGroupRow);

                ObjectMapper Obj = new ObjectMapper();
                String jsonStr = Obj.writeValueAsString(exclusionArray);
                ApiFactoryProvider.getFileAccessAPI().writeFile(exclusionDir + File.separator + edrCfgID + File.separator + "edr-exclusion.json", jsonStr.getBytes());
                // The next block gets its own config, and groupId is refreshed from the new group
                // row, so the following mapping rows point to the new group.
                edrConfigData = EDRConfigHandler.getInstance().createConfig(EDRExclusionConstant.EXCLUSION_CONFIG_ID, customerID, EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID), null);
                edrCfgID = edrConfigData.get("EDR_CONFIG_ID");

                exclusionArray = new ArrayList();
                //creates row for EDR exclusion group
                exclusionGroupRow = new Row("EdrExclusionGroup");
                exclusionGroupRow.set("EDR_CONFIG_ID", edrCfgID);
                exclusionGroupRow.set("CUSTOMER_ID", customerID);
                groupId = exclusionGroupRow.get("EXCLUSION_GROUP_ID");
            }
        }

        // Writes the partial last block. With 0 exclusions, or a count that is an exact multiple
        // of 50, the remainder is 0 and nothing more is added or written.
        if (exclusionCount%50>0) {
            exclusionDO.addRow(edrConfigData);
            exclusionDO.addRow(exclusionGroupRow);

            ObjectMapper Obj = new ObjectMapper();
            String jsonStr = Obj.writeValueAsString(exclusionArray);
            ApiFactoryProvider.getFileAccessAPI().writeFile(exclusionDir + File.separator + edrCfgID + File.separator + "edr-exclusion.json", jsonStr.getBytes());
        }
    }

    /**
     * Converts from row to MEEDRExclusionJSONBean.
     */
    public MEEDRExclusionJSONBean getExclusionBean(Row exclusionRow) {
        MEEDRExclusionJSONBean exclusionBean = new MEEDRExclusionJSONBean();
        // String.valueOf turns a null column value into the text null instead of failing, so every
        // bean field is set to a non-null string.
        exclusionBean.setType(String.valueOf(exclusionRow.get("EXCLUSION_TYPE")));
        exclusionBean.setValue(String.valueOf(exclusionRow.get("VALUE")));
        exclusionBean.setInternalName(String.valueOf(exclusionRow.get("PE_INTERNAL_NAME")));
        return exclusionBean;
    }
    /**
     * Adds trash collections to configuration.
     **/
    public void generateTrash() throws DataAccessException, SQLException {
        // Pages through matching collections 50 at a time, with ranges starting at 1, 51, 101 and
        // so on. The loop stops at the first page that has no Collection rows.
        int offset = 1;
        int limit = 50;
        while (true) {
            SelectQuery query = generateTrashSelectQuery();
            // Only collections that are in the trash state, flagged deleted, owned by this
            // customer and tied to the exclusion config ID are migrated.
            Criteria collStateCri = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), EDRCollectionConstant.TRASH_COLL_STATE, QueryConstants.EQUAL);
            Criteria isDeleteCri = new Criteria(Column.getColumn("Collection", "IS_DELETED"), Boolean.TRUE, QueryConstants.EQUAL);
            Criteria customerIDCri = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Criteria cfgIDCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), EDRExclusionConstant.EXCLUSION_CONFIG_ID, QueryConstants.EQUAL);
            query.setCriteria(collStateCri.and(isDeleteCri).and(customerIDCri).and(cfgIDCri));
            query.setRange(new Range(offset, limit));
            DataObject trashDO = SyMUtil.getPersistence().get(query);
            if (!trashDO.getRows("Collection").hasNext()) {
                break;
            }
            // The offset moves forward before the page is handled; each page's collections become
            // deleted EdrConfig rows in exclusionDO.
            offset= offset+limit;
            createTrashConfig(trashDO,exclusionDO);
        }
    }

    /**
     * Adds one deleted EdrConfig row per trashed collection, copying its modified time, customer
     * ID and collection file path. The customer and metadata rows are looked up by COLLECTION_ID
     * inside the same page, which the query's joins supply.
     */
    public void createTrashConfig(DataObject trashDO, DataObject exclusionDO) throws DataAccessException, SQLException {
        Iterator<Row> collectionItr = trashDO.getRows("Collection");
        while(collectionItr.hasNext()) {
            Row collectionRow = collectionItr.next();
            Criteria collToCustCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionRow.getLong("COLLECTION_ID"), QueryConstants.EQUAL);
            Criteria collMetaCriteria = new Criteria(Column.getColumn("CollectionMetaData", "COLLECTION_ID"), collectionRow.getLong("COLLECTION_ID"), QueryConstants.EQUAL);

            Row collToCustRow = trashDO.getRow("CollnToCustomerRel", collToCustCriteria);
            Row collMetaRow = trashDO.getRow("CollectionMetaData", collMetaCriteria);

            Row edrConfigData = new Row("EdrConfig");
            edrConfigData.set("MODIFIED_TIME", collectionRow.getLong("MODIFIED_TIME"));
            edrConfigData.set("CUSTOMER_ID",collToCustRow.getLong("CUSTOMER_ID"));
            edrConfigData.set("CONFIG_TYPE_ID",EDRExclusionConstant.EXCLUSION_CONFIG_ID);
            edrConfigData.set("IS_DELETED",Boolean.TRUE);
            edrConfigData.set("FILEPATH",collMetaRow.getString("COLLECTION_FILE_PATH"));
            exclusionDO.addRow(edrConfigData);
        }
    }

    /**
     * Builds the joined trash query without criteria or range, because generateTrash sets both.
     * CollectionStatus, CfgDataToCollection and ConfigData are joined only for filtering and add
     * no selected columns.
     */
    public SelectQuery generateTrashSelectQuery() {

        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));

        // select COLLECTION_ID,MODIFIED_TIME,IS_DELETED from Collection
        query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
        query.addSelectColumn(new Column("Collection", "MODIFIED_TIME"));
        query.addSelectColumn(new Column("Collection", "IS_DELETED"));

        // select COLLECTION_ID,CUSTOMER_ID from CollnToCustomerRel
        query.addSelectColumn(new Column("CollnToCustomerRel", "COLLECTION_ID"));
        query.addSelectColumn(new Column("CollnToCustomerRel", "CUSTOMER_ID"));

        // select COLLECTION_ID,COLLECTION_FILE_PATH, DOMAIN_NETBIOS_NAME, from CollectionMetaData
        query.addSelectColumn(new Column("CollectionMetaData", "COLLECTION_ID"));
        query.addSelectColumn(new Column("CollectionMetaData", "DOMAIN_NETBIOS_NAME"));
        query.addSelectColumn(new Column("CollectionMetaData", "COLLECTION_FILE_PATH"));

        // Join Collection to CollectionMetaData
        query.addJoin(new Join("Collection", "CollectionMetaData",
                new String[]{"COLLECTION_ID"},
                new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

        // Join Collection to CollectionStatus
        query.addJoin(new Join("Collection", "CollectionStatus",
                new String[]{"COLLECTION_ID"},
                new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

        // Join Collection to CollnToCustomerRel
        query.addJoin(new Join("Collection", "CollnToCustomerRel",
                new String[]{"COLLECTION_ID"},
                new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

        // Join Collection to CfgDataToCollection
        query.addJoin(new Join("Collection", "CfgDataToCollection",
                new String[]{"COLLECTION_ID"},
                new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));

        // Join CfgDataToCollection to ConfigData
        query.addJoin(new Join("CfgDataToCollection", "ConfigData",
                new String[]{"CONFIG_DATA_ID"},
                new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));

        return query;
    }

    /**
     * Links one exclusion to its group by adding a mapping row to the given data object; nothing
     * is persisted here.
     */
    public void mapExclusionToGroupId(Object exclusionID, Object groupID, DataObject finalDO) throws DataAccessException {
        Row exclusionGroupToExclusionRow = new Row("EdrExclusionGroupToExclusion");
        exclusionGroupToExclusionRow.set("EXCLUSION_ID", exclusionID);
        exclusionGroupToExclusionRow.set("EXCLUSION_GROUP_ID", groupID);
        finalDO.addRow(exclusionGroupToExclusionRow);
    }

    /**
     * Builds the same deleted config row as the DataObject overload, but from a single DataSet
     * record. The casts throw ClassCastException if a column holds a value of another type.
     */
    public void createTrashConfig(DataSet collectionRow, DataObject exclusionDO) throws DataAccessException, SQLException {

        Row edrConfigData = new Row("EdrConfig");
        edrConfigData.set("MODIFIED_TIME", (Long) collectionRow.getValue("MODIFIED_TIME"));
        edrConfigData.set("CUSTOMER_ID",(Long) collectionRow.getValue("CUSTOMER_ID"));
        edrConfigData.set("CONFIG_TYPE_ID",EDRExclusionConstant.EXCLUSION_CONFIG_ID);
        edrConfigData.set("IS_DELETED",Boolean.TRUE);
        edrConfigData.set("FILEPATH",(String) collectionRow.getValue("COLLECTION_FILE_PATH"));
        exclusionDO.addRow(edrConfigData);
    }

    /**
     * Picks every deleted EdrConfig row of the given customer from exclusionDO, which after
     * generateTrash are the trash configs, and writes them as one JSON object to trash.json in the
     * exclusion folder. The parameter shadows the customerID field.
     */
    public void generateTrashJSON(Long customerID) throws Exception {

        String filePath = exclusionDir + File.separator + "trash.json";

        Criteria isDeleteCri = new Criteria(Column.getColumn("EdrConfig", "IS_DELETED"), Boolean.TRUE, QueryConstants.EQUAL);
        Criteria customerIDCri = new Criteria(Column.getColumn("EdrConfig", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        DataObject dataObj=exclusionDO.getDataObject("EdrConfig",isDeleteCri.and(customerIDCri));
        JSONObject metaDataJSON = Do2JsonConverter.getJsonObject(dataObj);
        ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, metaDataJSON.toString().getBytes());
    }
}
