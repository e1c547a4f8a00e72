/*
 * Writes and reads a customer's ARW detection and prevention settings in the EDRDetectionPolicy
 * table. It is one selective-enable child, and SelectiveEnableFactoryProvider returns this
 * singleton for type 1000. addOrUpdateChildTableDetails fills or adds the customer's row in a
 * caller's DataObject. generateChildTableJson reads that row back as JSON, and
 * addChildTablesToSelectQuery joins the table into an EdrConfig query so the row is fetched with
 * it.
 */
package com.me.edr.core.selectiveEnable;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.config.EDRSelectivePolicyBean;

import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRARWDetectionPolicy implements SelectiveEnableChild{

    private static Logger logger = Logger.getLogger("EDRExclusionLogger");

    private static EDRARWDetectionPolicy handler;

    /**
     * Method to get an instance of this class.
     *
     * @return Class object. Creates a new one if no previous instance is
     * available.
     *
     */
    public static EDRARWDetectionPolicy getInstance() {
        if (handler == null) {
            handler = new EDRARWDetectionPolicy();
        }
        return handler;
    }
    
    /**
     * An invalid bean leaves the DataObject untouched. Otherwise the row is sought first in the
     * DataObject, then in the database by the bean's customer id, and a new row is added only when
     * neither has one. All changes go into the passed DataObject, which is also returned.
     */
    public DataObject addOrUpdateChildTableDetails(DataObject dataObject, EDRSelectivePolicyBean policyBean, Boolean isChanged) throws DataAccessException {
        Row arwPolicyRow = dataObject.getRow("EDRDetectionPolicy");
        if(validPolicyBean(policyBean)){
          if(arwPolicyRow == null){ // a config not yet stored: the customer's policy row may be (the add-on's enable writes it)
              dataObject.merge(SyMUtil.getPersistence().get("EDRDetectionPolicy", new Criteria(Column.getColumn("EDRDetectionPolicy", "CUSTOMER_ID"), policyBean.getCustomerId(), QueryConstants.EQUAL)));
              arwPolicyRow = dataObject.getRow("EDRDetectionPolicy");
          }
          if(arwPolicyRow == null){
              // A new row starts with ARW_UI_POPUP at 0; an existing row keeps its stored value.
              arwPolicyRow = new Row("EDRDetectionPolicy");
              arwPolicyRow.set("CUSTOMER_ID", policyBean.getCustomerId());
              arwPolicyRow.set("ARW_UI_POPUP",0);
              populateArwPolicy(arwPolicyRow, policyBean);
              dataObject.addRow(arwPolicyRow);
          }else{
              populateArwPolicy(arwPolicyRow, policyBean);
              dataObject.updateRow(arwPolicyRow);
          }
        }
        return dataObject;
    }
    
    /**
     * Both ARW values must be non-null. A bean with only one of them set is ignored as a whole
     * rather than partly applied.
     */
    private boolean validPolicyBean(EDRSelectivePolicyBean policyBean){
        if(policyBean != null && policyBean.getArw_detection() != null && policyBean.getArw_prevention() != null){
            return true;
        }
        return false;
    }
    
    private void populateArwPolicy(Row mlPolicyRow, EDRSelectivePolicyBean policyBean){
        mlPolicyRow.set("ARW_DETECTION",policyBean.getArw_detection());
        mlPolicyRow.set("ARW_PREVENTION",policyBean .getArw_prevention());
    }
    
    /**
     * Returns null, not an empty object, when the DataObject holds no policy row; both values are
     * read as longs.
     */
    public JSONObject generateChildTableJson(DataObject dataObject) throws DataAccessException {
        JSONObject jsonObject = new JSONObject();
        Row mlRow = dataObject.getRow("EDRDetectionPolicy");
        if(mlRow == null) return null;
        jsonObject.put("arw_prevention", mlRow.getLong("ARW_PREVENTION"));
        jsonObject.put("arw_detection", mlRow.getLong("ARW_DETECTION"));
        return jsonObject;
    }
    
    public DataObject removeChildTableDetails(DataObject dataObject) {
        return dataObject;
    }
    
    public SelectQuery addChildTablesToSelectQuery(SelectQuery selectQuery) {
        // The join on CUSTOMER_ID lets each config row bring its customer's ARW policy columns.
        selectQuery.addJoin(new Join("EdrConfig","EDRDetectionPolicy",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},1));
        selectQuery.addSelectColumn(Column.getColumn("EDRDetectionPolicy", "*"));
        return selectQuery;
    }
}
