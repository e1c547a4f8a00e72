/*
 * Creates, queries, soft-deletes and cleans up EdrConfig rows, and reads config type definitions
 * from EDRConfigTypeMeta. createConfig builds a row in memory. updateEdrConfig and
 * markAsTrashEdrConfig only change rows inside a DataObject the caller passes in; nothing in them
 * writes to the database. Rows flagged IS_DELETED feed getTrashJSONDO, which
 * generateConfigTrashJSON serialises to trash.json before registering that file in the EDR core
 * meta. FILEPATH values stored by createConfig are later resolved against the client data parent
 * dir by getEdrCollectionFolders, whose result can be passed to deleteCollectionMetaDataFolders.
 */
package com.me.edr.core.edrconfig;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRConfigTypeBean;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;
import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRConfigHandler 
{
	private static Logger logger = Logger.getLogger("EDRExclusionLogger");
	/**
	 * Shared instance, created lazily by the first getInstance call and reused by every later
	 * call.
	 */
	private static EDRConfigHandler handler;
	public static EDRConfigHandler getInstance() {
		if(handler == null) {
			handler = new EDRConfigHandler();
		}
		return handler;
	}
	
	/**
	 * Builds a new EdrConfig row with generated id, customer, config type and file path.
	 * @param config_id config type id
	 * @param customerId customer id
	 * @param filePath base folder of the config file
	 * @param fileName optional file name appended to the path
	 * @return Row object containing the EdrConfig data
	 * @throws DataAccessException 
	 */
	public Row createConfig(Long config_id,Long customerId, String filePath,
			String fileName) throws DataAccessException
	{
		Long time = SyMUtil.getCurrentTime();
		Row edrConfigData = new Row("EdrConfig");

		// Must run before the path is built, because it fills in the generated EDR_CONFIG_ID that
		// becomes a folder level of FILEPATH.
		DataAccess.generateValues(edrConfigData);

		// For example, filePath "base", generated id 5 and fileName "a.json" give "base/5/a.json"
		// on a '/' platform; a null or empty fileName stops at "base/5".
		String path = filePath + File.separator + edrConfigData.get("EDR_CONFIG_ID");

		if(fileName != null && fileName.length() != 0 ){
			path = path + File.separator + fileName  ;
		}

		edrConfigData.set("MODIFIED_TIME", time);
		edrConfigData.set("CUSTOMER_ID", customerId);
		edrConfigData.set("CONFIG_TYPE_ID", config_id);
		edrConfigData.set("FILEPATH", path);

		// The row is only returned, not added to any DataObject or persisted here.
		return edrConfigData;
	}

	public void updateEdrConfig(DataObject updatedDO) throws DataAccessException {

		Long time = SyMUtil.getCurrentTime();
		// An empty DataObject is left untouched; otherwise only the first EdrConfig row gets the
		// new MODIFIED_TIME.
		if(!updatedDO.isEmpty()){
			Row configDataRow = updatedDO.getRow("EdrConfig");
			configDataRow.set("MODIFIED_TIME", new Long(time));
			updatedDO.updateRow(configDataRow);
		}

	}
	
	/**
	 * Operator 0 is the equality comparison, matching the "=" in the query described on
	 * getEdrCollectionConfig.
	 */
	public Criteria getCfgIDCriteria(Object collectionID){
		return new Criteria(new Column("EdrConfig" , "EDR_CONFIG_ID"), collectionID,
				0);
	}
	
	/**
	 * Matches a single config id only when it also belongs to the given customer.
	 */
	public Criteria getCfgAndCustomerCriteria(Object collectionId,Object customerID){

		Criteria customerCri = new Criteria(Column.getColumn("EdrConfig", "CUSTOMER_ID"), customerID, 0);
		return customerCri.and(getCfgIDCriteria(collectionId));
	}

	/**
	 * Returns every soft-deleted EdrConfig row of the customer, across all config types.
	 */
	public DataObject getTrashJSONDO(Long customerID) throws DataAccessException {

		SelectQuery query = new SelectQueryImpl(Table.getTable("EdrConfig"));
		query.addSelectColumn(new Column("EdrConfig", "*"));
		Criteria isDeleteCri = new Criteria(Column.getColumn("EdrConfig", "IS_DELETED"), Boolean.TRUE, 0);
		Criteria customerIDCri = new Criteria(Column.getColumn("EdrConfig", "CUSTOMER_ID"), customerID, 0);
		query.setCriteria(isDeleteCri.and(customerIDCri));
		DataObject dataObj =SyMUtil.getPersistence().get(query);

		return dataObj;
	}

	/**
	 * Same as the one-argument overload, further narrowed to a single config type.
	 */
	public DataObject getTrashJSONDO(Long customerID, Long configTypeId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("EdrConfig"));
		query.addSelectColumn(new Column("EdrConfig", "*"));

		Criteria isDeleteCri = new Criteria(Column.getColumn("EdrConfig", "IS_DELETED"), Boolean.TRUE, 0);
		Criteria customerIDCri = new Criteria(Column.getColumn("EdrConfig", "CUSTOMER_ID"), customerID, 0);
		Criteria configTypeIDCri = new Criteria(Column.getColumn("EdrConfig", "CONFIG_TYPE_ID"), configTypeId, 0);

		query.setCriteria(isDeleteCri.and(customerIDCri).and(configTypeIDCri));
		DataObject dataObj =SyMUtil.getPersistence().get(query);

		return dataObj;
	}
	
	/**
	 * getEdrCollectionConfig fetch the collection config details based on Configuration Id.
	 * Query:
	 * select * from EdrConfig where config_type_id=configTypeID and customer_id=customerID and is_deleted != true
	 * */
	public DataObject getEdrCollectionConfig(Long customerID, Long configTypeID) throws EDRAPIException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("EdrConfig"));

		try {
			Criteria labelCriteria = new Criteria(Column.getColumn("EdrConfig", "CONFIG_TYPE_ID"), configTypeID, 0);
			Criteria customerIDCriteria = new Criteria(Column.getColumn("EdrConfig", "CUSTOMER_ID"), customerID, 0);
			// Operator 1 excludes rows whose IS_DELETED is true, so trashed configs are never
			// returned here.
			Criteria deleteCriteria = new Criteria(Column.getColumn("EdrConfig", "IS_DELETED"), Boolean.TRUE, 1, false);
			query.setCriteria(labelCriteria.and(customerIDCriteria).and(deleteCriteria));
			query.addSelectColumn(Column.getColumn("EdrConfig", "*"));

			DataObject resultDO = SyMUtil.getPersistence().get(query);
			return resultDO;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while retrieving config meta data DO for  EDR_EXCLUSION ", ex);
			throw new EDRAPIException("EDRCOMMON001", "Exception while retrieving config meta data");
		}
	}

	public void markAsTrashEdrConfig(DataObject updatedDO,Long collectionID) throws EDRAPIException {
		try {

			// collectionID only gates the update; its value is not used to pick the row, which is
			// the first EdrConfig row of updatedDO.
			if(collectionID != null) {
				Row collectionRow = updatedDO.getRow("EdrConfig");
				// Soft delete: the row stays in the table and becomes visible to getTrashJSONDO.
				collectionRow.set("IS_DELETED", Boolean.TRUE);
				collectionRow.set("MODIFIED_TIME", SyMUtil.getCurrentTime());
				updatedDO.updateRow(collectionRow);

			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while mark the EDRConfig as Delete", ex);
			throw new EDRAPIException("EDRCFG0001", "Exception while mark the EDRConfig as Delete");
		}
	}
	
	
	/**
	 * this method will return all the collection folders for given edrConfig id, by querying the edrConfig table with 
	 * filepath column.
	 * @param edrConfigId edrConfig id
	 * @return list of collection folder paths under the client data parent dir
	 * @throws SyMException
	 */
	public List getEdrCollectionFolders(Long edrConfigId) throws SyMException{

        // A set, so two matching FILEPATH values that resolve to the same folder yield one entry;
        // the returned list order is therefore not defined.
        Set collectionFolders = new HashSet();
		
		try{

			String baseTblName = "EdrConfig";
			SelectQuery query = new SelectQueryImpl(new Table(baseTblName));
			
			Criteria criteria = new Criteria(Column.getColumn(baseTblName, "EDR_CONFIG_ID"), edrConfigId,0 );
			query.setCriteria(criteria);

			Column selCol = new Column(baseTblName, "FILEPATH");
			// Distinct in the query as well, so duplicate FILEPATH values are collapsed before
			// they reach the loop.
			selCol = selCol.distinct();
			selCol.setColumnAlias("FILEPATH");
			query.addSelectColumn(selCol);   

            String parentDir = EDRMetaDataUtil.getInstance().getClientDataParentDir();
            
			try {
				DMDataSetWrapper ds=DMDataSetWrapper.executeQuery(query);
				while (ds.next()) {
					Object value = ds.getValue("FILEPATH");
					if (value != null) {
                        // For example, parentDir "/data" and FILEPATH "base/5" give
                        // "/data/base/5"; null FILEPATH values are skipped.
                        collectionFolders.add(parentDir+File.separator+value);
					}
				}
			} catch( Exception exception ){
				logger.log(Level.SEVERE, "getEdrCollectionFolders:Caught exception while retrieving collection folders for edrConfig id: {0} : {1}", new Object[]{edrConfigId, exception});
				throw new SyMException(1001, "getEdrCollectionFolders:Exception occurred while retrieving collection folders", exception);
			}
		}catch( Exception exception ){
			logger.log(Level.SEVERE, "getEdrCollectionFolders:Caught exception while retrieving collection folders for given edrConfig id {0} : {1}", new Object[]{edrConfigId, exception});
			throw new SyMException(1002, exception.getMessage(), exception.fillInStackTrace());
		}

        List newList = new ArrayList(collectionFolders);
		return newList;
	}
	
	
	
	/**
	 * this method will delete all the folders given in collFolders param, if they exist.
	 * @param collFolders folder paths to delete
	 * @throws EDRAPIException 
	 */
	public void deleteCollectionMetaDataFolders(List collFolders)throws EDRAPIException{
		
		try{
			
			// Stops at the first failure, so folders earlier in the list stay deleted and later
			// ones are not attempted; a null list fails here too and is wrapped.
			for( int i = 0; i < collFolders.size(); i++ ){

				String folderName = (String) collFolders.get(i);
				// Paths that do not exist are skipped silently rather than treated as errors.
				if (ApiFactoryProvider.getFileAccessAPI().isFileExists(folderName)) {
					ApiFactoryProvider.getFileAccessAPI().deleteDirectory(folderName);
				}
			}
		}catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception while deleting EDR collection meta folder",ex);
			throw new EDRAPIException("EDRCFG0001", "Exception while deleting collection EDR meta folder");
		}
		
	}
	

	/**
	 * Relative path of the customer's EDR meta folder, used as reference path in the client meta file.
	 * Eg: client-data/c_id/edr
	 */
	public String getEdrConfigMetaFilePath(Long customerID) {
		// Built with File.separator, so the separators follow the server platform.
		return  "client-data"+File.separator+customerID+File.separator+"edr";
	}
	
	public Boolean generateConfigTrashJSON(Long customerID) throws Exception {
		// Absolute location of the file; the relative path registered in meta is built separately
		// from getEdrConfigMetaFilePath.
		String filePath = EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(customerID) + File.separator+"edr"+File.separator+"trash.json";
		
		DataObject dataObj = getTrashJSONDO(customerID);
		// With no trashed rows nothing is written or registered and FALSE is returned, leaving any
		// earlier trash.json as it was.
		if (!dataObj.isEmpty()) {
			JSONObject metaDataJSON = Do2JsonConverter.getJsonObject(dataObj);
			ApiFactoryProvider.getFileAccessAPI().writeFile(filePath,metaDataJSON.toString().getBytes());

			String refFilepath = EDRConfigHandler.getInstance().getEdrConfigMetaFilePath(customerID)+File.separator + "trash.json";
			// Runs only after the file write succeeded, so the meta never points at a trash.json
			// that failed to write.
			EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("EDRTrashMetaData",  refFilepath, "trash.json",customerID);

			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	/**
	 * this method will return the EDRConfigTypeBean for given edrConfigTypeId, by querying the EDRConfigTypeMeta table
	 * @param configTypeID config type id
	 * @return the config type bean, or null if no row exists
	 * @throws EDRAPIException
	 */
	public EDRConfigTypeBean getEdrConfigType(Long configTypeID) throws EDRAPIException {

		SelectQuery query = new SelectQueryImpl(Table.getTable("EDRConfigTypeMeta"));

		try {
			Criteria labelCriteria = new Criteria(Column.getColumn("EDRConfigTypeMeta", "CONFIG_TYPE_ID"), configTypeID, 0);
			query.setCriteria(labelCriteria);
			query.addSelectColumn(Column.getColumn("EDRConfigTypeMeta", "*"));

			DataObject resultDO = SyMUtil.getPersistence().get(query);
			// Returns null rather than throwing when the config type id is unknown.
			if (resultDO.isEmpty()) {
				return null;
			}
			// If several rows share the id, only the first is used.
			Row row = resultDO.getFirstRow("EDRConfigTypeMeta");
			return populateEdrConfigType(row);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while retrieving config meta data DO for  EDRConfigTypeMeta ", ex);
			throw new EDRAPIException("EDRCOMMON001", "Exception while retrieving config type meta");
		}
	}

	/**
	 * Copies the six EDRConfigTypeMeta columns into a new bean; column types must match the
	 * getters used, such as a boolean SINGLETON.
	 */
	private EDRConfigTypeBean populateEdrConfigType(Row row) {
		EDRConfigTypeBean edrConfigTypeBean = new EDRConfigTypeBean();
		edrConfigTypeBean.setConfigTypeID(row.getLong("CONFIG_TYPE_ID"));
		edrConfigTypeBean.setConfigName(row.getString("CONFIG_NAME"));
		edrConfigTypeBean.setConfigDesc(row.getString("CONFIG_DESC"));
		edrConfigTypeBean.setConfigFolderName(row.getString("CONFIG_FOLDER_NAME"));
		edrConfigTypeBean.setConfigFileName(row.getString("CONFIG_FILE_NAME"));
		edrConfigTypeBean.setSingleton(row.getBoolean("SINGLETON"));
		return edrConfigTypeBean;
	}
}
