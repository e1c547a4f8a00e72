/*
 * Narrows the incident devices view to the components of one incident. setCriteria parses
 * incident_id from the request and inner-joins ManagedEDRComponent to the derived per-component
 * table for that incident. It then adds that table's alert, timing and recovery columns, orders
 * rows by component id with the ascending flag false, and applies getRBCAQuery before calling the
 * parent controller.
 */
package com.me.edr.webclient.edr.incident;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.webclient.EDRGeneralController;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EDRIncidentDevicesViewController extends EDRGeneralController {
	Logger logger = Logger.getLogger("EDRCommonLogger");

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		// Captured before the join and set back unchanged once the columns are added, so the
		// view's existing filter stays on the query.
		Criteria criteria = selectQuery.getCriteria();
		String incidentId = request.getParameter("incident_id");
		DerivedTable derivedTable = EDRIncidentUtil.getInstance().getInfectedDevicesCount(Long.parseLong(incidentId));
		// Inner join: components with no row in the derived table are left out of the view.
		selectQuery.addJoin(new Join(Table.getTable("ManagedEDRComponent"), derivedTable,
				new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN));
		// These columns resolve only if the derived table is named CustomComponentTable and
		// exposes these column names.
		selectQuery.addSelectColumn(new Column("CustomComponentTable", "ALERT_COUNT", "ALERT_COUNT"));
		selectQuery.addSelectColumn(new Column("CustomComponentTable", "ALERT_RAISED_TIME", "ALERT_RAISED_TIME"));
		selectQuery.addSelectColumn(new Column("CustomComponentTable", "PROCESS_STARTED_TIME", "PROCESS_STARTED_TIME"));
		selectQuery.addSelectColumn(new Column("CustomComponentTable", "RECOVERY_STATUS", "RECOVERY_STATUS"));
		selectQuery.setCriteria(criteria);
		selectQuery.addSortColumn(new SortColumn("ManagedEDRComponent", "COMPONENT_ID", false));
		selectQuery = getRBCAQuery(selectQuery, request);
		super.setCriteria(selectQuery, viewCtx);

	}

}
