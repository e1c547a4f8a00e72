/*
 * Stores EDR exclusion collections in the database and rebuilds the client files that are derived
 * from them. addConfiguration, updateConfiguration and deleteConfiguration each build or load one
 * DataObject spanning ConfigData, Collection and related tables. Each lets hook methods add,
 * change or remove child-table rows, saves everything with a single persistence update, and then
 * calls generateDependencyXMLs to rewrite the collection directory, its JSON file, collection.xml
 * and edr_computer.xml. uploadCSV checks a CSV's headers and passes the parsed rows to
 * addConfiguration in batches. deleteCollection purges trashed collections older than the cleanup
 * span and rebuilds trash.xml for each affected customer. The customerID field is shared instance
 * state: each add, update and delete call sets it first, and the query and file-path steps read it
 * afterwards.
 */
package com.me.edr.core.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.csvreader.CsvReader;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRConfigurationBean;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;
import com.me.edr.framework.metadata.EDRMetaDataUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;

/**
 * The child-table behaviour is held in public methods whose bodies here are empty or return null.
 * The query, persistence and file steps call these at fixed points, and the protected customerID
 * field is visible to subclasses.
 */
public class EDRCollectionHandler {

    /**
     * One static logger is shared by every instance; CSV validation, file generation and trash
     * cleanup all log through it.
     */
    private static Logger logger = Logger.getLogger("EDRExclusionLogger");
    /**
     * Holds the DataObject that the latest addConfiguration call built or loaded, and each call
     * overwrites it. The hook receives it as a parameter rather than reading this field.
     */
    private DataObject finalDO = null;
    /**
     * Must be set before getCollectionSQ builds its customer criteria and before
     * generateDependencyXMLs derives directory paths. Each configuration entry point therefore
     * assigns it as its first step.
     */
    protected Long customerID;
    private static EDRCollectionHandler handler = null;

    /**
     * The instance is created lazily on the first call and returned afterwards, so finalDO and
     * customerID are shared by every caller of getInstance.
     */
    public static EDRCollectionHandler getInstance() {
        if (handler == null) {
            handler = new EDRCollectionHandler();
        }
        return handler;
    }

