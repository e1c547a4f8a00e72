/*
 * Narrows the exclusion list query before the parent action runs it. It adds an optional filter on
 * exclusion type, a customer filter on every request, and newest-first ordering by exclusion ID.
 * Any criteria already on the query are kept and ANDed with the new ones.
 */
package com.me.edr.webclient.exclusion;

import com.adventnet.client.components.table.web.DCViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EDRWhiteListViewController extends DCViewRetrieverAction {

	private static final int EDR_WHITE_LIST_HASH_TYPE = 1;
	private static Logger logger = Logger.getLogger("EDRCommonLogger");

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		Criteria criteria = selectQuery.getCriteria();
		String type = request.getParameter("type");
		Long custId = CustomerInfoUtil.getInstance().getCustomerId();
        
		
		// Any type parameter other than null, empty or "0" restricts rows to exclusion type 1; the
		// parameter's own value is not used beyond this check.
		if((type != null) && (!(type.equalsIgnoreCase(""))) && (!(type.equalsIgnoreCase("0")))) {
			Criteria typeCriteria = new Criteria(new Column("Exclusion", "EXCLUSION_TYPE"),EDR_WHITE_LIST_HASH_TYPE,QueryConstants.EQUAL);
			if( criteria != null) {
				criteria= criteria.and(typeCriteria);
			} else {
				criteria = typeCriteria;
			}
		}

		// Applied on every request, so the view only lists exclusion groups whose CUSTOMER_ID
		// matches the current customer.
		Criteria customerCriteria = new Criteria(new Column("EdrExclusionGroup", "CUSTOMER_ID"),custId,QueryConstants.EQUAL);
		if( criteria != null) {
			criteria= criteria.and(customerCriteria);
		} else {
			criteria = customerCriteria;
		}

		selectQuery.setCriteria(criteria);
		// The false flag sorts EXCLUSION_ID descending, so the highest-numbered exclusions come
		// first; this and the criteria are set on the query before super.setCriteria receives it.
		selectQuery.addSortColumn(new SortColumn("Exclusion", "EXCLUSION_ID", false));
		super.setCriteria(selectQuery, viewCtx);
	}
}
