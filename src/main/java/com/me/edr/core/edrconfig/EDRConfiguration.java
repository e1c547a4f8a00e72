/*
 * Contract for one kind of EDR configuration built from an EDRExclusionConfigBean. Only
 * addEdrConfig and generateDependencyFiles must be implemented; the other hooks default to
 * returning null or doing nothing.
 */
package com.me.edr.core.edrconfig;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.edr.api.v1.model.config.EDRExclusionConfigBean;

public interface EDRConfiguration {
	
	/**
	 * Default gives no mapping, so callers must handle a null id.
	 */
	default Long getEdrCfgID(Long cfgDataId) throws Exception {
		return null;
	}
	
	default  Object mapToEdrConfig(Object configDataId, Long customerID, DataObject finalDO) throws DataAccessException {
		return null;
	}
	
	default void addOrUpdateChildTablesDetails(EDRExclusionConfigBean configBean, DataObject dataObject,boolean isNewGroup) throws Exception {
	}
	
	void addEdrConfig(EDRExclusionConfigBean configBean, Boolean isNew) throws Exception;

	void generateDependencyFiles(Long customerID, DataObject dataObject, EDRExclusionConfigBean configBean) throws Exception;

	default void updateEdrConfig(EDRExclusionConfigBean configBean, Long configDataId) throws Exception {

	}

	default void deleteEdrConfig(EDRExclusionConfigBean configBean, Long configDataId,Long dcUserID) throws Exception {

	}

}
