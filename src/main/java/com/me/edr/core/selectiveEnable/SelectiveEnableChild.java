/*
 * Contract for one selective-enable policy table keyed by customer: write a bean's values into a
 * DataObject, read them back as JSON, remove them, and add the table to a config query.
 */
package com.me.edr.core.selectiveEnable;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.edr.api.v1.model.config.EDRSelectivePolicyBean;

import org.json.JSONObject;

public interface SelectiveEnableChild {

    /**
     * Implementations return the DataObject they were given, with any added or updated row placed
     * in it.
     */
    DataObject addOrUpdateChildTableDetails(DataObject dobj, EDRSelectivePolicyBean policyBean, Boolean isChanged) throws DataAccessException;

    public JSONObject generateChildTableJson(DataObject dobj) throws DataAccessException;

    DataObject removeChildTableDetails(DataObject dobj);

    public SelectQuery addChildTablesToSelectQuery(SelectQuery query);
}
