/*
 * Counts a customer's exclusions in two breakdowns: by exclusion type and by detection source.
 * Both paths build the same grouped query through getExclusionCountSQ, differing only in the
 * grouped column, and add a criteria on EdrExclusionGroup.CUSTOMER_ID. Each returned group is
 * mapped onto a setter of the matching bean, and the public methods simply delegate to the private
 * builders.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.edr.api.v1.model.detection.EDRDetectionSourceExclusionBean;
import com.me.edr.api.v1.model.detection.EDRExclusionStatusBean;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRExclusionHandler {

	private static Logger logger = Logger.getLogger("EDRCommonLogger");

	private static EDRExclusionHandler handler;

	public static EDRExclusionHandler getInstance() {
		if (handler == null) {
			handler = new EDRExclusionHandler();
		}
		return handler;
	}

	public EDRExclusionStatusBean getExclusionCountDetails(long customerId) {
		EDRExclusionStatusBean bean = getEdrExclusionDetails(customerId);
		return bean;
	}

	/**
	 * On failure the exception is logged and the bean is returned as filled so far, which may lack
	 * the total.
	 */
	private EDRExclusionStatusBean getEdrExclusionDetails(long customerID) {
		EDRExclusionStatusBean edrExclusionStatusBean = new EDRExclusionStatusBean();
		SelectQuery selectQuery = getExclusionCountSQ("EXCLUSION_TYPE");
		Criteria customerIdCriteria = new Criteria(new Column("EdrExclusionGroup", "CUSTOMER_ID"), customerID, 0);
		selectQuery.setCriteria(customerIdCriteria);
		try {
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
			while (ds.next()) {
				Integer status = (Integer) ds.getValue("EXCLUSION_TYPE");
				Integer count = (Integer) ds.getValue("exclusionCount");
				// Rows with a null type or a type outside 1 to 4 are skipped, so they add nothing
				// to any count.
				if (status != null) {
					// exclusion types: 1 signer, 2 SHA, 3 exe path, 4 glob
					switch (status) {
						case 1:
							edrExclusionStatusBean.setExclusionSignerCount(count);
							break;
						case 2:
							edrExclusionStatusBean.setExclusionSHACount(count);
							break;
						case 3:
							edrExclusionStatusBean.setExclusionEXEPathCount(count);
							break;
						case 4:
							edrExclusionStatusBean.setExclusionGlobCount(count);
							break;
					}
				}	
			}
			// The total is the sum of the four per-type counts only; for example, signer 3, SHA 5,
			// exe path 2 and glob 1 give 11.
			edrExclusionStatusBean.setExclusionTotalCount(edrExclusionStatusBean.getExclusionSHACount() + edrExclusionStatusBean.getExclusionSignerCount() + edrExclusionStatusBean.getExclusionEXEPathCount() + edrExclusionStatusBean.getExclusionGlobCount());
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while getting edrDetectionsCount", e);
		}
		return edrExclusionStatusBean;
	}

	/**
	 * Groups Exclusion rows on the given column and counts each group under the alias
	 * exclusionCount, which both readers fetch by that name. The joins through
	 * EdrExclusionGroupToExclusion reach EdrExclusionGroup, so callers can filter on its
	 * CUSTOMER_ID. The returned query has no criteria yet.
	 */
	private SelectQuery getExclusionCountSQ(String exclusionGrpBy) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Exclusion"));
		Column exclusionGrpByCol = new Column("Exclusion", exclusionGrpBy);
		Column exclusionCount = exclusionGrpByCol.count();
		
		query.addSelectColumn(exclusionGrpByCol);
		// The alias must match the name passed to ds.getValue in both readers.
		exclusionCount.setColumnAlias("exclusionCount");
		query.addSelectColumn(exclusionCount);
		
		query.addJoin(new Join("Exclusion", "EdrExclusionGroupToExclusion", new String[] { "EXCLUSION_ID" }, new String[] { "EXCLUSION_ID" }, 1));
		query.addJoin(new Join("EdrExclusionGroupToExclusion", "EdrExclusionGroup", new String[] { "EXCLUSION_GROUP_ID" }, new String[] { "EXCLUSION_GROUP_ID" }, 1));

		List grpByList = new ArrayList();
		grpByList.add(exclusionGrpByCol);
		GroupByClause grpBY = new GroupByClause(grpByList);
		query.setGroupByClause(grpBY);

		return query;
	}

	public EDRDetectionSourceExclusionBean getExclusionCountDetailsDetectionSourceWise( long customerId) {
		EDRDetectionSourceExclusionBean bean = getEdrExclusionDetailsDetectionSourceWise(customerId);
		return bean;
	}

	/**
	 * Unlike the type breakdown, no total is computed here, and null sources or sources outside 0
	 * to 3 are ignored.
	 */
	private EDRDetectionSourceExclusionBean getEdrExclusionDetailsDetectionSourceWise(long customerID) {
		EDRDetectionSourceExclusionBean edrExclusionBean = new EDRDetectionSourceExclusionBean();
		// Reuses the type query builder, grouping on DETECTION_SOURCE instead of EXCLUSION_TYPE.
		SelectQuery selectQuery = getExclusionCountSQ("DETECTION_SOURCE");
		Criteria customerIdCriteria = new Criteria(new Column("EdrExclusionGroup", "CUSTOMER_ID"), customerID, 0);
		selectQuery.setCriteria(customerIdCriteria);
		
		try {
			DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(selectQuery);
			while (ds.next()) {
				Integer status = (Integer) ds.getValue("DETECTION_SOURCE");
				Integer count = (Integer) ds.getValue("exclusionCount");

				if (status != null) {
					// detection sources: 0 all, 1 ransomware, 2 behavioral, 3 mc
					switch (status) {
						case 0:
							edrExclusionBean.setExcludeForAllCount(count);
							break;
						case 1:
							edrExclusionBean.setExcludeForRansomwareCount(count);
							break;
						case 2:
							edrExclusionBean.setExcludeForBehaviorCount(count);
							break;
						case 3:
							edrExclusionBean.setExcludeForMcCount(count);
							break;
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while getting edrExclusionCountDetectionWise", e);
		}
		return edrExclusionBean;
	}

}
