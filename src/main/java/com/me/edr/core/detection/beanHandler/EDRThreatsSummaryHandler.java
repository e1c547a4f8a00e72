/*
 * Builds an EDR threat summary for one customer, as seen by one login, from two grouped count
 * queries over suspicious events. getThreatsSummary runs each query through its own helper, which
 * opens a connection, tallies the counts per status code into a JSONObject and closes the
 * connection. The bean is then filled from those JSON keys. Both queries start at
 * ManagedEDRComponent, join Resource, pass through EDRRBCAUtil's login filter, join to events via
 * EDRSummaryHandler and group by one status column. A single handler instance is created lazily
 * and shared through getInstance.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.edr.api.v1.model.detection.EDRThreatsSummaryBean;
import com.me.edr.core.rbda.EDRRBCAUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRThreatsSummaryHandler {

	private static Logger logger = Logger.getLogger("EDRCommonLogger");
	
	private static EDRThreatsSummaryHandler handler = null;
	
	public static EDRThreatsSummaryHandler getInstance() {
		if (handler == null) {
			handler = new EDRThreatsSummaryHandler();
		}
		return handler;
	}
	
	/**
	 * Runs the attack-status query and then the ticket-status query, each on its own connection,
	 * and copies the five counts into a new bean. Each helper writes its keys only after its row
	 * loop finishes; if it catches an exception it returns the JSONObject without those keys.
	 */
	public EDRThreatsSummaryBean getThreatsSummary(long customerId, Long loginId) throws SQLException {

		JSONObject activeUnActiveThreatsJSON=getEdrActiveAndUnActiveThreatsCount(customerId, loginId);
		JSONObject resolveUnResolveThreatsJSON=getEdrThreatsDetails(customerId, loginId);
		EDRThreatsSummaryBean threatSummaryBean = new EDRThreatsSummaryBean();
		
		threatSummaryBean.setActive_threats((Integer) activeUnActiveThreatsJSON.get("active_threads"));
		threatSummaryBean.setCompleted_threats((Integer) activeUnActiveThreatsJSON.get("completed_threads"));
		threatSummaryBean.setTotal_threats((Integer) resolveUnResolveThreatsJSON.get("total_threads"));
		threatSummaryBean.setResolved_threats((Integer) resolveUnResolveThreatsJSON.get("resolved_threads"));
		threatSummaryBean.setUn_resolved_threats((Integer) resolveUnResolveThreatsJSON.get("un_resolved_threads"));
		return threatSummaryBean;
	}


	/**
	 * Query yielding one row per distinct EDRSuspiciousEvent.ATTACK_STATUS with the number of
	 * events holding it, limited to the login's visible resources and the customer's components.
	 */
	private SelectQuery getEdrActiveAndUnActiveThreatsCountSQ(long customerId, Long loginID) {
		SelectQuery query = new SelectQueryImpl(
				Table.getTable("ManagedEDRComponent"));

		// select attack status and count
		Column attackStatus = new Column("EDRSuspiciousEvent", "ATTACK_STATUS");
		Column attackStatusCount = attackStatus.count();
		query.addSelectColumn(attackStatus);
		query.addSelectColumn(attackStatusCount);

		query.addJoin(new Join("ManagedEDRComponent", "Resource",
				new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));

		// restrict to the resources visible to the login
		query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginID);

		query.addJoin(EDRSummaryHandler.getInstance()
				.getComponentToEventJoin());

		// criteria
		query.setCriteria(EDRSummaryHandler.getInstance()
				.getCustomerCriteria(customerId));

		// group by
		List grpByList = new ArrayList();
		grpByList.add(attackStatus);
		GroupByClause grpBY = new GroupByClause(grpByList);
		query.setGroupByClause(grpBY);

		return query;
	}

	
	/**
	 * Reads the grouped attack-status rows: status 1 sets the active count and status 2 the
	 * completed count. Other codes and null statuses are ignored, and a status with no row stays
	 * 0. For rows (1, 5) and (2, 3) the result is active_threads 5 and completed_threads 3.
	 */
	private JSONObject getEdrActiveAndUnActiveThreatsCount(long customerId, Long loginId) throws SQLException {

		int DEFAULT_COUNT = 0;
		JSONObject threatsJSON=new JSONObject();
		
		SelectQuery selectQuery = getEdrActiveAndUnActiveThreatsCountSQ(
				customerId, loginId);

		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;

		int activeThreads = 0;
		int completedThreads = 0;

		try {
			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(selectQuery, conn);

			while (ds.next()) {
				Integer status = (Integer) ds.getValue(1);
				Integer count = (Integer) ds.getValue(2);
				
				
				// A null status is skipped because switching on a null Integer would throw when it
				// unboxes.
				if(status!=null){
				switch (status) {
				
				case 1:
					activeThreads = count;
					break;
				case 2:
					completedThreads = count;
					break;
				}
				}
			}

			threatsJSON.put("active_threads", activeThreads);
			threatsJSON.put("completed_threads", completedThreads);
			// The finally block still closes the data set and the connection before this value
			// reaches the caller.
			return threatsJSON;

		} catch (Exception e) {
			logger.log(Level.SEVERE,
					" Exception while getting edr active and unActive ThreatsCount", e);
		} finally {
			try {
				if (ds != null)
					ds.close();
				if (conn != null)
					conn.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE,
						"Exception while closing connection in EDRSummaryHandler ....",
						ex);
			}
		}

		// Reached only when the try block threw; the exception is logged, not rethrown.
		return threatsJSON;
	}
	
	
	/**
	 * Reads grouped ticket-status rows into open (1), in-progress (2) and closed (3) counts,
	 * ignoring other codes and null ones. Unresolved is open plus in-progress, resolved is closed,
	 * and total is all three. For rows (1, 4), (2, 2) and (3, 6) it yields total 12, un_resolved 6
	 * and resolved 6.
	 */
	private JSONObject getEdrThreatsDetails(long customerId, Long loginId) {

		int DEFAULT_COUNT = 0;
		JSONObject threatsJSON=new JSONObject();
		
		SelectQuery selectQuery = getEdrThreatsCountSQ(
				customerId, loginId);

		RelationalAPI relAPI = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet ds = null;

		int openThreats = 0;
		int inProgressThreats = 0;
		int closedThreats = 0;

		try {
			conn = relAPI.getConnection();
			ds = relAPI.executeQuery(selectQuery, conn);

			while (ds.next()) {
				Integer status = (Integer) ds.getValue(1);
				Integer count = (Integer) ds.getValue(2);

				if(status!=null){
				switch (status) {
					
				case 1:
					openThreats = count;
					break;
				case 2:
					inProgressThreats = count;
					break;
				case 3:
					closedThreats = count;
					break;
				}
				}
			}

			threatsJSON.put("total_threads", (openThreats+inProgressThreats+closedThreats));
			threatsJSON.put("un_resolved_threads",(openThreats+inProgressThreats));
			threatsJSON.put("resolved_threads", closedThreats);
			return threatsJSON;

		} catch (Exception e) {
			logger.log(Level.SEVERE,
					" Exception while getting edrThreadsCount", e);
		} finally {
			try {
				if (ds != null)
					ds.close();
				if (conn != null)
					conn.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE,
						"Exception while closing connection in EDRSummaryHandler ....",
						ex);
			}
		}

		return threatsJSON;
	}


	/**
	 * Same shape as the attack-status query, but counted and grouped on
	 * EDRSuspiciousEvent.TICKET_STATUS, giving one row per ticket status.
	 */
	private SelectQuery getEdrThreatsCountSQ(long customerId, Long loginId) {
		SelectQuery query = new SelectQueryImpl(
				Table.getTable("ManagedEDRComponent"));

		// select ticket status and count
		Column eventStatus = new Column("EDRSuspiciousEvent",
				"TICKET_STATUS");
		Column eventStatusCount = eventStatus.count();
		query.addSelectColumn(eventStatus);
		query.addSelectColumn(eventStatusCount);

		query.addJoin(new Join("ManagedEDRComponent", "Resource",
				new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));

		// restrict to the resources visible to the login
		query = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(query, loginId);

		query.addJoin(EDRSummaryHandler.getInstance()
				.getComponentToEventJoin());

		// criteria
		query.setCriteria(EDRSummaryHandler.getInstance()
				.getCustomerCriteria(customerId));

		// group by
		List grpByList = new ArrayList();
		grpByList.add(eventStatus);
		GroupByClause grpBY = new GroupByClause(grpByList);
		query.setGroupByClause(grpBY);

		return query;
	}
	
}
