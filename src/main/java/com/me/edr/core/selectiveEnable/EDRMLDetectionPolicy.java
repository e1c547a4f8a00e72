/*
 * Writes and reads a customer's ML detection and prevention settings in the EDRMLDetectionPolicy
 * table. It is the selective-enable child that SelectiveEnableFactoryProvider returns for type
 * 2000. The caller's DataObject carries the row between addOrUpdateChildTableDetails and
 * generateChildTableJson. addChildTablesToSelectQuery joins the table into an EdrConfig query so
 * the row is fetched with the config.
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

public class EDRMLDetectionPolicy implements SelectiveEnableChild{

    private static Logger logger = Logger.getLogger("EDRExclusionLogger");

    private static EDRMLDetectionPolicy handler;

    /**
     * Method to get an instance of this class.
     *
     * @return Class object. Creates a new one if no previous instance is
     * available.
     *
     */
    public static EDRMLDetectionPolicy getInstance() {
        if (handler == null) {
            handler = new EDRMLDetectionPolicy();
        }
        return handler;
    }
    
    /**
     * An invalid bean leaves the DataObject unchanged. Otherwise the row is taken from the
     * DataObject, or else merged in from the database by customer id, and only when both lack it
     * is a new row added. Unlike the ARW policy, a new row gets no extra default column.
     */
    public DataObject addOrUpdateChildTableDetails(DataObject dataObject, EDRSelectivePolicyBean policyBean, Boolean isChanged) throws DataAccessException {
        Row mlPolicyRow = dataObject.getRow("EDRMLDetectionPolicy");
        if(validPolicyBean(policyBean)){
          if(mlPolicyRow == null){ // a config not yet stored: the customer's policy row may be (the add-on's enable writes it)
              dataObject.merge(SyMUtil.getPersistence().get("EDRMLDetectionPolicy", new Criteria(Column.getColumn("EDRMLDetectionPolicy", "CUSTOMER_ID"), policyBean.getCustomerId(), QueryConstants.EQUAL)));
              mlPolicyRow = dataObject.getRow("EDRMLDetectionPolicy");
          }
          if(mlPolicyRow == null){
              mlPolicyRow = new Row("EDRMLDetectionPolicy");
              mlPolicyRow.set("CUSTOMER_ID", policyBean.getCustomerId());
              populateMLPolicy(mlPolicyRow, policyBean);
              dataObject.addRow(mlPolicyRow);
          }else{
              populateMLPolicy(mlPolicyRow, policyBean);
              dataObject.updateRow(mlPolicyRow);
          }
        }
        return dataObject;
    }
    
    /**
     * Overwrites both ML columns each time, so an update replaces the stored values rather than
     * merging them.
     */
    private void populateMLPolicy(Row mlPolicyRow, EDRSelectivePolicyBean policyBean){
        mlPolicyRow.set("ML_DETECTION",policyBean.getMl_detection());
        mlPolicyRow.set("ML_PREVENTION",policyBean.getMl_prevention());
    }
    
    public JSONObject generateChildTableJson(DataObject dataObject) throws DataAccessException {
        JSONObject jsonObject = new JSONObject();
        Row mlRow = dataObject.getRow("EDRMLDetectionPolicy");
        if(mlRow == null) return null;
        // Values are read as ints, and null is returned above, not an empty object, when no row
        // exists.
        jsonObject.put("ml_prevention", mlRow.getInt("ML_PREVENTION"));
        jsonObject.put("ml_detection", mlRow.getInt("ML_DETECTION"));
        return jsonObject;
    }
    
    public DataObject removeChildTableDetails(DataObject dataObject) {
        return dataObject;
    }
    
    public SelectQuery addChildTablesToSelectQuery(SelectQuery selectQuery) {
        // The join on CUSTOMER_ID pulls every ML policy column in beside the config row.
        selectQuery.addJoin(new Join("EdrConfig","EDRMLDetectionPolicy",new String[]{"CUSTOMER_ID"},new String[]{"CUSTOMER_ID"},1));
        selectQuery.addSelectColumn(Column.getColumn("EDRMLDetectionPolicy", "*"));
        return selectQuery;
    }
    
    /**
     * Both ML values must be non-null, otherwise the whole bean is skipped.
     */
    private boolean validPolicyBean(EDRSelectivePolicyBean policyBean){
        if(policyBean != null && policyBean.getMl_detection() != null && policyBean.getMl_prevention() != null){
            return true;
        }
        return false;
    }
}
