/*
 * Receives custom group events and passes deletions and modifications to the shared
 * EDRCGListenerImpl instance, along with the current customer ID. Additions are ignored.
 */
package com.me.edr.core.listeners;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRCGListener implements CustomGroupListener {
	private static Logger logger = Logger.getLogger("EDRCommonLogger");

	@Override
	public void customGroupAdded(CustomGroupEvent cgEvent) {
		// intentionally empty; required by CustomGroupListener
	}

	@Override
	public void customGroupDeleted(CustomGroupEvent cgEvent) {
		logger.log(Level.INFO, "DCCustomGroupDeleted");
		// The customer ID comes from the current customer context, not from the event's own
		// customerID field.
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		EDRCGListenerImpl.getInstance().deleteEDRCustomGroup(cgEvent, customerID);

	}

	@Override
	public void customGroupModified(CustomGroupEvent modifyCGEvent) {
		logger.log(Level.INFO, "DCCustomGroupModified");
		Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
		EDRCGListenerImpl.getInstance().updateEDRCustomGroup(modifyCGEvent, customerID);
	}
}