    //This method is used to add configurationDetails
    public void addConfiguration(EDRConfigurationBean configBean, Boolean isFileExport) throws Exception {
        // When isFileExport is true, the existing-collection lookup is skipped and collectionID
        // stays null, so each CSV import batch takes the new-collection branch. Otherwise, a
        // non-null getCollectionID result selects the update branch.
        customerID = configBean.getCustomerID();
        Object collectionID = null;
        String exclusionValue = null;
        String remarksArgs = null;
        if(!isFileExport){
            collectionID = getCollectionID();
        }
        // New branch: the Collection rows go into an empty DataObject first, because
        // addConfigDetails needs the collection ID that addCollectionDetails returns.
        if (collectionID == null) {
            finalDO = SyMUtil.getPersistence().constructDataObject();
            collectionID = EDRCollectionUtil.getInstance().addCollectionDetails(configBean, finalDO);
            EDRCollectionUtil.getInstance().addConfigDetails(collectionID, configBean, finalDO);
        } else {
            // Existing branch: reloads every row of that collection by its ID and passes it
            // through the two update helpers before the hook adds child rows.
            SelectQuery query = getCollectionSQ();
            query.setCriteria(getCollectionIDCriteria(collectionID));
            finalDO = SyMUtil.getPersistence().get(query);
            EDRCollectionUtil.getInstance().updateCollection(finalDO);
            EDRCollectionUtil.getInstance().updateConfiguration(finalDO);
        }
        // The hook receives the bean and the same DataObject, so any rows it adds are saved by the
        // single update that follows.
        addOrUpdateChildTablesDetails(configBean, null, finalDO);

        // One update writes every row added or changed above. The collection ID is read back from
        // the result so that the stored ID of a newly created collection is used for the file
        // paths.
        DataObject updatedDO = SyMUtil.getPersistence().update(finalDO);
        collectionID = updatedDO.getRow("Collection").get("COLLECTION_ID");
        updatedDO.getRows("Exclusion");
        List<Object> data = configBean.getData();
        // Logs one event per data item, using the item's exclusion_value as the remark argument.
        // Each item must be a HashMap holding that key, or the cast or toString fails after the
        // rows are already saved. For example, a batch of three items writes three event-log
        // entries.
        for (int i = 0; i < data.size(); i++) {
            HashMap exclusionDataMap = (HashMap) data.get(i);
            exclusionValue = exclusionDataMap.get("exclusion_value").toString();
            remarksArgs = exclusionValue;
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, configBean.getUserID(), 3, 471, "dc.edr.exclusion.added.success.remarks", remarksArgs));
        }
        // Files are regenerated only after the update, so the queries inside them read the stored
        // rows, including those just written.
        generateDependencyXMLs((Long) collectionID, updatedDO, configBean);
    }

    /**
     * Finds the parent collection from a child-table ID, lets the updateChildTablesDetails hook
     * edit the loaded rows, saves them and regenerates the files. Unlike addConfiguration, it
     * writes no event-log entries.
     */
    public void updateConfiguration(EDRConfigurationBean configBean, Long childTablesCollID) throws Exception {
        customerID = configBean.getCustomerID();
        DataObject dataObj = getCollectionDO(childTablesCollID);
        Long collectionID = (Long) dataObj.getRow("Collection").get("COLLECTION_ID");
        updateChildTablesDetails(configBean, childTablesCollID, dataObj);
        DataObject updatedDO = SyMUtil.getPersistence().update(dataObj);
        generateDependencyXMLs(collectionID, updatedDO, configBean);
    }

    /**
     * The deleteChildTableDetails hook decides the outcome. A false result moves the collection to
     * trash through EDRCollectionTrashHandler, passing the saved object and dcUserID. A true
     * result keeps the collection and regenerates its files.
     */
    public void deleteConfiguration(EDRConfigurationBean configBean, Long childTablesCollID, Long dcUserID) throws Exception {
        customerID = configBean.getCustomerID();
        DataObject dataObj = getCollectionDO(childTablesCollID);
        Long collectionID = (Long) dataObj.getRow("Collection").get("COLLECTION_ID");
        Boolean isCollectionDelete =  deleteChildTableDetails(dataObj, childTablesCollID);

        // The child-row removals are saved before either branch runs, so the trash move and the
        // regenerated files both see the reduced row set.
        DataObject updatedDO = SyMUtil.getPersistence().update(dataObj);
        if(!isCollectionDelete){
            EDRCollectionTrashHandler.getInstance().moveToTrace(updatedDO, collectionID, configBean,customerID ,dcUserID);
        } else {
            generateDependencyXMLs(collectionID, updatedDO, configBean);
        }
    }

    private void generateDependencyXMLs(Long collectionID, DataObject updatedDO, EDRConfigurationBean configBean) throws Exception {
        // Two roots are used. CollectionDir comes from the EDR client-data parent directory and
        // holds the written files; edrMetaDataFilePath is the relative client-data path recorded
        // in metadata. The per-collection directory must exist before the JSON is written into it.
        // The metadata step runs before the edr_computer.xml query, which inner-joins
        // CollectionMetaData and would leave out a collection that has no such row. The same
        // string "null" is passed to the metadata step and as the domain-name filter of that
        // query.
        String CollectionDir = getCollectionDirPath(customerID);
        String edrMetaDataFilePath = getEdrMetaFilePath(customerID);
        //Create collection directory
        checkAndCreateEdrDir(collectionID, CollectionDir + File.separator + collectionID);
        //Call method to write EDR Config Details to JSON
        generateEdrConfigJSON(updatedDO, CollectionDir + File.separator + collectionID + File.separator + configBean.getCollectionFileName());
        // Add collection file name and version
        EDRCollectionMetaHandler.getInstance().addOrUpdateCollectionMetaData(collectionID, edrMetaDataFilePath, "null");
        //Generate collection.xml
        generateCollectionXML(collectionID, CollectionDir);
        //Generate edr_computer.xml
        DataObject metaDataDO = getComputerXMLDO(customerID, "null", configBean.getConfigID());
        // edr_computer.xml covers every live collection of this customer and config ID, not only
        // the changed one, so it is rewritten in full at the collection root. It is then
        // registered in core meta under the relative path.
        EDRDCMetaDataHandler.getInstance().generateXML(metaDataDO, CollectionDir + File.separator + "edr_computer.xml");
        logger.log(Level.INFO, "------ EDR computer.xml generated ------"); //No I18N
        EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("edr_computer", edrMetaDataFilePath + File.separator + "edr_computer.xml", "edr_computer.xml", customerID);
    }

    /**
     * Builds the base query once and uses it twice. A clone filtered by the child ID finds the
     * collection ID; then the original, filtered by that ID, loads all of the collection's rows.
     * The two update helpers then modify the Collection and configuration rows before the caller
     * changes child rows.
     */
    private DataObject getCollectionDO(Long childTablesCollID) throws DataAccessException {
        SelectQuery query = getCollectionSQ();
        Long collectionID = getCollIDFromChildTablesCollID(query, childTablesCollID);
        query.setCriteria(getCollectionIDCriteria(collectionID));
        DataObject dataObj = SyMUtil.getPersistence().get(query);
        EDRCollectionUtil.getInstance().updateCollection(dataObj);
        EDRCollectionUtil.getInstance().updateConfiguration(dataObj);
        return dataObj;
    }
    
    /**
     * Rows must match customer, config ID and domain name exactly, and must be neither in the
     * trash state nor flagged IS_DELETED. Every join is inner, so a collection missing its status,
     * version, customer, config-data or metadata row is left out. Any failure is logged with the
     * domain and customer, then rethrown as an EDRAPIException.
     */
    public DataObject getComputerXMLDO(Long customerID, String domainNBName,Long cfgID) throws EDRAPIException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionMetaData"));
        try {
            query.addJoin(new Join("CollectionMetaData", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Collection", "CollectionVersion", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
            Criteria customerIDCri = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL, false);
            Criteria domainNameCri = new Criteria(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"), domainNBName, QueryConstants.EQUAL, false);
            Criteria collStateCri = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), EDRCollectionConstant.TRASH_COLL_STATE, QueryConstants.NOT_EQUAL, false);
            Criteria collDeleteCri = new Criteria(Column.getColumn("Collection", "IS_DELETED"), true, QueryConstants.NOT_EQUAL, false);
            Criteria cfgIDCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), cfgID, QueryConstants.EQUAL);
            Criteria criteria = customerIDCri.and(cfgIDCri).and(domainNameCri).and(collStateCri).and(collDeleteCri);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
            query.addSelectColumn(Column.getColumn("Collection", "IS_SINGLE_CONFIG"));
            query.addSelectColumn(Column.getColumn("Collection", "APPLY_TYPE"));
            query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
            query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
            query.addSelectColumn(Column.getColumn("CollectionStatus", "*"));
            query.addSelectColumn(Column.getColumn("CollectionVersion", "*"));
            query.addSelectColumn(Column.getColumn("CollectionMetaData", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"));
            query.addSelectColumn(Column.getColumn("CollectionMetaData", "COLLECTION_FILE_PATH"));
            query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
            DataObject resultDO = SyMUtil.getPersistence().get(query);
            return resultDO;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving config meta data DO for given domain NetBIOS Name: " + domainNBName + "\t customerID :" + customerID, ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while retrieving config meta data");
        }
    }
    
    /**
     * Filters on CfgDataToCollection.COLLECTION_ID. Configuration and CONFIGFILENAME are
     * left-joined, so a collection whose config has no file-name row is still returned, with those
     * columns empty.
     */
    private SelectQuery getCollectionXMLSq(Long collectionId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));

        query.addJoin(new Join("Collection", "CfgDataToCollection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollectionVersion", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigData", "Configuration", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Configuration", "CONFIGFILENAME", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.LEFT_JOIN));
        
        Criteria applyTypeCri = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
        
        query.setCriteria(applyTypeCri);

        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
        query.addSelectColumn(Column.getColumn("Collection", "COLLECTION_STATE"));
        query.addSelectColumn(Column.getColumn("Collection", "IS_SINGLE_CONFIG"));
        query.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
        query.addSelectColumn(Column.getColumn("CollectionVersion", "*"));
        query.addSelectColumn(Column.getColumn("CollectionStatus", "COLLECTION_ID"));
        query.addSelectColumn(Column.getColumn("CollectionStatus", "STATUS"));
        query.addSelectColumn(Column.getColumn("CfgDataToCollection", "*"));
        query.addSelectColumn(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"));
        query.addSelectColumn(Column.getColumn("CONFIGFILENAME", "*"));
        query.addSelectColumn(Column.getColumn("ConfigData", "*"));
        return query;
    }

    /**
     * Starts from ConfigData and inner-joins status, mapping, collection, collection status,
     * customer, version and item tables, so a configuration missing any of those rows is not
     * loaded. addChildTableJoin runs before the criteria is set, so any joins it adds become part
     * of this query. The customer criteria reads the customerID field, which must already be set.
     */
    private SelectQuery getCollectionSQ() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));

        query.addSelectColumn(new Column("ConfigData", "*"));
        query.addSelectColumn(new Column("ConfigDataStatus", "*"));
        query.addSelectColumn(new Column("CfgDataToCollection", "*"));
        query.addSelectColumn(new Column("Collection", "*"));
        query.addSelectColumn(new Column("CollnToCustomerRel", "*"));
        query.addSelectColumn(new Column("CollectionStatus", "*"));
        query.addSelectColumn(new Column("ConfigDataItem", "*"));
        query.addSelectColumn(new Column("CollectionVersion", "*"));

        query.addJoin(new Join("ConfigData", "ConfigDataStatus", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigDataStatus", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollectionStatus", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollectionVersion", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ConfigData", "ConfigDataItem", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));

        addChildTableJoin(query);

        Criteria customerIDCri = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);

        query.setCriteria(customerIDCri);

        return query;
    }

    /**
     * Merges the collection's metadata rows into the query result so that collection.xml is
     * generated from both. Any failure is logged and rethrown as an EDRAPIException.
     */
    private DataObject getCollectionXMLDO(Long collectionId) throws Exception {
        try {
            SelectQuery query = getCollectionXMLSq(collectionId);

            DataObject collectionDO = SyMUtil.getPersistence().get(query);
            DataObject collMetaDO = EDRCollectionMetaHandler.getInstance().getCollMetaDataDO(collectionId);
            collectionDO.merge(collMetaDO);
            return collectionDO;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting CollectionDO", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting CollectionDO");
        }
    }

    /**
     * Works on a clone so that the child-ID criteria does not stay on the caller's query, which
     * getCollectionDO reuses with a collection-ID criteria. The first Collection row supplies the
     * ID, so the child ID must resolve to at least one Collection row.
     */
    private Long getCollIDFromChildTablesCollID(SelectQuery query, Long childTablesCollID) throws DataAccessException {
        SelectQuery tempQuery = (SelectQuery) query.clone();
        tempQuery.setCriteria(getChildTableCollIDCriteria(childTablesCollID));
        DataObject Do = SyMUtil.getPersistence().get(tempQuery);
        Long collectionID = (Long) Do.getRow("Collection").get("COLLECTION_ID");
        return collectionID;
    }

    /**
     * For collection 12, the path is CollectionDir/12/collection.xml, inside the directory that
     * checkAndCreateEdrDir prepared earlier.
     */
    private void generateCollectionXML(Long collectionID, String collectionDir) throws Exception {
        DataObject collectionDO = getCollectionXMLDO(collectionID);
        String name = collectionDir + File.separator + collectionID + File.separator + "collection.xml";
        EDRDCMetaDataHandler.getInstance().generateXML(collectionDO, name);
        logger.log(Level.INFO, "------ Collection.xml  Generated ------");
    }

    /**
     * Serializes the map from the getEdrConfigJson hook with Jackson and writes its bytes through
     * the file access API. With the default null map, Jackson writes the text null.
     */
    private void generateEdrConfigJSON(DataObject updatedDO, String filePath) throws Exception {
        ObjectMapper Obj = new ObjectMapper();
        String jsonStr = Obj.writeValueAsString(getEdrConfigJson(updatedDO));
        ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, jsonStr.getBytes());
        logger.log(Level.INFO, "------ EDR Configuration.json Generated ------");
    }

    /**
     * Matches Collection rows by ID. It is used both to load a collection's rows and to select
     * Collection rows for deletion.
     */
    private Criteria getCollectionIDCriteria(Object collectionID) {
        return new Criteria(new Column("Collection", "COLLECTION_ID"), collectionID, QueryConstants.EQUAL);
    }

    /**
     * Empty here, so addConfiguration saves only the collection and configuration rows unless this
     * is overridden.
     */
    public void addOrUpdateChildTablesDetails(EDRConfigurationBean configBean, Object object, DataObject finalDO) throws EDRAPIException {
        
    }

    /**
     * Empty here, so updateConfiguration re-saves the loaded rows after the two update helpers and
     * regenerates the files.
     */
    public void updateChildTablesDetails(EDRConfigurationBean configBean, Object object, DataObject finalDO) throws DataAccessException {
        
    }

    /**
     * Returns null here. getCollIDFromChildTablesCollID applies this result as the criteria that
     * maps a child-table ID to its collection.
     */
    public Criteria getChildTableCollIDCriteria(Object childTablesCollID) {
        return null;
    }

    /**
     * Returns null here. deleteConfiguration unboxes the result to choose between moving to trash
     * and regenerating, so it needs a non-null Boolean.
     */
    public Boolean deleteChildTableDetails(DataObject updatedDO, Long detailsID) throws Exception {
        return null;
    }

    /**
     * Absolute root for generated files: the EDR client-data parent directory for the customer,
     * followed by edr and then collection.
     */
    public String getCollectionDirPath(Long customerID) {
        return EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(customerID) + File.separator + "edr" + File.separator + "collection";
    }

    /**
     * Relative path recorded in metadata. For customer 5 it gives client-data/5/edr/collection,
     * joined with the platform file separator.
     */
    public String getEdrMetaFilePath(Long customerID) {
        return "client-data" + File.separator + customerID + File.separator + "edr" + File.separator + "collection";
    }

    /**
     * Empty here. getCollectionSQ calls it before setting its criteria, so joins added here are
     * loaded with every collection query.
     */
    public void addChildTableJoin(SelectQuery query) {

    }
    
    /**
     * Supplies the map that generateEdrConfigJSON serializes into the collection's JSON file.
     */
    public Map getEdrConfigJson(DataObject updatedDO) throws EDRAPIException{
        return null;
    }
    
    /**
     * Returns null here, so a non-file-export addConfiguration call takes the new-collection
     * branch.
     */
    public Object getCollectionID() throws EDRAPIException{
        return null;
    } 
    
    /**
     * Single-element list that serves as the IN set of config IDs for the trash query.
     */
    private ArrayList getEDRCfgIDsList(){
        ArrayList<Long> EDRCfgIdList = new ArrayList<>(Arrays.asList(new Long[]{Long.valueOf(70005L)}));
        return EDRCfgIdList;
    }
    
    /**
     * Selects collections that have a CollectionDeleted row whose DELETED_TIME is before the
     * cleanup cutoff and whose ConfigData matches the listed config IDs. No customer filter is
     * applied, so the result can span several customers.
     */
    public DataObject getTrashCollectionDO() throws DataAccessException{
        SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
        query.addSelectColumn(new Column("ConfigData", "*"));
        query.addSelectColumn(new Column("CfgDataToCollection", "*"));
        query.addSelectColumn(new Column("Collection", "*"));
        query.addSelectColumn(new Column("CollectionDeleted", "*"));
        query.addSelectColumn(new Column("CollnToCustomerRel", "*"));
        
        query.addJoin(new Join("ConfigData", "CfgDataToCollection", new String[]{"CONFIG_DATA_ID"}, new String[]{"CONFIG_DATA_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("CfgDataToCollection", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollectionDeleted", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        
        Criteria collCriteria = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), getEDRCfgIDsList().toArray(), QueryConstants.IN)
                .and(new Criteria(new Column("CollectionDeleted", "DELETED_TIME"), Long.valueOf(getCollectionCleanUpTime()), QueryConstants.LESS_THAN));

        query.setCriteria(collCriteria);
        DataObject dataObj = SyMUtil.getPersistence().get(query);
        return dataObj;
    }
    
    /**
     * The collection IDs and customer IDs are gathered before deleteCollectionFormDB removes rows
     * from the same object. trash.xml is rebuilt per customer only after the update is saved, so
     * it reflects the purged state. Any failure is logged and rethrown as an EDRAPIException.
     */
    public void deleteCollection() throws Exception{
        try {
            //To get deleted collection details
            DataObject dataObj = getTrashCollectionDO();
            //To get list of deleted collection
            ArrayList deletedCollectionList = getCollectionIDList(dataObj);
            //To get list of customerID
            Set customerIDSet = getCustomerIDList(dataObj);
            //delete the collection from DB
            deleteCollectionFormDB(dataObj, deletedCollectionList);
            
            // The deletions marked on dataObj reach the database only through this update.
            SyMUtil.getPersistence().update(dataObj);
            logger.log(Level.INFO, "-- Deleted Collections Count : {0}", new Object[]{deletedCollectionList.size()});
            logger.log(Level.INFO, "-- Deleted Collections List : {0}", new Object[]{deletedCollectionList.toString()});
            logger.log(Level.INFO, "-- Trashes Cleared Successfully --");
            
            //generate trash.xml
            Iterator customerIDIt = customerIDSet.iterator();
            // Each customer in the set gets one rebuilt trash.xml, even when several of its
            // collections were purged.
            while (customerIDIt.hasNext()) {
                EDRCollectionTrashHandler.getInstance().generateTrashXML((Long) customerIDIt.next());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleteCollection", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while deleteCollection");
        }
    }
    
    /**
     * Lists the COLLECTION_ID of each Collection row in the trash result, in row order. An empty
     * result gives an empty list, and nothing is deleted.
     */
    private ArrayList getCollectionIDList(DataObject dataObj) throws DataAccessException{
        Iterator collRowIt = dataObj.getRows("Collection");
        ArrayList collIDListList = new ArrayList();
        while (collRowIt.hasNext()) {
            Row collRow = (Row) collRowIt.next();
            Long collID = (Long) collRow.get("COLLECTION_ID");
            collIDListList.add(collID);
        }
        return collIDListList;
    }
    
    /**
     * A set is used because the trash result can hold many collections for one customer; the
     * duplicates collapse so each customer's trash.xml is generated once.
     */
    private Set getCustomerIDList(DataObject dataObj) throws DataAccessException{
        Iterator collToCustomerRowIt = dataObj.getRows("CollnToCustomerRel");
        Set<Long> customerIDSet = new HashSet<>();
        while (collToCustomerRowIt.hasNext()) {
            Row collToCustomerRow = (Row) collToCustomerRowIt.next();
            Long customerID = (Long) collToCustomerRow.get("CUSTOMER_ID");
            customerIDSet.add(customerID);
        }
        return customerIDSet;
    }
    
    
    /**
     * For each collection ID, deletes its Collection rows, then deletes the ConfigData rows whose
     * CONFIG_DATA_ID equals an ID returned by getConfigurationIds for that collection. Only rows
     * already present in updatedDO are affected.
     */
    private void deleteCollectionFormDB(DataObject updatedDO, ArrayList collIDList) throws EDRAPIException, DataAccessException{
        for (int i = 0; i < collIDList.size(); i++) {
        Long collectionID = (Long) collIDList.get(i);
            if (collectionID != null) {
                Iterator allowedPathIt = updatedDO.getRows("Collection", getCollectionIDCriteria(collectionID));
                while (allowedPathIt.hasNext()) {
                    updatedDO.deleteRow((Row) allowedPathIt.next());
                }
            }
            EDRCollectionUtil.getInstance();
            // The IDs are fetched through a static call per collection, so each purged collection
            // costs one lookup.
            List cfgIdList = EDRCollectionUtil.getConfigurationIds(collectionID);
            for (int j = 0; j < cfgIdList.size(); j++) {
                Long cfgID = (Long) cfgIdList.get(j);
                if (cfgID != null) {
                    Criteria cfgDataIdCri = new Criteria(new Column("ConfigData", "CONFIG_DATA_ID"), cfgID, QueryConstants.EQUAL);
                    Iterator allowedPathIt = updatedDO.getRows("ConfigData", cfgDataIdCri);
                    while (allowedPathIt.hasNext()) {
                        updatedDO.deleteRow((Row) allowedPathIt.next());
                    }
                }
            }
        }
    }
    
    /**
     * 86400000 milliseconds is one day. For example, a span of 30 sets the cutoff to the current
     * time minus 2592000000 milliseconds, and only deletions older than that are purged.
     */
    private long getCollectionCleanUpTime() {
        return SyMUtil.getCurrentTime() - (86400000L * EDRCollectionConstant.COLLECTION_CLEANUP_DAYS_SPAN.intValue());
    }
    
    /**
     * An invalid CSV, or one with no headers, returns an empty map without importing anything. The
     * returned map stays empty even after a successful import. An APIException passes through
     * unchanged; other failures are wrapped.
     */
    public Map uploadCSV(File csvFile, EDRConfigurationBean cfgBean, ContainerRequestContext requestContext) throws APIException{
        BufferedReader bReader = null;
        Map importResponse = new HashMap();
        try {
             if (isValidCSV(csvFile)){
                 bReader = new BufferedReader(new FileReader(csvFile));
                 ArrayList childTableDetailsObj = getChildTableDetailsArray(bReader, requestContext);
                 
                 cfgBean.setUserID(EDRAPIUtil.getInstance().getUserIdFromReq(requestContext));
                 ArrayList batch = new ArrayList();
                 // Rows are added in batches of 50
                 for (int i = 0; i < childTableDetailsObj.size(); i++) {
                     batch.add(childTableDetailsObj.get(i));
                     // With 120 parsed rows, addConfiguration runs for 50 rows, then 50, then the
                     // remaining 20 in the final block. Each batch is passed with isFileExport
                     // true, so each batch creates its own collection.
                     if (batch.size() >= 50) {
                         cfgBean.setData(batch);
                         addConfiguration(cfgBean,true);
                         batch = new ArrayList();
                     }
                 }
                 // Sends the leftover rows that did not fill a batch of 50.
                 if (batch.size() > 0) {
                     cfgBean.setData(batch);
                     addConfiguration(cfgBean,true);
                 }
             }
             return importResponse;
        } catch(APIException ex){
            throw ex;
        } catch (Exception e) {
             logger.log(Level.SEVERE, "Exception while uploadingCSV", e);
             throw new EDRAPIException("EDRCOMMON001", "Exception while uploadingCSV");
        }
    }
    
    /**
     * Returns null here. uploadCSV iterates the returned list, so an override must return a list
     * of rows in the form addConfiguration expects as data.
     */
    public ArrayList getChildTableDetailsArray(BufferedReader reader,ContainerRequestContext requestContext) throws APIException, QueryConstructionException{
        return null;
    }
    
    /**
     * Returns null here. isValidCSV checks each header against this list, so an override must list
     * every accepted header name.
     */
    public ArrayList getCSVHeaders(){
        return null;
    }
    
    /**
     * Returns true only when at least one header exists and every header is non-blank and appears
     * in getCSVHeaders. The header order is not checked, only membership. Any exception, including
     * the header errors thrown inside, is logged and rethrown with the general validation message.
     */
    private boolean isValidCSV(File csvFile) throws EDRAPIException{
        boolean isValidCSV = false;
        ArrayList headersList = getCSVHeaders();
        try {
            CsvReader reader = new CsvReader(new BufferedReader(new FileReader(csvFile)));
            reader.readHeaders();
            String[] headers = reader.getHeaders();
            for (int i = 0; i < headers.length; i++) {
                String header = headers[i];
                // A blank header, for example an empty field caused by a trailing comma, is
                // rejected before the lookup in the known-header list.
                if(header ==null || header.trim().length() <=0){
                    throw new EDRAPIException("EDRCOMMON001","NULL value provided for header. Headers order should be in TYPE,VALUE,PE_INTERNAL_NAME,ALLOWED_PATH");
                }
                if (!headersList.contains(header)) {
                    logger.log(Level.SEVERE, "unKnown header name({0})", new Object[]{header});
                    throw new EDRAPIException("EDRCOMMON001","Invalid headers. Headers order should be in TYPE,VALUE,PE_INTERNAL_NAME,ALLOWED_PATH.");
                } else {
                    isValidCSV = true;
                }
            }
            return isValidCSV;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while validating the csv", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while validating the csv");
        }
    }
    
    /**
     * Creates the collection directory only if it does not already exist, so repeated regeneration
     * of the same collection leaves an existing directory untouched. Any failure is logged and
     * rethrown as an EDRAPIException.
     */
    private void checkAndCreateEdrDir(Long collectionID, String collectionDir) throws EDRAPIException {
        try {
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(collectionDir)) {
                ApiFactoryProvider.getFileAccessAPI().createDirectory(collectionDir);
                logger.log(Level.INFO, "Collection {0} dir created successfully", new Object[]{collectionID});
            } else {
                logger.log(Level.INFO, "------ Collection {0} dir already created ------", new Object[]{collectionID});
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while create the collection file", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while create the collection file");
        }
    }
}
