/*
 * Finds the five components with the most suspicious events for a customer.
 * getTopFiveAffectedComponentsSQ builds a grouped count query over EDRSuspiciousEvent.
 * getTopFiveAffectedComponentsList runs that query on a fresh connection and turns each result row
 * into an EDRRiskyComponentsBean.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.edr.api.v1.model.component.EDRRiskyComponentsBean;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRCriticalComponentsHandler {

	private static Logger logger = Logger.getLogger("EDRCommonLogger");
	
	private static EDRCriticalComponentsHandler handler;
	
	public static EDRCriticalComponentsHandler getInstance() {
		if (handler == null) {
			handler = new EDRCriticalComponentsHandler();
		}
		return handler;
	}
	
	/**
	 * Returns at most five beans in the query's order. On any error it logs and returns whatever
	 * was collected, possibly an empty list. The data set and connection are closed in finally
	 * whether or not the read succeeded.
	 */
	public List getTopFiveAffectedComponentsList(Long customerID) {
		
		SelectQuery selectQuery = getTopFiveAffectedComponentsSQ(customerID);
		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null; 
		List componentsList = new ArrayList();
		try {
			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(selectQuery, conn);
			while(ds.next()){
				// Column positions follow the select order in the query builder: 1 is COMPONENT_ID
				// and 2 is its event count.
				Long componentID = (Long) ds.getValue(1);
				Integer count = (Integer) ds.getValue(2); 
				EDRRiskyComponentsBean bean = new EDRRiskyComponentsBean();
				bean.setComponentID(componentID);
				bean.setDetectionsCount(count);
				componentsList.add(bean);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while getting getAffectedComponentList",e );
		}finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception while closing connection in EDRSummaryHandler ....",
						ex);
			}
		}
		return componentsList;
	}
	
	public SelectQuery getTopFiveAffectedComponentsSQ(Long customerID) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("EDRSuspiciousEvent"));
		Column componentIDColumn = new Column ("EDRSuspiciousEvent", "COMPONENT_ID" );
		Column componentIDsCount = (componentIDColumn).count();
		
		query.addSelectColumn(componentIDColumn);
		query.addSelectColumn(componentIDsCount);
		
		query.setCriteria(EDRSummaryHandler.getInstance().getEventCustomerCriteria(customerID));

		// The count column is sorted with the ascending flag false, so components with the most
		// events come first and the range below keeps the top of the list.
		SortColumn sortColumn =  new SortColumn(componentIDsCount, false);
		query.addSortColumn(sortColumn);
		
		List grpByList = new ArrayList();
		grpByList.add(componentIDColumn);
		GroupByClause grpBY = new GroupByClause(grpByList);
		query.setGroupByClause(grpBY);
		
		// Limits the result to five rows, starting at the first.
		Range range = new Range(0, 5);
		query.setRange(range);

		return query;
	}
}
