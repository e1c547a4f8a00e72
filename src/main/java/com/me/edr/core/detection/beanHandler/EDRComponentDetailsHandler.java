/*
 * Loads one EDR component's details for the API bean. It builds a single query over
 * ManagedEDRComponent joined to the computer, health-tracking, resource and MAC/IP tables, and
 * lets EDRRBCAUtil rework it for the login. It then narrows the query to the component and
 * customer and copies columns from each table's row into an EDRManagedComponentDetailsBean. The
 * handler keeps no state between calls beyond its shared instance.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.edr.api.v1.model.component.EDRManagedComponentDetailsBean;
import com.me.edr.core.rbda.EDRRBCAUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRComponentDetailsHandler {

	private static Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");

	private static EDRComponentDetailsHandler handler;

	/**
	 * Creates the shared handler on the first call and hands back that same object afterwards.
	 */
	public static EDRComponentDetailsHandler getInstance() {
		if (handler == null) {
			handler = new EDRComponentDetailsHandler();
		}
		return handler;
	}

	/**
	 * Returns an empty bean when no row matches the component, customer and login scope. If any
	 * step throws, the exception is logged and the bean is returned with whatever fields were set
	 * before the failure, so callers cannot tell a missing component from a failed read by
	 * exceptions alone.
	 */
	public EDRManagedComponentDetailsBean getComponentDetails(long componentID, long customerID, Long loginId) throws DataAccessException {

		EDRManagedComponentDetailsBean componentBean = new EDRManagedComponentDetailsBean();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("ManagedEDRComponent"));
			sq.addSelectColumn(new Column("ManagedEDRComponent", "*"));
			sq.addSelectColumn(new Column("ManagedComputer", "*"));
			sq.addSelectColumn(new Column("EDRComponentHealthTrackingInfo", "*"));

			sq.addSelectColumn(new Column("Resource", "*"));
			sq.addSelectColumn(new Column("ResourceMACIP", "*"));

			sq.addJoin(new Join("ManagedEDRComponent", "ManagedComputer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
			sq.addJoin(new Join("ManagedEDRComponent", "EDRComponentHealthTrackingInfo", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" },
					1));
			sq.addJoin(new Join("ManagedEDRComponent", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
			sq.addJoin(new Join("ManagedEDRComponent", "ResourceMACIP", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
			// The query is passed through EDRRBCAUtil before the component and customer criteria
			// are set, so the setCriteria call below acts on the query object that EDRRBCAUtil
			// returns.
			sq = EDRRBCAUtil.getInstance().getRBCAQueryUsingCG(sq, loginId);
			Criteria componentIdCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentID, 0);
			sq.setCriteria(componentIdCriteria.and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerID)));

			DataObject DO = SyMUtil.getPersistence().get(sq);
			// No matching row means the component is absent or out of scope, and the bean goes
			// back with no fields set.
			if (DO.isEmpty()) {
				return componentBean;
			}
			Row componentRow = DO.getFirstRow("ManagedEDRComponent");
			componentBean.setComponent_id(componentID);
			componentBean.setComponent_version((String) componentRow.get("COMPONENT_VERSION"));
			componentBean.setUd_id((String) componentRow.get("UDID"));
			componentBean.setComponent_status((Integer) componentRow.get("COMPONENT_STATUS"));
			componentBean.setActivated_time((Long) componentRow.get("ACTIVATED_TIME"));
			componentBean.setStatus_update_time((Long) componentRow.get("STATUS_UPDATE_TIME"));
			componentBean.setRemarks((String) componentRow.get("REMARKS"));
			componentBean.setCustomer_id((Long) componentRow.get("CUSTOMER_ID"));

			// The health-tracking row may be absent, so the last contact time and its string form
			// are filled only when a row exists and its LAST_CONTACT_TIME is non-null.
			Row healthTrackingRow = DO.getRow("EDRComponentHealthTrackingInfo");
			Long lastContactTime = healthTrackingRow != null ? (Long) healthTrackingRow.get("LAST_CONTACT_TIME") : null;
			if (lastContactTime != null) {
				componentBean.setLast_contact_time(lastContactTime);
			}

			Row managedComputerRow = DO.getRow("ManagedComputer");
			componentBean.setResource_id((Long) managedComputerRow.get("RESOURCE_ID"));
			componentBean.setAgent_version((String) managedComputerRow.get("AGENT_VERSION"));
			componentBean.setComponent_name((String) managedComputerRow.get("FULL_NAME"));
			componentBean.setAgent_status((Integer) managedComputerRow.get("AGENT_STATUS"));

			componentBean.setActivated_time_str(Utils.getTime((Long) componentRow.get("ACTIVATED_TIME")));
			componentBean.setStatus_update_time_str(Utils.getTime((Long) componentRow.get("STATUS_UPDATE_TIME")));
			if (lastContactTime != null) {
				componentBean.setLast_contact_time_str(Utils.getTime(lastContactTime));
			}

			// Only the first Resource and ResourceMACIP rows are read, so a computer with several
			// addresses reports one IP.
			Row resourceRow = DO.getFirstRow("Resource");
			componentBean.setDomain_name((String) resourceRow.get("DOMAIN_NETBIOS_NAME"));

			Row componentMacIpRow = DO.getFirstRow("ResourceMACIP");
			componentBean.setIp_address((String) componentMacIpRow.get("IP_ADDRESS"));

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting component details(handler)", e);
		}

		return componentBean;

	}

}
