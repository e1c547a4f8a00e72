/*
 * Builds and refreshes the rows that make up an EDR collection and its configuration data inside a
 * caller-supplied DataObject, without persisting anything itself. addCollectionDetails adds the
 * Collection, status, version and customer-link rows and returns the new collection's ID.
 * addConfigDetails then takes that ID to add the ConfigData rows and link them to the collection.
 * updateCollection and updateConfiguration refresh timestamps and versions on rows already loaded
 * in a DataObject, and getConfigurationIds queries the config data IDs linked to a collection.
 */
package com.me.edr.core.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRConfigurationBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRCollectionUtil
{
    private static EDRCollectionUtil handler;
    /**
     * EXECUTION_ORDER written on each new ConfigDataItem row.
     */
    private static final Integer DEFAULT_CONFIG_EXECUTION_ORDER = 0;
    private static Logger logger;
    
    static {
        EDRCollectionUtil.logger = Logger.getLogger("EDRExclusionLogger");
    }
    
    public static EDRCollectionUtil getInstance() {
        if (EDRCollectionUtil.handler == null) {
            EDRCollectionUtil.handler = new EDRCollectionUtil();
        }
        return EDRCollectionUtil.handler;
    }
    
    /**
     * Rows are added in dependency order: the collection first, whose ID value then keys the
     * status, version and customer rows. The returned ID is what addConfigDetails takes as
     * collectionID when given the same finalDO.
     */
    public Object addCollectionDetails(final EDRConfigurationBean configBean, final DataObject finalDO) throws DataAccessException {
        final Long customerID = configBean.getCustomerID();
        final Object collectionID = this.addCollection(configBean, finalDO);
        this.addCollectionStatus(collectionID, finalDO);
        this.addCollectionVersion(collectionID, finalDO);
        final Row collectionToCustomer = new Row("CollnToCustomerRel");
        // With a null customer ID, the CollnToCustomerRel row is still added to finalDO, but none
        // of its columns are set.
        if (customerID != null) {
            collectionToCustomer.set("COLLECTION_ID", collectionID);
            collectionToCustomer.set("CUSTOMER_ID", new Long(customerID));
            collectionToCustomer.set("DB_UPDATED_TIME", SyMUtil.getCurrentTime());
        }
        finalDO.addRow(collectionToCustomer);
        return collectionID;
    }
    
    public void updateCollection(final DataObject updatedDO) throws DataAccessException {
        final Long time = SyMUtil.getCurrentTime();
        // An empty DataObject is left untouched; otherwise it must contain a Collection, a
        // CollectionStatus and a CollectionVersion row, each of which gets fresh times.
        if (!updatedDO.isEmpty()) {
            final Row collectionRow = updatedDO.getRow("Collection");
            collectionRow.set("MODIFIED_TIME", time);
            collectionRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTime());
            final Row collStatusRow = updatedDO.getRow("CollectionStatus");
            collStatusRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTime());
            final Row collVersionRow = updatedDO.getRow("CollectionVersion");
            // Versions are the current time in whole seconds, e.g. 1234567890123 ms gives
            // 1234567890. Each field calls getCurrentTime separately, so the three values can
            // differ if a second boundary falls between the calls.
            collVersionRow.set("VERSION", SyMUtil.getCurrentTime() / 1000L);
            collVersionRow.set("TARGET_VERSION", SyMUtil.getCurrentTime() / 1000L);
            collVersionRow.set("RESET_VERSION", SyMUtil.getCurrentTime() / 1000L);
            updatedDO.updateRow(collectionRow);
            updatedDO.updateRow(collStatusRow);
            updatedDO.updateRow(collVersionRow);
        }
    }
    
    private Object addCollection(final EDRConfigurationBean configBean, final DataObject finalDO) throws DataAccessException {
        final Long time = SyMUtil.getCurrentTime();
        final Row collectionRow = new Row("Collection");
        collectionRow.set("COLLECTION_NAME", configBean.getConfigName());
        collectionRow.set("DESCRIPTION", configBean.getConfigDesc());
        collectionRow.set("CREATION_TIME", time);
        collectionRow.set("MODIFIED_TIME", time);
        collectionRow.set("IS_SINGLE_CONFIG", Boolean.FALSE);
        collectionRow.set("COLLECTION_TYPE", new Integer(1));
        collectionRow.set("IS_CONFIG_COLLECTION", Boolean.FALSE);
        collectionRow.set("DB_UPDATED_TIME", SyMUtil.getCurrentTime());
        collectionRow.set("SHOW_IN_VIEW", Boolean.FALSE);
        finalDO.addRow(collectionRow);
        // No COLLECTION_ID is set explicitly, so the value read back is whatever the row holds for
        // that column after addRow; it is handed to every dependent row.
        return collectionRow.get("COLLECTION_ID");
    }
    
    private void addCollectionStatus(final Object collectionID, final DataObject finalDO) throws DataAccessException {
        final Row collectionStatus = new Row("CollectionStatus");
        collectionStatus.set("COLLECTION_ID", collectionID);
        collectionStatus.set("STATUS", new Integer(2));
        collectionStatus.set("PROFILE_COLLECTION_STATUS", new Integer(1));
        collectionStatus.set("DB_UPDATED_TIME", SyMUtil.getCurrentTime());
        finalDO.addRow(collectionStatus);
    }
    
    private void addCollectionVersion(final Object collectionID, final DataObject finalDO) throws DataAccessException {
        final Row collectionVersionRow = new Row("CollectionVersion");
        collectionVersionRow.set("COLLECTION_ID", collectionID);
        collectionVersionRow.set("VERSION", SyMUtil.getCurrentTime() / 1000L);
        collectionVersionRow.set("TARGET_VERSION", SyMUtil.getCurrentTime() / 1000L);
        collectionVersionRow.set("RESET_VERSION", SyMUtil.getCurrentTime() / 1000L);
        finalDO.addRow(collectionVersionRow);
    }
    
    /**
     * Adds ConfigData, ConfigDataStatus, the CfgDataToCollection link and a ConfigDataItem row.
     * All are keyed by the CONFIG_DATA_ID read back from the new ConfigData row, in the same way
     * addCollection yields the collection ID.
     */
    public void addConfigDetails(final Object collectionID, final EDRConfigurationBean configBean, final DataObject finalDO) throws DataAccessException {
        final Object cfgID = this.addConfigData(configBean, finalDO);
        this.addConfigDataStatus(cfgID, finalDO);
        this.addConfigToCollData(collectionID, cfgID, finalDO);
        final Row configDataItemRow = new Row("ConfigDataItem");
        configDataItemRow.set("CONFIG_DATA_ID", cfgID);
        configDataItemRow.set("EXECUTION_ORDER", EDRCollectionUtil.DEFAULT_CONFIG_EXECUTION_ORDER);
        finalDO.addRow(configDataItemRow);
    }
    
    public void updateConfiguration(final DataObject updatedDO) throws DataAccessException {
        final Long time = SyMUtil.getCurrentTime();
        // As in updateCollection, an empty DataObject is skipped. A non-empty one must hold
        // ConfigData and CfgDataToCollection rows, and getRow returns the first row of each table.
        if (!updatedDO.isEmpty()) {
            final Row configDataRow = updatedDO.getRow("ConfigData");
            // MODIFIED_TIME and DB_UPDATED_TIME share the single timestamp read at the start,
            // while the link row reads the clock again.
            configDataRow.set("MODIFIED_TIME", new Long(time));
            configDataRow.set("DB_UPDATED_TIME", new Long(time));
            final Row cfgDataToCollectionRow = updatedDO.getRow("CfgDataToCollection");
            cfgDataToCollectionRow.set("DB_UPDATED_TIME", new Long(SyMUtil.getCurrentTime()));
            updatedDO.updateRow(configDataRow);
            updatedDO.updateRow(cfgDataToCollectionRow);
        }
    }
    
    private Object addConfigData(final EDRConfigurationBean configBean, final DataObject finalDO) throws DataAccessException {
        final Long time = SyMUtil.getCurrentTime();
        final Row configDataRow = new Row("ConfigData");
        // CONFIG_ID is taken from the bean; the trash query in EDRCollectionTrashHandler selects
        // collections by this column.
        configDataRow.set("CONFIG_ID", configBean.getConfigID());
        configDataRow.set("LABEL", configBean.getConfigName());
        configDataRow.set("CREATION_TIME", new Long(time));
        configDataRow.set("MODIFIED_TIME", new Long(time));
        configDataRow.set("DESCRIPTION", configBean.getConfigDesc());
        configDataRow.set("CONFIG_TYPE", new Integer(1));
        configDataRow.set("DB_UPDATED_TIME", new Long(time));
        finalDO.addRow(configDataRow);
        return configDataRow.get("CONFIG_DATA_ID");
    }
    
    private void addConfigDataStatus(final Object cfgID, final DataObject finalDO) throws DataAccessException {
        final Row configDataStatusRow = new Row("ConfigDataStatus");
        configDataStatusRow.set("CONFIG_DATA_ID", cfgID);
        configDataStatusRow.set("CONFIG_STATUS", new Integer(2));
        finalDO.addRow(configDataStatusRow);
    }
    
    private void addConfigToCollData(final Object collectionID, final Object cfgID, final DataObject finalDO) throws DataAccessException {
        final Row cfgDataToCollectionRow = new Row("CfgDataToCollection");
        cfgDataToCollectionRow.set("COLLECTION_ID", collectionID);
        cfgDataToCollectionRow.set("CONFIG_DATA_ID", cfgID);
        cfgDataToCollectionRow.set("ORDER_OF_EXECUTION", new Integer(1));
        cfgDataToCollectionRow.set("DB_UPDATED_TIME", new Long(SyMUtil.getCurrentTime()));
        finalDO.addRow(cfgDataToCollectionRow);
    }
    
    /**
     * Static, unlike the other methods here. It returns the CONFIG_DATA_ID of every
     * CfgDataToCollection row for the collection, in iteration order, or an empty list when none
     * match. Any failure is logged and rethrown as EDRAPIException EDRCOMMON001, with the
     * collection ID in the message.
     */
    public static List getConfigurationIds(final Long collectionId) throws EDRAPIException {
        final ArrayList configIdList = new ArrayList();
        Row row = null;
        try {
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("CfgDataToCollection"));
            query.addSelectColumn(new Column("CfgDataToCollection", "*"));
            query.setCriteria(new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, 0));
            final DataObject resultDO = SyMUtil.getPersistence().get(query);
            if (!resultDO.isEmpty()) {
                final Iterator rows = resultDO.getRows("CfgDataToCollection");
                while (rows.hasNext()) {
                    row = (Row) rows.next();
                    configIdList.add(row.get("CONFIG_DATA_ID"));
                }
            }
            return configIdList;
        }
        catch (final Exception ex) {
            EDRCollectionUtil.logger.log(Level.SEVERE, "Error while retrieving configuration ids for collection id: " + collectionId, ex);
            throw new EDRAPIException("EDRCOMMON001", "Error while retrieving configuration ids for collection id: " + collectionId);
        }
    }
}
