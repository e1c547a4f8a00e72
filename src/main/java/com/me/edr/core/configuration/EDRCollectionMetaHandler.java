/*
 * Reads and writes CollectionMetaData rows, which tie a collection ID to a domain NetBIOS name and
 * a file path. Callers go through the lazily created shared instance. getCollMetaDataDO queries by
 * collection ID alone, while addOrUpdateCollectionMetaData chooses between insert and update by
 * collection ID and domain name together. Both methods log the original exception and turn any
 * failure into an EDRAPIException with code EDRCOMMON001.
 */
package com.me.edr.core.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.util.EDRAPIException;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRCollectionMetaHandler {
    static Logger logger = Logger.getLogger("EDRExclusionLogger");
    public static EDRCollectionMetaHandler handler = null;
    
    
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static EDRCollectionMetaHandler getInstance() {
        if (EDRCollectionMetaHandler.handler == null) {
            EDRCollectionMetaHandler.handler = new EDRCollectionMetaHandler();
        }
        return EDRCollectionMetaHandler.handler;
    }
    
    /**
     * Returns the persistence layer's DataObject holding only the ID, domain name and file path
     * columns of the rows matching collectionId.
     */
    public DataObject getCollMetaDataDO(final Long collectionId) throws Exception {
        DataObject collMetaDO = null;
        try {
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("CollectionMetaData"));
            query.addSelectColumn(Column.getColumn("CollectionMetaData", "COLLECTION_ID"));
            query.addSelectColumn(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"));
            query.addSelectColumn(Column.getColumn("CollectionMetaData", "COLLECTION_FILE_PATH"));
            final Criteria collIDCri = new Criteria(Column.getColumn("CollectionMetaData", "COLLECTION_ID"), collectionId, 0);
            query.setCriteria(collIDCri);
            collMetaDO = SyMUtil.getPersistence().get(query);
        }
        catch (final Exception ex) {
            EDRCollectionMetaHandler.logger.log(Level.SEVERE, "Caught exception getting CollMetaDataDO", ex);
            throw new EDRAPIException("EDRCOMMON001", "Caught exception getting CollMetaDataDO");
        }
        return collMetaDO;
    }
    
    public void addOrUpdateCollectionMetaData(final Long collectionId, final String collectionPath, final String domainNBName) throws EDRAPIException {
        try {
            final Row collMetaRow = new Row("CollectionMetaData");
            collMetaRow.set("COLLECTION_ID", collectionId);
            // The stored path is the given directory with the collection ID appended as a last
            // segment; e.g. collectionPath "/data/coll" and ID 42 give "/data/coll/42" where
            // File.separator is "/".
            collMetaRow.set("COLLECTION_FILE_PATH", collectionPath + File.separator + collectionId);
            collMetaRow.set("DOMAIN_NETBIOS_NAME", domainNBName);
            final Criteria collIDCriteria = new Criteria(new Column("CollectionMetaData", "COLLECTION_ID"), collectionId, 0);
            final Criteria domainCriteria = new Criteria(new Column("CollectionMetaData", "DOMAIN_NETBIOS_NAME"), domainNBName, 0, false);
            // The lookup matches on both ID and domain name, so an existing row for this ID under
            // a different domain name is not found and the add branch runs.
            final DataObject DO = SyMUtil.getPersistence().get("CollectionMetaData", collIDCriteria.and(domainCriteria));
            if (DO.isEmpty()) {
                DO.addRow(collMetaRow);
                SyMUtil.getPersistence().add(DO);
            }
            else {
                // The freshly built row is passed to updateRow, carrying the new path and domain
                // name into the DataObject before it is persisted.
                DO.updateRow(collMetaRow);
                SyMUtil.getPersistence().update(DO);
            }
               EDRCollectionMetaHandler.logger.log(Level.INFO, "------ Collection MetaData Updated ------");
        }
        catch (final Exception ex) {
            EDRCollectionMetaHandler.logger.log(Level.SEVERE, "add or update the collection meta file", ex);
            throw new EDRAPIException("EDRCOMMON001", "add or update the collection meta file");
        }
    }
}
