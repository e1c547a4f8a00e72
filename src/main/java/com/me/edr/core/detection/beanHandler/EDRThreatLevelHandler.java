/*
 * Counts a customer's suspicious events by priority rating, limited to the components the given
 * login may see, and reports the count for each level as JSON or as an EDRThreatLevelBean.
 * getThreatLevelSummary builds and runs one grouped query. getThreatLevel copies the four counts
 * from that JSON into the bean. A level with no events reports 0.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.edr.api.v1.model.detection.EDRThreatLevelBean;
import com.me.edr.core.rbda.EDRRBCAUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRThreatLevelHandler {

	private Logger logger = Logger.getLogger("EDRCommonLogger");
	/**
	 * Created eagerly, so getInstance normally returns this object without creating another.
	 */
	private static EDRThreatLevelHandler handler = new EDRThreatLevelHandler();

	public static EDRThreatLevelHandler getInstance() {
		if (handler == null) {
			handler = new EDRThreatLevelHandler();
		}
		return handler;
	}

	/**
	 * Relies on the summary holding all four keys. When the summary query fails, the JSON is empty
	 * and org.json getInt throws JSONException.
	 */
	public EDRThreatLevelBean getThreatLevel(long customerId,Long loginId) {
		EDRThreatLevelBean threatLevelBean = new EDRThreatLevelBean();	
		JSONObject threatLevelJSON = getThreatLevelSummary(customerId,loginId);
		threatLevelBean.setCritical_risk_count(threatLevelJSON.getInt("critical_level"));
		threatLevelBean.setHigh_risk_count(threatLevelJSON.getInt("high_level"));
		threatLevelBean.setMedium_risk_count(threatLevelJSON.getInt("medium_level"));
		threatLevelBean.setLow_risk_count(threatLevelJSON.getInt("low_level"));
		return threatLevelBean;
	}

	/**
	 * Starts from ManagedEDRComponent joined to Resource and narrows it by the role-based check
	 * for loginId. It then joins EDRSuspiciousEvent on COMPONENT_ID, restricts to the customer and
	 * groups by PRIORITY_RATING, giving one (rating, count) row per rating. On any failure the
	 * error is logged and an empty JSON object is returned.
	 */
	public JSONObject getThreatLevelSummary(long customerId,Long loginId) {
		int DEFAULT_COUNT = 0;
		JSONObject threatlevelJSON = new JSONObject();
		Table baseTable = Table.getTable("ManagedEDRComponent");
		SelectQuery query = new SelectQueryImpl(baseTable);		
		Column threatLevel = new Column("EDRSuspiciousEvent","PRIORITY_RATING");
		Column threatLevelCount = threatLevel.count();		
		ArrayList columnList = new ArrayList();
		columnList.add(threatLevel);
		columnList.add(threatLevelCount);
		query.addSelectColumns(columnList);
		query.addJoin(new Join("ManagedEDRComponent","Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"},1));
		// Reassigned because the query returned by the role-based call is the one carried forward.
		query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginId);
		query.addJoin(getComponentToEventJoin());
		Criteria customerCriteria = getCustomerCriteria(customerId);
		query.setCriteria(customerCriteria);    
		List grpByList = new ArrayList();
		grpByList.add(threatLevel);
		GroupByClause grpBy = new GroupByClause(grpByList);
		query.setGroupByClause(grpBy);
		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;
		try {
			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(query, conn);
			int criticalThreats = DEFAULT_COUNT;
			int highThreats = DEFAULT_COUNT;
			int mediumThreats = DEFAULT_COUNT;
			int lowThreats = DEFAULT_COUNT;
				// Result rows (0, 5) and (3, 2) give low 5, critical 2, medium 0 and high 0. Rows
				// with a null rating or a rating outside 0 to 3 are skipped.
				while (ds.next()) {
					 // Column 1 is the rating and column 2 its count, in the order the select
					 // columns were added.
					 Integer level = (Integer)ds.getValue(1); 
					 Integer count = (Integer)ds.getValue(2);
					 
					 if (level != null) {
						 // priority rating: 0 low, 1 medium, 2 high, 3 critical
						 switch (level) {
						 	case 0:
								lowThreats = count;
								break;
						   case 1:								
								mediumThreats = count;
								break;
						   case 2:
								highThreats = count;
								break;
						   case 3:
								criticalThreats = count;
								break;
						}
					 }
                } 
				threatlevelJSON.put("low_level", lowThreats);
				threatlevelJSON.put("medium_level", mediumThreats);
				threatlevelJSON.put("high_level", highThreats);
				threatlevelJSON.put("critical_level", criticalThreats);
				return threatlevelJSON;
			} catch (Exception exp) {
				logger.log(Level.SEVERE,"Exception occurred at EDRThreatLevelHandler",exp);
			} finally {
				 try {
						if(ds!=null) {
							ds.close();
						}
						if(conn!=null) {
							conn.close();
						}
					   } catch (Exception ex) {
						   logger.log(Level.SEVERE,"Exception occurred in EDRThreatException Handler",ex);
					   }
			}

		return threatlevelJSON;
	}

	private Criteria getCustomerCriteria(long customerId) {
		Criteria customerIdCriteria = new Criteria(new Column("ManagedEDRComponent", "CUSTOMER_ID"), customerId,0);
		return customerIdCriteria;
	}

	private Join getComponentToEventJoin() {
		Join componentToEventJoin = new Join("ManagedEDRComponent","EDRSuspiciousEvent", new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"},1);
		return componentToEventJoin;
	}
}
