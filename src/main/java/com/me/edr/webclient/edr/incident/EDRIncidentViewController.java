/*
 * Builds the incident list query. setCriteria resolves the login id, optionally adds an incident
 * status filter from the request, and inner-joins MEEDRIncident to a derived per-incident table
 * built for that login. It adds that table's device count, story view count and severity columns,
 * sorts by incident id with the ascending flag true, and hands the query to DMViewRetrieverAction.
 */
package com.me.edr.webclient.edr.incident;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.incident.handler.EDRIncidentUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EDRIncidentViewController extends DMViewRetrieverAction {

	public static Logger logger = Logger.getLogger("EDRCommonLogger");

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		HttpServletRequest request = viewCtx.getRequest();
		Criteria criteria = selectQuery.getCriteria();
		Long loginId = null;
		try {
			// When CustomerInfoUtil.isSAS() is true the login id comes from the auth API,
			// otherwise from the request. If either lookup throws, the error is logged and null is
			// passed on to the derived table builder.
			loginId = CustomerInfoUtil.isSAS() ? ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()
					: SYMClientUtil.getLoginId(request);
		} catch (Exception exp) 
		{
			logger.log(Level.SEVERE, "EDRIncidentViewController Login Id fetch issue",exp);
		}
		
		String incidentStatus = request.getParameter("incident_status");
		
		if(incidentStatus!=null) 
		{
			// Null, empty and "0" all mean no status filter. For example, "1" adds an
			// INCIDENT_STATUS criterion on 1, ANDed with the view's existing criteria when there
			// are any.
			if (!incidentStatus.equalsIgnoreCase("") && !incidentStatus.equalsIgnoreCase("0")) 
			{
				int incident = Integer.parseInt(incidentStatus);
				Criteria incidentCriteria = new Criteria(new Column("MEEDRIncident", "INCIDENT_STATUS"),incident, 0);
				if (criteria != null) 
				{
					criteria = criteria.and(incidentCriteria);
				} 
				else
				{
					criteria = incidentCriteria;
				}
			}
		}
		
		DerivedTable derivedDevicesTable = EDRIncidentUtil.getInstance().getIncidentInfectedDevicesCount(loginId, null);
		// Inner join on INCIDENT_ID, so incidents with no row in the derived table are not listed.
		selectQuery.addJoin(new Join(new Table("MEEDRIncident"), derivedDevicesTable, new String[] { "INCIDENT_ID" },
				new String[] { "INCIDENT_ID" }, Join.INNER_JOIN));
		selectQuery.addSelectColumn(new Column("CustomInfectedDevicesTable", "INFECTED_DEVICES_COUNT", "INFECTED_DEVICES_COUNT"));
		selectQuery.addSelectColumn(new Column("CustomInfectedDevicesTable", "MEEDRIncident.STORY_VIEW_COUNT", "MEEDRIncident.STORY_VIEW_COUNT"));
		selectQuery.addSelectColumn(new Column("CustomInfectedDevicesTable", "INCIDENT_SEVERITY", "INCIDENT_SEVERITY"));
		SortColumn orderByIncidentId = new SortColumn(Column.getColumn("MEEDRIncident", "INCIDENT_ID"), true);
		selectQuery.addSortColumn(orderByIncidentId);
		// Sets the criteria captured at entry, now extended by the status filter when one was
		// given, so the parent applies that combined filter.
		selectQuery.setCriteria(criteria);
		super.setCriteria(selectQuery, viewCtx);
	}

}
