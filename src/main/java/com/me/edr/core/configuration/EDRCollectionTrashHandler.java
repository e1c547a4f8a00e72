/*
 * Moves an EDR collection to the trash and keeps the XML metadata about trashed collections
 * current. moveToTrace first changes the caller's DataObject in memory: timestamps, a
 * CollectionDeleted row, the deleted flag and the trash state. It then deletes the collection's
 * deployed folders from disk, persists the DataObject in one update, and finally regenerates
 * edr_computer.xml and trash.xml for the customer. generateTrashXML builds trash.xml from a query
 * over trashed exclusion collections and registers both files through EDRMetaDataGenerator.
 */
package com.me.edr.core.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRConfigurationBean;
import com.me.edr.core.Exclusion.EDRExclusionConstant;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRCollectionTrashHandler
{
    private static EDRCollectionTrashHandler handler;
    private static Logger logger;
    
    static {
        EDRCollectionTrashHandler.logger = Logger.getLogger("EDRExclusionLogger");
    }
    
    public static EDRCollectionTrashHandler getInstance() {
        if (EDRCollectionTrashHandler.handler == null) {
            EDRCollectionTrashHandler.handler = new EDRCollectionTrashHandler();
        }
        return EDRCollectionTrashHandler.handler;
    }
    
    /**
     * updatedDO must already hold the collection's Collection, CollectionStatus,
     * CollectionVersion, ConfigData and CfgDataToCollection rows, because the helpers below read
     * and rewrite them; nothing is saved until the update that follows the folder deletion.
     */
    public void moveToTrace(final DataObject updatedDO, final Long collectionID, final EDRConfigurationBean configBean, final Long customerID, final Long dcUserID) throws Exception {
        EDRCollectionUtil.getInstance().updateCollection(updatedDO);
        EDRCollectionUtil.getInstance().updateConfiguration(updatedDO);
        this.addDeletedCollections(updatedDO, collectionID, dcUserID);
        this.markAsTrashCollections(updatedDO, collectionID);
        EDRCollectionTrashHandler.logger.log(Level.INFO, "****** Collection {0} is marked as TO TRASH ******", new Object[] { collectionID });
        final List collFolders = EDRDCMetaDataHandler.getInstance().getDeployedCollectionFolders(collectionID, customerID);
        this.deleteCollectionMetaDataFolders(collFolders);
        // Persists the timestamp changes, the CollectionDeleted row and the trash marking together
        // as a single update of updatedDO.
        SyMUtil.getPersistence().update(updatedDO);
        EDRCollectionTrashHandler.logger.log(Level.INFO, "****** Collection {0} Folder & Files removed ******", new Object[] { collectionID });
        // edr_computer.xml is regenerated only after the update, so the data behind
        // getComputerXMLDO is fetched once the trash state has been persisted.
        final DataObject metaDataDO = EDRCollectionHandler.getInstance().getComputerXMLDO(customerID, "null", configBean.getConfigID());
        final String CollectionDir = EDRCollectionHandler.getInstance().getCollectionDirPath(customerID);
        EDRDCMetaDataHandler.getInstance().generateXML(metaDataDO, CollectionDir + File.separator + "edr_computer.xml");
        this.generateTrashXML(customerID);
    }
    
    /**
     * Only adds the deletion record, with the current time and the acting user, to updatedDO; it
     * is written when the caller persists that DataObject.
     */
    private void addDeletedCollections(final DataObject updatedDO, final Long collectionID, final Long dcUserID) throws DataAccessException {
        final Row collDeleteRow = new Row("CollectionDeleted");
        collDeleteRow.set("COLLECTION_ID", collectionID);
        collDeleteRow.set("DELETED_TIME", SyMUtil.getCurrentTime());
        collDeleteRow.set("DC_USER_ID", dcUserID);
        updatedDO.addRow(collDeleteRow);
    }
    
    private void markAsTrashCollections(final DataObject updatedDO, final Long collectionID) throws Exception {
        try {
            // With a null collectionID the DataObject is left as it is and no exception is raised.
            if (collectionID != null) {
                // getRow takes the first Collection row in the DataObject, so the DO is expected
                // to hold just the collection being trashed.
                final Row collectionRow = updatedDO.getRow("Collection");
                collectionRow.set("IS_DELETED", Boolean.TRUE);
                collectionRow.set("COLLECTION_STATE", EDRCollectionConstant.TRASH_COLL_STATE);
                collectionRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTime());
                updatedDO.updateRow(collectionRow);
            }
        }
        catch (final Exception ex) {
            EDRCollectionTrashHandler.logger.log(Level.SEVERE, "Exception while mark the collection as Delete", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while mark the collection as Delete");
        }
    }
    
    private void deleteCollectionMetaDataFolders(final List collFolders) throws EDRAPIException {
        try {
            // Each entry is treated as a folder path string, and paths that no longer exist are
            // skipped. The first failure ends the loop with an EDRAPIException, leaving later
            // folders in place. An empty list does nothing.
            for (int i = 0; i < collFolders.size(); ++i) {
                String folderName = (String) collFolders.get(i);
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(folderName)) {
                    ApiFactoryProvider.getFileAccessAPI().deleteDirectory(folderName);
                }
            }
        }
        catch (final Exception ex) {
            EDRCollectionTrashHandler.logger.log(Level.SEVERE, "Exception while deleting collection meta folder", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while deleting collection meta folder");
        }
    }
    
    public void generateTrashXML(final Long customerID) throws DataAccessException {
        // trash.xml is written into the customer's collection directory, while the paths
        // registered below point into the EDR meta file path for the same customer.
        final String filePath = EDRCollectionHandler.getInstance().getCollectionDirPath(customerID) + File.separator + "trash.xml";
        final DataObject dataObj = this.getTrashXMLDO(customerID);
        EDRDCMetaDataHandler.getInstance().generateXML(dataObj, filePath);
        final String edrMetaDataFilePath = EDRCollectionHandler.getInstance().getEdrMetaFilePath(customerID);
        // Both entries are refreshed on every call, so edr_computer.xml is re-registered even when
        // only trash.xml changed; moveToTrace depends on this after writing that file.
        EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("EDRTrashMetaData", edrMetaDataFilePath + File.separator + "trash.xml", "trash.xml", customerID);
        EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("edr_computer", edrMetaDataFilePath + File.separator + "edr_computer.xml", "edr_computer.xml", customerID);
    }
    
    private DataObject getTrashXMLDO(final Long customerID) throws DataAccessException {
        final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("Collection"));
        query.addSelectColumn(new Column("Collection", "*"));
        query.addSelectColumn(new Column("CollectionStatus", "*"));
        // The customer and configuration joins serve only the criteria below; only Collection and
        // CollectionStatus columns are selected into the result.
        query.addJoin(new Join("Collection", "CollectionStatus", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
        query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
        query.addJoin(new Join("Collection", "CfgDataToCollection", new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, 2));
        query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, 2));
        // A collection qualifies only when it is in the trash state, flagged deleted, owned by
        // this customer and linked to config data whose CONFIG_ID is the exclusion configuration
        // ID.
        final Criteria collStateCri = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), EDRCollectionConstant.TRASH_COLL_STATE, 0);
        final Criteria isDeleteCri = new Criteria(Column.getColumn("Collection", "IS_DELETED"), Boolean.TRUE, 0);
        final Criteria customerIDCri = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID, 0);
        final Criteria cfgIDCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), EDRExclusionConstant.EXCLUSION_CONFIG_ID, 0);
        query.setCriteria(collStateCri.and(isDeleteCri).and(customerIDCri).and(cfgIDCri));
        final DataObject dataObj = SyMUtil.getPersistence().get(query);
        return dataObj;
    }
}
