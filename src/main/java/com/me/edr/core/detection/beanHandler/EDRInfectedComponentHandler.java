/*
 * Answers two questions about components with suspicious events. getInfectedComponentCount counts
 * distinct components with events matching getInfectedComponentCriteria within the customer and
 * login scope. findComponentInfectedOrNot checks one component for events whose ticket status is
 * open or in progress. The count query is assembled by getInfectedComponentSelectQuery from
 * getSuspiciousEventJoin, EDRRBCAUtil and EDRSummaryHandler's customer criteria.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.rbda.EDRRBCAUtil;
import com.me.edr.core.util.EDRDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRInfectedComponentHandler {

	private static Logger logger = Logger.getLogger("EDRDetectionLogger");
	
	private static EDRInfectedComponentHandler handler;
	
	public static EDRInfectedComponentHandler getInstance() {
		if (handler == null) {
			handler = new EDRInfectedComponentHandler();
		}
		return handler;
	}
	
	/**
	 * Returns a map with the single key un_healthy_components holding the distinct component
	 * count. When the query throws, the exception is logged and the key maps to null instead. A
	 * successful return still runs the finally block, so the data set and connection are closed on
	 * both paths.
	 */
	public Map getInfectedComponentCount(Long customerID, Long loginId) {
		Map map = new HashMap();
		SelectQuery query = getInfectedComponentSelectQuery(customerID, loginId);
		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null; 
		Integer threats = 0;
		try {
			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(query, conn);
			// The count query yields one row, so the value kept is that row's; with no rows the
			// count stays 0.
			while(ds.next()){
				threats = (Integer) ds.getValue(1);
			}
			map.put("un_healthy_components", threats);
			
			return map;
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while getting data",e );
		}finally {
			try {
				if (ds != null) {
					ds.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception while closing DataSet",e);
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.log(Level.SEVERE, "Exception while closing connection",e);
			}
			
		}
		threats = null;
		map.put("un_healthy_components", threats);
		
		return map;
	}
	
	/**
	 * Returns true when at least one event for the component has ticket status 1 or 2. This is
	 * wider than getInfectedComponentCriteria, which counts only status 1.
	 */
	public Boolean findComponentInfectedOrNot(long componentID) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table("ManagedEDRComponent"));
		query.addSelectColumn(new Column("ManagedEDRComponent","*"));
		query.addSelectColumn(new Column("EDRSuspiciousEvent","*"));
		query.addJoin(new Join("ManagedEDRComponent" , "EDRSuspiciousEvent" , new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 1));
		// ticket status 1 = open, 2 = in progress
		Criteria openTicketsCriteria = new Criteria(new Column("EDRSuspiciousEvent", "TICKET_STATUS"), 1, 0);
		Criteria inProgressTicketsCriteria = new Criteria(new Column("EDRSuspiciousEvent", "TICKET_STATUS"), 2, 0);
		Criteria componentCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentID, 0);
		query.setCriteria(componentCriteria.and(openTicketsCriteria.or(inProgressTicketsCriteria)));
		DataObject DO = SyMUtil.getPersistence().get(query);
		if(!DO.isEmpty()) {
	        return true;
	    } 
	    return false;
	    
	}

    private SelectQuery getInfectedComponentSelectQuery(Long customerID, Long loginId) {
        SelectQuery query = new SelectQueryImpl(new Table("EDRSuspiciousEvent"));
        // Counts distinct COMPONENT_IDs, so a component with several matching events is counted
        // once.
        query.addSelectColumn(Column.getColumn("EDRSuspiciousEvent", "COMPONENT_ID").distinct().count());
        query.addJoin(getSuspiciousEventJoin());
        
        // Unlike the details query, the customer and infection criteria are added with
        // addAndCriteriaToSQ after the EDRRBCAUtil call rather than set outright.
        query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginId);
        
        Criteria criteria = getInfectedComponentCriteria().and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerID));
        query = EDRDBUtil.getInstance().addAndCriteriaToSQ(query, criteria);
        return query;
    }

    public Criteria getInfectedComponentCriteria() {
    	return new Criteria(new Column("EDRSuspiciousEvent", "TICKET_STATUS"), 1, 
	            0);
    }

    public Join getSuspiciousEventJoin() {
        return new Join("EDRSuspiciousEvent", "ManagedEDRComponent", new String[] { "COMPONENT_ID" }, new String[] {
                "COMPONENT_ID" }, 2);
    }
}
