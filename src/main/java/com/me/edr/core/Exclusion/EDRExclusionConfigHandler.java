/*
 * Stores and reads endpoint-protection exclusions for a customer, as rows in ExclusionGroup,
 * ExclusionGroupToExclusion, Exclusion and ExclusionAllowedFolders, hooked into the shared
 * collection flow of its parent handler. Incoming beans are converted with Jackson and staged into
 * a caller-supplied DataObject: a group row (new or already in the DataObject), one Exclusion row
 * per bean, a group mapping row, and allowed-path rows. Nothing here commits that DataObject, so
 * rows only reach the database once the caller persists it. Placement uses the customer's group
 * with the fewest exclusions, reused only while it holds under 50. Read-side methods rebuild a map
 * of exclusion beans, check for duplicates, and look up values by ID.
 */
package com.me.edr.core.Exclusion;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRConfigurationBean;
import com.me.edr.api.v1.model.config.EDRExclusionAllowedPathBean;
import com.me.edr.api.v1.model.config.EDRExclusionBean;
import com.me.edr.api.v1.model.config.EDRExclusionJSONBean;
import com.me.edr.core.configuration.EDRCollectionHandler;
import com.me.ems.framework.common.api.utils.APIException;

import java.io.BufferedReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;

public class EDRExclusionConfigHandler extends EDRCollectionHandler {
	
    private static Logger logger = Logger.getLogger("EDRExclusionLogger");
	
