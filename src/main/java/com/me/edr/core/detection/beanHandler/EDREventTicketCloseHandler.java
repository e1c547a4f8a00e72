/*
 * Offers only a lazily created shared instance and a logger, and defines no other behavior.
 */
package com.me.edr.core.detection.beanHandler;

import java.util.logging.Logger;

public class EDREventTicketCloseHandler {

	private static Logger logger = Logger.getLogger("EDRCommonLogger");

	private static EDREventTicketCloseHandler handler;

	public static EDREventTicketCloseHandler getInstance() {
		if (handler == null) {
			handler = new EDREventTicketCloseHandler();
		}
		return handler;
	}
}
