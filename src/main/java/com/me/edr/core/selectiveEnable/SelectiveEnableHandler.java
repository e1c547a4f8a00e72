/*
 * Creates, reads, updates and trashes EDR selective-enable configurations stored in EdrConfig and
 * its target tables EDRConfigTarget, EDRConfigTargetResource and EDRConfigTargetGroup. Each public
 * operation loads one DataObject through getEdrCollectionConfig and edits its rows in memory. A
 * SelectiveEnableChild chosen by config type may add its own child tables to that DataObject. One
 * persistence update then writes all changes back. After add and update, generateDependencyFiles
 * writes the config JSON and refreshes the EDR core meta data; delete instead removes the
 * collection folders and regenerates the trash JSON.
 */
package com.me.edr.core.selectiveEnable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRConfigTypeBean;
import com.me.edr.api.v1.model.config.EDRSelectiveEnableConfigBean;
import com.me.edr.api.v1.model.config.EDRSelectivePolicyBean;
import com.me.edr.core.edrconfig.EDRConfigHandler;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;
import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SelectiveEnableHandler {

    private static Logger logger = Logger.getLogger("EDRExclusionLogger");

    /**
     * Shared instance that getInstance creates lazily on first call; the handler keeps no other
     * state, so every call works only on the DataObject it is given or loads.
     */
    private static SelectiveEnableHandler handler;

    public static SelectiveEnableHandler getInstance() {
        if (handler == null) {
            handler = new SelectiveEnableHandler();
        }
        return handler;
    }

    /**
     * Returns the EDR_CONFIG_ID of the saved config. For a singleton config type the existing
     * config for the customer and type is reused and edited; for any other type
     * getEdrCollectionConfig returns an empty DataObject, so a new EdrConfig row is created every
     * time.
     */
    public Long addEdrConfig(EDRSelectiveEnableConfigBean edrConfigurationBean, EDRConfigTypeBean edrConfigTypeBean) throws Exception {

        SelectiveEnableChild selectiveEnableChild = SelectiveEnableFactoryProvider.getSelectiveInstance(edrConfigTypeBean.getConfigTypeID());

        Long customerID =edrConfigTypeBean.getCustomerID() ;

        DataObject edrConfigDO = getEdrCollectionConfig(edrConfigurationBean, edrConfigTypeBean, selectiveEnableChild);
        if (edrConfigDO.isEmpty()) {
            // The new row is given the relative client-data path for the config folder, not the
            // absolute path that generateDependencyFiles writes to.
            Row edrConfigRow = EDRConfigHandler.getInstance().createConfig(edrConfigTypeBean.getConfigTypeID(), customerID, getConfigMetaFilePath(customerID,edrConfigTypeBean.getConfigFolderName()), null);
            edrConfigDO.addRow(edrConfigRow);
        } else {
            EDRConfigHandler.getInstance().updateEdrConfig(edrConfigDO);
        }
        // The first EdrConfig row is either the row just created or the loaded singleton row;
        // every target row added below is keyed to this id.
        Long configId = edrConfigDO.getFirstRow("EdrConfig").getLong("EDR_CONFIG_ID");
        updateEdrTarget(edrConfigDO, configId,edrConfigurationBean.getTargetType());
        // All resource and group rows of this config are cleared first, so an add replaces the
        // previous lists instead of merging with them.
        removeResourceMapping(edrConfigDO, configId);
        // Only target types 2 and 3 keep resource and group rows; for other types the lists stay
        // empty after the clear above. The bean's lists must be non-null here, since both helpers
        // iterate them.
        if (edrConfigurationBean.getTargetType() == 2 || edrConfigurationBean.getTargetType() == 3) {
            updateTargetResource(edrConfigDO, edrConfigurationBean, configId);
            updateTargetGroup(edrConfigDO, edrConfigurationBean, configId);
        }
        if(selectiveEnableChild != null){
            EDRSelectivePolicyBean edrSelectivePolicyBean =  edrConfigurationBean.getPolicyBean();
            if(edrSelectivePolicyBean != null){
                edrSelectivePolicyBean.setCustomerId(customerID);
            }
            selectiveEnableChild.addOrUpdateChildTableDetails(edrConfigDO, edrSelectivePolicyBean, true);
        }
        // A single update writes the created or changed config row, the target row, the deletions,
        // the new mappings and the child rows together.
        SyMUtil.getPersistence().update(edrConfigDO);
        // Files are generated after the update and from the same in-memory DataObject, so they
        // reflect exactly what was written.
        generateDependencyFiles(configId, edrConfigDO,edrConfigTypeBean,selectiveEnableChild); //generate the config JSON and the core meta data
        return configId;
    }
    
    /**
     * Loads one config by id for the customer and type and returns it as a map built by
     * getEdrConfigMap. If a child handler exists, its table JSON is included under metaDetails.
     */
    public Object getEdrConfig(EDRConfigTypeBean edrConfigTypeBean, Long configID) throws Exception {
        
        Long customerID = edrConfigTypeBean.getCustomerID();
        
        SelectiveEnableChild selectiveEnableChild = SelectiveEnableFactoryProvider.getSelectiveInstance(edrConfigTypeBean.getConfigTypeID());
        
        DataObject edrConfigDO = getEdrCollectionConfig(customerID,edrConfigTypeBean.getConfigTypeID() ,configID,selectiveEnableChild);
        
        JSONObject metaJson  = getChildMetaJson(edrConfigDO,selectiveEnableChild);
        
        return getEdrConfigMap(edrConfigDO,metaJson);
    }
    
    /**
     * Builds the map used both for API reads and for the written config JSON. It holds configID
     * (taken from CONFIG_TYPE_ID), modifiedTime, isDeleted and targetType, plus resource and group
     * ID lists and isMetaJsonRead. isMetaJsonRead is true only when a child meta JSON was
     * produced, and metaDetails then carries it as a string.
     */
    private Object getEdrConfigMap(DataObject edrConfigDO,JSONObject metaJson)throws EDRAPIException,JsonProcessingException {
        
        new ObjectMapper();
        Map arwDataMap = getEdrConfig(edrConfigDO);
        arwDataMap.put("resources",((Map)getResources(edrConfigDO)).get("arwData"));
        arwDataMap.put("groups",((Map)getGroups(edrConfigDO)).get("arwData"));
        arwDataMap.put("isMetaJsonRead",Boolean.FALSE);
        if(metaJson!= null){
            arwDataMap.put("isMetaJsonRead",Boolean.TRUE);
            arwDataMap.put("metaDetails", metaJson.toString());
        }
        return arwDataMap;
    }
    
    /**
     * Adds one EDRConfigTargetResource row per component ID in the bean; duplicates in the list
     * give duplicate rows, and callers clear or filter first.
     */
    private void updateTargetResource(DataObject edrConfigDO, EDRSelectiveEnableConfigBean edrSelectiveEnableConfigBean, Long configId) throws DataAccessException {
        List<Long> enabledComponent = edrSelectiveEnableConfigBean.getTargetResources();
        for (Long comp : enabledComponent) {
            Row edrTargetRow = new Row("EDRConfigTargetResource");
            edrTargetRow.set("EDR_CONFIG_ID", configId);
            edrTargetRow.set("COMPONENT_ID", comp);
            edrConfigDO.addRow(edrTargetRow);
        }
    }

    /**
     * Same as updateTargetResource but for group IDs in EDRConfigTargetGroup.
     */
    private void updateTargetGroup(DataObject edrConfigDO, EDRSelectiveEnableConfigBean edrSelectiveEnableConfigBean, Long configId) throws DataAccessException {
        List<Long> enabledGroups = edrSelectiveEnableConfigBean.getTargetGroups();
        for (Long group : enabledGroups) {
            Row edrTargetRow = new Row("EDRConfigTargetGroup");
            edrTargetRow.set("EDR_CONFIG_ID", configId);
            edrTargetRow.set("GROUP_ID", group);
            edrConfigDO.addRow(edrTargetRow);
        }
    }

    /**
     * Keeps exactly one target row per loaded config. If the DataObject already holds an
     * EDRConfigTarget row, only its TARGET_TYPE is changed; otherwise a new row is added for
     * configID, which covers both a freshly created config and a config loaded without a target
     * row.
     */
    private void updateEdrTarget(DataObject edrConfigDO, Object configID,int configType) throws DataAccessException {
        if (!edrConfigDO.isEmpty() && edrConfigDO.containsTable("EDRConfigTarget")) {
            Row configDataRow = edrConfigDO.getRow("EDRConfigTarget");
            configDataRow.set("TARGET_TYPE", configType);
            edrConfigDO.updateRow(configDataRow);
        } else {
            Row edrTargetRow = new Row("EDRConfigTarget");
            edrTargetRow.set("EDR_CONFIG_ID", configID);
            edrTargetRow.set("TARGET_TYPE", configType);
            edrConfigDO.addRow(edrTargetRow);
        }
    }

    /**
     * Deletes every resource and group mapping of the config from the DataObject; the deletions
     * reach the database only at the later persistence update.
     */
    private void removeResourceMapping(DataObject edrConfigDO, Long configId) throws DataAccessException {
        edrConfigDO.deleteRows("EDRConfigTargetResource", new Criteria(new Column("EDRConfigTargetResource", "EDR_CONFIG_ID"), configId, QueryConstants.EQUAL));
        edrConfigDO.deleteRows("EDRConfigTargetGroup", new Criteria(new Column("EDRConfigTargetGroup", "EDR_CONFIG_ID"), configId, QueryConstants.EQUAL));
    }
    
    /**
     * Used only by the delete path, after which the config has no target row.
     */
    private void removeTargetMapping(DataObject edrConfigDO,Long configId) throws DataAccessException{
        edrConfigDO.deleteRows("EDRConfigTarget", new Criteria(new Column("EDRConfigTarget", "EDR_CONFIG_ID"), configId, QueryConstants.EQUAL));
    }
    
    /**
     * Deletes mapping rows whose COMPONENT_ID or GROUP_ID is in the given lists. The match covers
     * every such row present in this DataObject, which the load limits to the config's customer
     * and type, and to configId when that is given.
     */
    private void removeResourceMapping(DataObject edrConfigDO, Object configId, List removeEligibleResources, List removeEligibleGroups) throws DataAccessException {
        edrConfigDO.deleteRows("EDRConfigTargetResource", new Criteria(new Column("EDRConfigTargetResource", "COMPONENT_ID"), removeEligibleResources.toArray(), QueryConstants.IN));
        edrConfigDO.deleteRows("EDRConfigTargetGroup", new Criteria(new Column("EDRConfigTargetGroup", "GROUP_ID"), removeEligibleGroups.toArray(), QueryConstants.IN));
    }

    public void generateDependencyFiles(Long id, DataObject metaDataDO, EDRConfigTypeBean edrConfigTypeBean, SelectiveEnableChild selectiveEnableChild) throws Exception {
        Long customerID =edrConfigTypeBean.getCustomerID() ;
        String ARWDir = getEdrMetaFilePath(customerID, edrConfigTypeBean.getConfigFolderName()) + File.separator + id;
        JSONObject metaJson =getChildMetaJson(metaDataDO,selectiveEnableChild);
        if (metaDataDO != null) {
            createConfigJSON(metaDataDO,  ARWDir + File.separator +edrConfigTypeBean.getConfigFileName(),metaJson);
        }
        EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta(edrConfigTypeBean.getConfigName()+"_"+id, getConfigMetaFilePath(customerID, edrConfigTypeBean.getConfigFolderName()) + File.separator+id+File.separator+edrConfigTypeBean.getConfigFileName(), edrConfigTypeBean.getConfigFileName(), customerID);
    }
    
    /**
     * Returns null when the config type has no child handler, which getEdrConfigMap reads as "no
     * meta JSON".
     */
    private JSONObject getChildMetaJson(DataObject metaDataDO, SelectiveEnableChild selectiveEnableChild)throws Exception{
      if(selectiveEnableChild != null){
         return selectiveEnableChild.generateChildTableJson(metaDataDO);
      }
      return null;
    }
    /**
     * Serializes the JSON object with Jackson and writes it using the platform default charset.
     */
    private void createChildDetailsJson(JSONObject jsonObject,String filepath)throws Exception{
        ObjectMapper Obj = new ObjectMapper();
        String ConfigJSONStr = Obj.writeValueAsString(jsonObject);
        ApiFactoryProvider.getFileAccessAPI().writeFile(filepath, ConfigJSONStr.getBytes());
    }

    /**
     * Writes two files, named by appending "components.json" and "groups.json" directly to
     * filepath with no separator, so filepath must already end with a separator or the wanted
     * prefix.
     */
    private void generateConfigJSON(DataObject updatedDO, String filepath) throws Exception {
        ObjectMapper Obj = new ObjectMapper();
        String selectiveResourceJsonStr = Obj.writeValueAsString(getResources(updatedDO));
        String selectiveGroupJsonStr = Obj.writeValueAsString(getGroups(updatedDO));
        ApiFactoryProvider.getFileAccessAPI().writeFile(filepath + "components.json", selectiveResourceJsonStr.getBytes()); //No I18N
        ApiFactoryProvider.getFileAccessAPI().writeFile(filepath + "groups.json", selectiveGroupJsonStr.getBytes());
    }

    /**
     * Writes the same map that getEdrConfig returns to readers, so the file and the API response
     * share one format.
     */
    private void createConfigJSON(DataObject updatedDO, String filepath,JSONObject metaJson) throws Exception {
        ObjectMapper Obj = new ObjectMapper();
        String ConfigJSONStr = Obj.writeValueAsString(getEdrConfigMap(updatedDO,metaJson));
        ApiFactoryProvider.getFileAccessAPI().writeFile(filepath, ConfigJSONStr.getBytes());
    }
    
    /**
     * Collects the COMPONENT_ID of every EDRConfigTargetResource row in the DataObject, in row
     * order, under the key arwData; with no rows the list is empty. Any failure is logged and
     * rethrown as EDRAPIException with code EDRCOMMON001.
     */
    private Object getResources(DataObject updatedDO) throws EDRAPIException {
        Map<String, List<Long>> arwDataMap = new HashMap<String, List<Long>>();
        try {
            Iterator enableStatusIt = updatedDO.getRows("EDRConfigTargetResource");
            List<Long> compList = new ArrayList<Long>();
            while (enableStatusIt.hasNext()) {
                Row edrCfgStatusRow = (Row) enableStatusIt.next();
                compList.add(edrCfgStatusRow.getLong("COMPONENT_ID"));
            }
            arwDataMap.put("arwData", compList);
            return arwDataMap;

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting edrConfig JSON", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting edrConfig JSON");
        }
    }

    /**
     * Mirrors getResources for GROUP_ID values of EDRConfigTargetGroup rows, under the same
     * arwData key.
     */
    private Object getGroups(DataObject updatedDO) throws EDRAPIException {
        Map<String, List<Long>> arwDataMap = new HashMap<String, List<Long>>();
        try {
            Iterator enableStatusIt = updatedDO.getRows("EDRConfigTargetGroup");
            List<Long> compList = new ArrayList<Long>();
            while (enableStatusIt.hasNext()) {
                Row edrCfgStatusRow = (Row) enableStatusIt.next();
                compList.add(edrCfgStatusRow.getLong("GROUP_ID"));
            }
            arwDataMap.put("arwData", compList);
            return arwDataMap;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting getGroups JSON", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting edrConfig JSON");
        }
    }

    @SuppressWarnings("rawtypes")
	private Map getEdrConfig(DataObject updatedDO) throws EDRAPIException {
        Map arwDataMap = new HashMap<String, Object>();
        try {
            Row edrConfigRow = updatedDO.getFirstRow("EdrConfig");
            Row edrTargetRow = updatedDO.getFirstRow("EDRConfigTarget");
            arwDataMap.put("configID", edrConfigRow.get("CONFIG_TYPE_ID"));
            arwDataMap.put("modifiedTime", edrConfigRow.get("MODIFIED_TIME"));
            arwDataMap.put("isDeleted", edrConfigRow.get("IS_DELETED"));
            arwDataMap.put("targetType", edrTargetRow.get("TARGET_TYPE"));
            return arwDataMap;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting edrConfig JSON", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting edrConfig JSON");
        }
    }

    /**
     * Absolute folder used when writing files: the customer's client-data parent directory from
     * EDRMetaDataUtil, then edr, then the folder.
     */
    public String getEdrMetaFilePath(Long customerID, String folder) {
        return EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(customerID) + File.separator + "edr"
                + File.separator +folder;
    }

    /**
     * Relative form of the same folder, client-data/<customerID>/edr/<folder>, stored in the
     * config row and passed to the meta generator.
     */
    public String getConfigMetaFilePath(Long customerID,String folder) {
        return "client-data" + File.separator + customerID + File.separator + "edr"
                + File.separator + folder;
    }

    /**
     * Converts any Jackson-convertible value, such as a map of bean properties, into
     * EDRSelectiveEnableConfigBean; Jackson throws IllegalArgumentException when the value does
     * not fit.
     */
    private EDRSelectiveEnableConfigBean getSelectiveConfigBean(Object configBean) {
        ObjectMapper mapper = new ObjectMapper();
        EDRSelectiveEnableConfigBean edrSelectiveEnableConfigBean = (EDRSelectiveEnableConfigBean) mapper.convertValue(configBean, EDRSelectiveEnableConfigBean.class);
        return edrSelectiveEnableConfigBean;
    }

    public DataObject getEdrCollectionConfig(EDRSelectiveEnableConfigBean edrConfigurationBean, EDRConfigTypeBean edrConfigTypeBean, SelectiveEnableChild selectiveEnableChild) throws EDRAPIException {
       // Singleton types look up the customer's one config without an id; non-singleton types get
       // an empty DataObject so the caller creates a new config.
       if (edrConfigTypeBean.getSingleton()) {
                return getEdrCollectionConfig(edrConfigTypeBean.getCustomerID(),edrConfigTypeBean.getConfigTypeID() ,null,selectiveEnableChild);
        }
        return new WritableDataObject();
    }
    /**
     * Loads EdrConfig rows for the customer and config type that are not marked deleted, with
     * their target, resource and group rows pulled in through left joins. Configs lacking those
     * rows are still returned. A null configId returns every matching config of the type; a
     * non-null one narrows the result to that config.
     */
    public DataObject getEdrCollectionConfig(Long customerID, Long configTypeID,Long configId, SelectiveEnableChild selectiveEnableChild) throws EDRAPIException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EdrConfig"));
        try {
            Criteria labelCriteria = new Criteria(Column.getColumn("EdrConfig", "CONFIG_TYPE_ID"), configTypeID, QueryConstants.EQUAL);
            Criteria customerIDCriteria = new Criteria(Column.getColumn("EdrConfig", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            Criteria deleteCriteria = new Criteria(Column.getColumn("EdrConfig", "IS_DELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL, false);

            query.addJoin(new Join("EdrConfig", "EDRConfigTarget", new String[]{"EDR_CONFIG_ID"}, new String[]{"EDR_CONFIG_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("EdrConfig", "EDRConfigTargetResource", new String[]{"EDR_CONFIG_ID"}, new String[]{"EDR_CONFIG_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("EdrConfig", "EDRConfigTargetGroup", new String[]{"EDR_CONFIG_ID"}, new String[]{"EDR_CONFIG_ID"}, Join.LEFT_JOIN));

            query.setCriteria(labelCriteria.and(customerIDCriteria).and(deleteCriteria));

            if (configId != null) {
                Criteria configCriteria = new Criteria(Column.getColumn("EdrConfig", "EDR_CONFIG_ID"), configId, QueryConstants.EQUAL);
                query.setCriteria(query.getCriteria().and(configCriteria));
            }

            query.addSelectColumn(Column.getColumn("EdrConfig", "*"));
            query.addSelectColumn(Column.getColumn("EDRConfigTarget", "*"));
            query.addSelectColumn(Column.getColumn("EDRConfigTargetResource", "*"));
            query.addSelectColumn(Column.getColumn("EDRConfigTargetGroup", "*"));
            // The child handler adds its own tables so its rows arrive in the same DataObject and
            // can be edited and saved with one update.
            if (selectiveEnableChild != null) {
                selectiveEnableChild.addChildTablesToSelectQuery(query);
            }
            DataObject resultDO = SyMUtil.getPersistence().get(query);
            return resultDO;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Caught exception while retrieving config meta data DO for  EDR_EXCLUSION ", ex);//No I18N
            throw new EDRAPIException("EDRCOMMON001", "Exception while retrieving config meta data");
        }
    }

    /**
     * Applies an incremental change to an existing config: target IDs not yet mapped are added,
     * and IDs in the remove lists are deleted only if they are currently mapped. The config must
     * already exist for the customer and type, otherwise an exception is thrown.
     */
    public void updateEdrConfig(EDRSelectiveEnableConfigBean edrSelectiveEnableConfigBean, EDRConfigTypeBean edrConfigTypeBean) throws Exception {

        SelectiveEnableChild selectiveEnableChild = SelectiveEnableFactoryProvider.getSelectiveInstance(edrConfigTypeBean.getConfigTypeID());

        Long configId = edrSelectiveEnableConfigBean.getConfigID();
        Long customerID = edrConfigTypeBean.getCustomerID();
        DataObject edrConfigDO = getEdrCollectionConfig(customerID,edrConfigTypeBean.getConfigTypeID(),configId,selectiveEnableChild);
        if (!edrConfigDO.containsTable("EdrConfig")) {
            throw new Exception("Config Not Created");
        }
        Row edrConfigTargetRow = edrConfigDO.getFirstRow("EDRConfigTarget");
        // The target row's type is replaced and all mappings cleared when the requested type
        // differs from the stored one, or when the request is type 0 or 1. The add and remove
        // steps below then compare against the cleared lists.
        if (edrConfigTargetRow.getLong("TARGET_TYPE") != edrSelectiveEnableConfigBean.getTargetType() || edrSelectiveEnableConfigBean.getTargetType() == 0 || edrSelectiveEnableConfigBean.getTargetType() == 1) {
            logger.log(Level.SEVERE, "Config Type is Selective enable/Disable or ConfigType does not match");
            updateEdrTarget(edrConfigDO, configId,edrSelectiveEnableConfigBean.getTargetType());
            removeResourceMapping(edrConfigDO, configId);
        }

        EDRConfigHandler.getInstance().updateEdrConfig(edrConfigDO);

        configId = edrConfigDO.getFirstRow("EdrConfig").getLong("EDR_CONFIG_ID");
        // Adding runs before removing. With mapped [1,2], targets [2,3] and removals [1,4],
        // component 3 is added and then component 1 is deleted, leaving [2,3]. Component 4 is
        // ignored because it was never mapped.
        addEligibleResourcesAndGroup(edrConfigDO, edrSelectiveEnableConfigBean, configId);
        removeEligibleResourcesAndGroup(edrConfigDO, edrSelectiveEnableConfigBean, configId);
        
        if(selectiveEnableChild != null){
            EDRSelectivePolicyBean edrSelectivePolicyBean =  edrSelectiveEnableConfigBean.getPolicyBean();
            if(edrSelectivePolicyBean != null){
                edrSelectivePolicyBean.setCustomerId(customerID);
            }
            selectiveEnableChild.addOrUpdateChildTableDetails(edrConfigDO, edrSelectivePolicyBean, true);
        }
        SyMUtil.getPersistence().update(edrConfigDO);
        generateDependencyFiles(configId, edrConfigDO, edrConfigTypeBean,selectiveEnableChild);

    }

    /**
     * Trims the bean's target lists with removeAll against what is already mapped and sets them
     * back, so afterwards the bean holds only the newly added IDs. Rows are added only for those
     * IDs, which avoids duplicate mappings. Both bean lists must be non-null.
     */
    private void addEligibleResourcesAndGroup(DataObject edrConfigDO, EDRSelectiveEnableConfigBean edrSelectiveEnableConfigBean, Long configId) throws EDRAPIException, DataAccessException {
        List addedResources = (List) ((Map) getResources(edrConfigDO)).get("arwData");
        List addedGroups = (List) ((Map) getGroups(edrConfigDO)).get("arwData");
        List<Long> addEligibleResources = edrSelectiveEnableConfigBean.getTargetResources();
        addEligibleResources.removeAll(addedResources);
        edrSelectiveEnableConfigBean.setTargetResources(addEligibleResources);
        List<Long> addEligibleGroups = edrSelectiveEnableConfigBean.getTargetGroups();
        addEligibleGroups.removeAll(addedGroups);
        edrSelectiveEnableConfigBean.setTargetGroups(addEligibleGroups);
        updateTargetResource(edrConfigDO, edrSelectiveEnableConfigBean, configId);
        updateTargetGroup(edrConfigDO, edrSelectiveEnableConfigBean, configId);
    }

    /**
     * retainAll keeps only removal IDs that are currently mapped; the mapped lists are reread here
     * so rows added just before are included. Both remove lists must be non-null.
     */
    private void removeEligibleResourcesAndGroup(DataObject edrConfigDO, EDRSelectiveEnableConfigBean edrSelectiveEnableConfigBean, Long configId) throws EDRAPIException, DataAccessException {
        List addedResources = (List) ((Map) getResources(edrConfigDO)).get("arwData");  //target resource
        List addedGroups = (List) ((Map) getGroups(edrConfigDO)).get("arwData");
        List<Long> removeEligibleResources = edrSelectiveEnableConfigBean.getRemoveTargetResources();
        List<Long> removeEligibleGroups = edrSelectiveEnableConfigBean.getRemoveTargetGroups();
        removeEligibleResources.retainAll(addedResources);
        removeEligibleGroups.retainAll(addedGroups);
        removeResourceMapping(edrConfigDO, configId, removeEligibleResources, removeEligibleGroups);

    }
    
    /**
     * Soft-deletes a config: the child handler first strips its rows from the loaded DataObject,
     * then moveToTrace marks the config as trash and removes its mappings and folders.
     */
    public void deleteEdrConfig(EDRConfigTypeBean edrConfigTypeBean, Long edrConfigId) throws Exception {
        Long customerID = edrConfigTypeBean.getCustomerID();
        SelectiveEnableChild selectiveEnableChild = SelectiveEnableFactoryProvider.getSelectiveInstance(edrConfigTypeBean.getConfigTypeID());
        DataObject edrConfigDO = getEdrCollectionConfig(customerID,edrConfigTypeBean.getConfigTypeID() ,edrConfigId,selectiveEnableChild);
        if(selectiveEnableChild != null){
            edrConfigDO = selectiveEnableChild.removeChildTableDetails(edrConfigDO);
        }
        moveToTrace(edrConfigDO, edrConfigId, customerID);
    }

    /**
     * Mapping and target rows are deleted in memory before the single persistence update, so the
     * trash mark and the deletions are written together. The customer's trash JSON is regenerated
     * last, after the database reflects the change.
     */
    private void moveToTrace(DataObject updatedDO, Long edrConfigId, Long customerID) throws Exception {
        EDRConfigHandler.getInstance().updateEdrConfig(updatedDO);
        EDRConfigHandler.getInstance().markAsTrashEdrConfig(updatedDO, edrConfigId);
        removeResourceMapping(updatedDO, edrConfigId);
        removeTargetMapping(updatedDO, edrConfigId);
        List collFolders = EDRConfigHandler.getInstance().getEdrCollectionFolders(edrConfigId);
        EDRConfigHandler.getInstance().deleteCollectionMetaDataFolders(collFolders);
        SyMUtil.getPersistence().update(updatedDO);
        logger.log(Level.INFO, "****** Collection {0} Folder & Files removed ******", new Object[]{edrConfigId});
        generateTrashJSON( customerID);
    }

    public void generateTrashJSON(Long customerID) throws Exception {
        EDRConfigHandler.getInstance().generateConfigTrashJSON(customerID);
    }

}