	/**
	 * Converts each raw list element and runs one lookup query per bean, returning TRUE at the
	 * first match, so later beans are not checked. Any failure, including a bad conversion, is
	 * logged and rethrown as EDRAPIException with code EDRCOMMON001.
	 */
	public Boolean isDataAlreadyPresent(ArrayList beanList, Long customerID,Long exclusionID) throws EDRAPIException, QueryConstructionException {
		try {
			for (int i = 0; i < beanList.size(); i++) {
				EDRExclusionBean exclusionBean = getExclusion(beanList.get(i));
				SelectQuery query = getIsDataAlreadyPresentSQ(exclusionBean,customerID,exclusionID);
				DataObject DO = SyMUtil.getPersistence().get(query);
				if (!DO.isEmpty()) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception while checking whether the exclusion is already present",ex);
			throw new EDRAPIException("EDRCOMMON001", "Exception while checking whether the exclusion is already present");
		}
		return Boolean.FALSE;
	}

	/**
	 * Matches on customer and exclusion value. For type 1 the internal name is also compared, with
	 * blank turned into "n/a" the same way addOrUpdateExclusion stores it, so a blank input finds
	 * stored "n/a" rows.
	 */
	private SelectQuery getIsDataAlreadyPresentSQ(EDRExclusionBean exclusionBean,Long customerID,Long exclusionID) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ExclusionGroup"));
		query.addSelectColumn(new Column("Exclusion","*"));
		query.addJoin(new Join("ExclusionGroup","ExclusionGroupToExclusion", new String[] { "EXCLUSION_GROUP_ID" },
				new String[] { "EXCLUSION_GROUP_ID" }, 1));
		query.addJoin(new Join("ExclusionGroupToExclusion","Exclusion", new String[] { "EXCLUSION_ID" },
				new String[] { "EXCLUSION_ID" }, 1));
		query.addJoin(new Join("Exclusion","ExclusionAllowedFolders", new String[] { "EXCLUSION_ID" },
				new String[] { "EXCLUSION_ID" }, 1));
		
		Criteria customerIdCriteria = new Criteria(new Column("ExclusionGroup", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
		Criteria valueCriteria = new Criteria(new Column("Exclusion","VALUE"), exclusionBean.getExclusion_value(), QueryConstants.EQUAL);
		query.setCriteria(customerIdCriteria.and(valueCriteria));
		String internalName = exclusionBean.getPe_internal_name();
		if(exclusionBean.getExclusion_type() == 1) {
			if (internalName==null || internalName.equals("")) { internalName = "n/a"; }
			Criteria internalNameCriteria = new Criteria(new Column("Exclusion", "PE_INTERNAL_NAME"), internalName, QueryConstants.EQUAL);
			Criteria criteria = query.getCriteria().and(internalNameCriteria);
			query.setCriteria(criteria);
		}

		// When editing, the exclusion's own row is left out so it does not count as a duplicate of
		// itself; a null ID (new data) checks against every row.
		if(exclusionID != null) {
			Criteria exclusionIDCriteria = new Criteria(new Column("Exclusion","EXCLUSION_ID"), exclusionID, QueryConstants.NOT_EQUAL);
			Criteria criteria = query.getCriteria().and(exclusionIDCriteria);
			query.setCriteria(criteria);
		}

		return query;
	}

	/**
	 * Jackson convertValue maps the loosely typed element (for example a map parsed from JSON)
	 * onto the bean's fields; a new mapper is built on each call.
	 */
	private EDRExclusionBean getExclusion(Object bean) {
		ObjectMapper mapper = new ObjectMapper();
		EDRExclusionBean exclusionBean = mapper.convertValue(bean, EDRExclusionBean.class);
		return exclusionBean;
	}

	/**
	 * Stages every bean in configBean's data into finalDO; the exclusionID argument is overwritten
	 * on each pass and its incoming value is not read.
	 */
	@Override
	public void addOrUpdateChildTablesDetails(EDRConfigurationBean configBean,
			Object exclusionID,DataObject finalDO) throws EDRAPIException {
		try {
			ArrayList exclusionBeanList = (ArrayList) configBean.getData();
			Object groupID = null;
			Object collectionID = finalDO.getRow("Collection").get("COLLECTION_ID");
			for (int i = 0; i < exclusionBeanList.size(); i++) {
				EDRExclusionBean exclusionBean = getExclusion(exclusionBeanList.get(i));
				// A non-Long collection ID means no reusable group was found (see
				// getCollectionID), so the first pass creates a group; once groupID is set, later
				// passes take the first ExclusionGroup row in finalDO instead.
				if (!(collectionID instanceof Long) && groupID == null) {
					Object cfgDataID = finalDO.getFirstRow("ConfigDataItem").get("CONFIG_DATA_ITEM_ID");
					groupID = createGroup(cfgDataID, configBean.getCustomerID(),finalDO);
				} else {
					groupID = finalDO.getFirstRow("ExclusionGroup").get("EXCLUSION_GROUP_ID");
				}
				// Passing null forces an insert, so each bean always becomes a new Exclusion row,
				// then gets mapped to the group and given its allowed paths.
				exclusionID = addOrUpdateExclusion(exclusionBean, configBean.getUserID(), null, finalDO);
				mapExclusionToGroupId(exclusionID, groupID,finalDO);
				deleteAndUpdateAllowedPath(exclusionBean, exclusionID,finalDO);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception while get child table details in exclusion handler",ex);
			throw new EDRAPIException("EDRCOMMON001", "Exception while get child table details in exclusion handler");
		}
	}

	/**
	 * Edit path: only the first element of the data list is used, and the given exclusionID
	 * selects the existing row to change; its allowed paths are replaced in full.
	 */
	@Override
	public void updateChildTablesDetails(EDRConfigurationBean configBean,
			Object exclusionID,DataObject finalDO) throws DataAccessException {
		ArrayList exclusionBeanList = (ArrayList) configBean.getData();
		EDRExclusionBean exclusionBean = getExclusion(exclusionBeanList.get(0));
		addOrUpdateExclusion(exclusionBean, configBean.getUserID(), exclusionID, finalDO);
		deleteAndUpdateAllowedPath(exclusionBean, exclusionID,finalDO);
	}

	/**
	 * Links one exclusion to one group; called once per added exclusion, so the mapping table
	 * holds one row per exclusion.
	 */
	private void mapExclusionToGroupId(Object exclusionID, Object groupID, DataObject finalDO) throws DataAccessException {
		Row exclusionGroupToExclusionRow = new Row("ExclusionGroupToExclusion");
		exclusionGroupToExclusionRow.set("EXCLUSION_ID", exclusionID);
		exclusionGroupToExclusionRow.set("EXCLUSION_GROUP_ID", groupID);
		finalDO.addRow(exclusionGroupToExclusionRow);
	}

	/**
	 * Adds the group row to finalDO and returns the EXCLUSION_GROUP_ID that the new row carries,
	 * which the mapping rows then reference.
	 */
	private Object createGroup(Object itemID, Long customerID,DataObject finalDO) throws DataAccessException {
		Row exclusionGroupRow = new Row("ExclusionGroup");
		exclusionGroupRow.set("CONFIG_DATA_ITEM_ID", itemID);
		exclusionGroupRow.set("CUSTOMER_ID", customerID);
		finalDO.addRow(exclusionGroupRow);
		return exclusionGroupRow.get("EXCLUSION_GROUP_ID");
	}

	/**
	 * A Long exclusionID selects update, anything else (null included) selects insert; both paths
	 * return the row's EXCLUSION_ID.
	 */
	private Object addOrUpdateExclusion(EDRExclusionBean exclusionBean,
			Long userID, Object exclusionID,DataObject finalDO) throws DataAccessException {
		long currentTime = SyMUtil.getCurrentTime();
		Row exclusionRow = null;
		if (!(exclusionID instanceof Long)) {
			exclusionRow = new Row("Exclusion");
			exclusionRow.set("EXCLUSION_TYPE", exclusionBean.getExclusion_type());
			exclusionRow.set("VALUE", exclusionBean.getExclusion_value());
			String peInternalName = exclusionBean.getPe_internal_name();
			// Blank or null internal names are stored as "n/a", so the column is always filled on
			// insert.
			if(peInternalName == null || peInternalName.equals("")) { peInternalName = "n/a"; }
			exclusionRow.set("PE_INTERNAL_NAME", peInternalName);
			exclusionRow.set("LAST_MODIFIED_BY", userID);
			exclusionRow.set("ADDED_TIME", currentTime);
			exclusionRow.set("LAST_UPDATED_TIME", currentTime);
			finalDO.addRow(exclusionRow);
		} else {
			// The row must already be in finalDO, since the lookup runs against the DataObject
			// rather than the database.
			exclusionRow = finalDO.getRow("Exclusion",getChildTableCollIDCriteria(exclusionID));
			exclusionRow.set("VALUE", exclusionBean.getExclusion_value());
			exclusionRow.set("EXCLUSION_TYPE", exclusionBean.getExclusion_type());
			// Only type 1 rewrites the internal name on update; for other types the stored name is
			// kept as it was.
			if(exclusionBean.getExclusion_type() == 1) {
				String peInternalName = exclusionBean.getPe_internal_name();
				if(peInternalName == null || peInternalName.equals("")) { peInternalName = "n/a"; }
				exclusionRow.set("PE_INTERNAL_NAME", peInternalName);
			}
			exclusionRow.set("LAST_MODIFIED_BY", userID);
			exclusionRow.set("LAST_UPDATED_TIME", currentTime);
			finalDO.updateRow(exclusionRow);
		}
		return exclusionRow.get("EXCLUSION_ID");
	}

	/**
	 * Replaces, not merges: every allowed-folder row for the exclusion is deleted before the
	 * bean's paths are added.
	 */
	private void deleteAndUpdateAllowedPath(EDRExclusionBean exclusionBean,
			Object exclusionID,DataObject finalDO) throws DataAccessException {
		Iterator allowedPathIt = finalDO.getRows("ExclusionAllowedFolders",getAllowedFolderCriteria(exclusionID));
		while (allowedPathIt.hasNext()) {
			finalDO.deleteRow((Row)allowedPathIt.next());
		}
		List allowedPathList = exclusionBean.getAllowed_path();
		if (allowedPathList.size() > 0) {
			for (int i = 0; i < allowedPathList.size(); i++) {
				EDRExclusionAllowedPathBean allowedPathBean = (EDRExclusionAllowedPathBean) allowedPathList.get(i);
				Row allowedFolderRow = new Row("ExclusionAllowedFolders");
				allowedFolderRow.set("EXCLUSION_ID", exclusionID);
				// Each backslash is doubled after trimming, so an input "C:\Temp" is stored as
				// "C:\\Temp"; getNestedCriteria applies the same change so lookups match.
				String path = allowedPathBean.getValue().trim().replace("\\","\\\\"); // converting the file path to necessary format
				if (!path.equals("") && path != null)
					allowedFolderRow.set("ALLOWED_PATH", path);
				else
					allowedFolderRow.set("ALLOWED_PATH", "n/a");
				finalDO.addRow(allowedFolderRow);
			}
		} else {
			Row allowedFolderRow = new Row("ExclusionAllowedFolders");
			allowedFolderRow.set("EXCLUSION_ID", exclusionID);
			allowedFolderRow.set("ALLOWED_PATH", "n/a");
			finalDO.addRow(allowedFolderRow);
		}
	}

	/**
	 * Adds the four exclusion tables and their columns to the parent's query, chained from
	 * ConfigDataItem through the group and mapping to each exclusion's allowed folders.
	 */
	@Override
	public void addChildTableJoin(SelectQuery query) {

		query.addSelectColumn(new Column("ExclusionGroup","*"));
		query.addSelectColumn(new Column("ExclusionGroupToExclusion","*"));
		query.addSelectColumn(new Column("Exclusion","*"));
		query.addSelectColumn(new Column("ExclusionAllowedFolders", "*"));
		
		query.addJoin(new Join("ConfigDataItem","ExclusionGroup", new String[] { "CONFIG_DATA_ITEM_ID" },
				new String[] { "CONFIG_DATA_ITEM_ID" }, 2));
		query.addJoin(new Join("ExclusionGroup","ExclusionGroupToExclusion", new String[] { "EXCLUSION_GROUP_ID" },
				new String[] { "EXCLUSION_GROUP_ID" }, 2));
		query.addJoin(new Join("ExclusionGroupToExclusion","Exclusion", new String[] { "EXCLUSION_ID" },
				new String[] { "EXCLUSION_ID" }, 2));
		query.addJoin(new Join("Exclusion","ExclusionAllowedFolders", new String[] { "EXCLUSION_ID" },
				new String[] { "EXCLUSION_ID" }, 2));

	}

	/**
	 * Returns a map with one key, "exclusionData", listing one JSON bean per Exclusion row in the
	 * DataObject.
	 */
	@Override
	public Map getEdrConfigJson(DataObject updatedDO) throws EDRAPIException {
		Map exclusionDataMap = new HashMap();
		try {
			Iterator exclusionIt = updatedDO.getRows("Exclusion");
			List exclusionArray = new ArrayList();
			while (exclusionIt.hasNext()) {
				Row exclusionRow = (Row)exclusionIt.next();
				EDRExclusionJSONBean exclusionBean = new EDRExclusionJSONBean();
				// String.valueOf turns a null column into the text "null" rather than leaving the
				// field null.
				exclusionBean.setExclusionType(String.valueOf(exclusionRow.get("EXCLUSION_TYPE")));
				exclusionBean.setExclusionValue(String.valueOf(exclusionRow.get("VALUE")));
				exclusionBean.setExclusionInternalName(String.valueOf(exclusionRow.get("PE_INTERNAL_NAME")));
				ArrayList allowedPathList = new ArrayList();
				// Allowed paths are picked per exclusion by EXCLUSION_ID, so each bean gets only
				// its own folders, in the DataObject's row order.
				Criteria exclusionIDCri = new Criteria(new Column("ExclusionAllowedFolders","EXCLUSION_ID"), exclusionRow.get("EXCLUSION_ID"), QueryConstants.EQUAL);
				Iterator exclusionAllowedPathIt = updatedDO.getRows("ExclusionAllowedFolders",exclusionIDCri);
				while (exclusionAllowedPathIt.hasNext()) {
					Row exclusionAllowedPathRow = (Row)exclusionAllowedPathIt.next();
					allowedPathList.add(exclusionAllowedPathRow.get("ALLOWED_PATH"));
				}
				exclusionBean.setAllowedPath(allowedPathList.toArray());
				exclusionArray.add(exclusionBean);
			}                   
			exclusionDataMap.put("exclusionData", exclusionArray);
			return exclusionDataMap;
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception while getting edrConfig JSON",ex);
			throw new EDRAPIException("EDRCOMMON001", "Exception while getting edrConfig JSON");
		}
	}
	
	/**
	 * Walks from the group to its config item, config data and collection; returns null when no
	 * row matches and wraps any query failure in EDRAPIException.
	 */
	public Long getCollectionIDFromGroupID(Long groupID) throws EDRAPIException{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ConfigData"));
		query.addSelectColumn(new Column("Collection","COLLECTION_ID"));
		query.addJoin(new Join("ConfigData","CfgDataToCollection", new String[] { "CONFIG_DATA_ID" },
				new String[] { "CONFIG_DATA_ID" }, 2));
		query.addJoin(new Join("CfgDataToCollection","Collection", new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, 2));
		query.addJoin(new Join("ConfigData","ConfigDataItem", new String[] { "CONFIG_DATA_ID" },
				new String[] { "CONFIG_DATA_ID" }, 2));
		query.addJoin(new Join("ConfigDataItem","ExclusionGroup", new String[] { "CONFIG_DATA_ITEM_ID" },
				new String[] { "CONFIG_DATA_ITEM_ID" }, 2));
		Criteria groupIdCri = new Criteria(new Column("ExclusionGroup","EXCLUSION_GROUP_ID"),groupID, QueryConstants.EQUAL);
		query.setCriteria(groupIdCri);
		try {
			DataObject DO = SyMUtil.getPersistence().get(query);
			Long collectionID = null;
			if (!DO.isEmpty()) {
				collectionID = (Long) DO.getFirstRow("Collection").get("COLLECTION_ID");
			}
			return collectionID;
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception while getting collectionID from groupId",ex);
			throw new EDRAPIException("EDRCOMMON001", "Exception while getting collectionID from groupId");
		}
	}

	/**
	 * Returns the customer's least-filled group only if it has fewer than 50 exclusions; for
	 * example, groups holding 12 and 50 give the 12 one, while a single group of 50 gives null.
	 */
	public Long getExclusionGroupID() {

		Long groupId = null;
		SelectQuery selectQuery = getAvailableGroupSQ();	//query for the group with the fewest exclusions; used only if it has <50

		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;

		try {
			conn = relAPI.getConnection();
			// The query returns at most one row: column 1 is the group ID and column 2 its
			// exclusion count.
			ds = relAPI.executeQuery(selectQuery, conn);
			if (ds.next()) {
				Long id = (Long) ds.getValue(1);
				Integer count = (Integer) ds.getValue(2);
				if (id != null && count < 50) {
					groupId = id;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception while getting groupId",ex);
		} finally {
			try {
				if (ds != null) 
					ds.close();
				if (conn != null) 
					conn.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE,"Exception while closing connection in getGroupID....", ex);
			}
		}
		return groupId;
	}

	/**
	 * Counts mapping rows per group for the handler's customerID, sorts ascending by that count
	 * and keeps the first row, giving the group with the fewest exclusions. Groups with no mapping
	 * rows never appear, since counting starts from the mapping table.
	 */
	private SelectQuery getAvailableGroupSQ() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ExclusionGroupToExclusion"));
		query.addJoin(new Join("ExclusionGroupToExclusion","ExclusionGroup", new String[] { "EXCLUSION_GROUP_ID" },
				new String[] { "EXCLUSION_GROUP_ID" }, 2));
		query.setCriteria(new Criteria(new Column("ExclusionGroup", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
		Column groupIDColumn = new Column("ExclusionGroupToExclusion","EXCLUSION_GROUP_ID");
		Column exclusionIDColumn = new Column("ExclusionGroupToExclusion", "EXCLUSION_ID");
		exclusionIDColumn = exclusionIDColumn.count();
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
	public Criteria getChildTableCollIDCriteria(Object exclusionID){
		return new Criteria(new Column("Exclusion","EXCLUSION_ID"), exclusionID,
				QueryConstants.EQUAL);
	}

	/**
	 * Selects the allowed-folder rows belonging to one exclusion.
	 */
	public Criteria getAllowedFolderCriteria(Object exclusionID) {
		return new Criteria(new Column("ExclusionAllowedFolders","EXCLUSION_ID"), exclusionID,
				QueryConstants.EQUAL);
	}
	
	/**
	 * Null means no group with room was found, which addOrUpdateChildTablesDetails takes as the
	 * signal to create a group.
	 */
	@Override
	public Object getCollectionID() throws EDRAPIException {
		Long groupID = null;
		Long collectionID = null;
		groupID = getExclusionGroupID();
		if (groupID != null) {
			collectionID = getCollectionIDFromGroupID(groupID);
		}
		return collectionID;
	}
	
	/**
	 * ORs one equality test per path onto baseCriteria, with each path trimmed and
	 * backslash-doubled as stored. With paths "a" and "b" the result is base OR path = "a" OR path
	 * = "b"; an empty list returns baseCriteria unchanged.
	 */
	public Criteria getNestedCriteria(Criteria baseCriteria,List pathList,String table,String column ) {
		Criteria additionalCriteria = null;
		if (pathList.size() > 0) {
			for (int i = 0; i < pathList.size(); i++) {
				String path = ((EDRExclusionAllowedPathBean) pathList.get(i)).getValue();
				path = path.trim().replace("\\","\\\\");
				additionalCriteria = new Criteria(new Column(table,column), path, QueryConstants.EQUAL,false);
				baseCriteria = criteriaNester(baseCriteria,additionalCriteria);
			}
		}
		return baseCriteria;
	}
	
	private Criteria criteriaNester(Criteria nestedCriteria,Criteria additionalCriteria){
		return nestedCriteria.or(additionalCriteria);
	}
	
	/**
	 * Deletes the given exclusion's rows from the DataObject, or none if the ID is null, then
	 * drops the ExclusionGroup row once no Exclusion rows remain. The returned flag tells the
	 * caller whether any exclusions are left.
	 */
	@Override
	public Boolean deleteChildTableDetails(DataObject updatedDO, Long exclusionID)
			throws Exception {
		if(exclusionID!=null){
			Iterator allowedPathIt = updatedDO.getRows("Exclusion",getChildTableCollIDCriteria(exclusionID));
			while (allowedPathIt.hasNext()) {
				updatedDO.deleteRow((Row)allowedPathIt.next());
			}
		}
		Iterator allowedPathIt = updatedDO.getRows("Exclusion");
		Boolean isAnyOtherDataPresent=allowedPathIt.hasNext();
		if(!isAnyOtherDataPresent){
			Row exclusionRow=updatedDO.getRow("ExclusionGroup");
			updatedDO.deleteRow(exclusionRow);
		}
		return isAnyOtherDataPresent;
	}

	/**
	 * Both CSV methods pass straight to the EDRExclusionCSVHandler singleton.
	 */
	@Override
	public ArrayList getCSVHeaders() {
		return EDRExclusionCSVHandler.getInstance().getCSVHeaders();
	}

	@Override
	public ArrayList getChildTableDetailsArray(BufferedReader reader, ContainerRequestContext requestContext) throws APIException, QueryConstructionException {
		return EDRExclusionCSVHandler.getInstance().getChildTableDetailsArray(reader,requestContext);
	}

	/**
	 * Returns the VALUE for one exclusion ID; any failure while fetching or reading the row is
	 * logged at INFO and null is returned.
	 */
	public String getExclusionValue(Long exclusionId) {
		SelectQuery selectQuery = getExclusionSelectQuery(exclusionId);
		
		String exclusionValue = null;
		try {
			DataObject DO = SyMUtil.getPersistence().get(selectQuery);
			Row exclusionRow = DO.getRow("Exclusion");
			exclusionValue = (String)exclusionRow.get("VALUE");
		} catch(Exception e) {
			logger.log(Level.INFO,"Exception in fetching the exclusion details ",e);
		}
		return exclusionValue;
	}
	
	/**
	 * Selects only the ID and VALUE columns of the single Exclusion row with the given ID.
	 */
	public SelectQuery getExclusionSelectQuery(Long exclusionId) {
		Table exclusionTable = new Table("Exclusion");
		SelectQuery selectQuery = new SelectQueryImpl(exclusionTable);
		selectQuery.addSelectColumn(new Column("Exclusion","EXCLUSION_ID"));
		selectQuery.addSelectColumn(new Column("Exclusion","VALUE"));
		selectQuery.setCriteria(getExclusionIdCriteria(exclusionId));
		return selectQuery;
	}
	
	private Criteria getExclusionIdCriteria(Long exclusionId) {
		return new Criteria(new Column("Exclusion","EXCLUSION_ID"),exclusionId,QueryConstants.EQUAL);
	}
}
