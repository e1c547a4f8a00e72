/*
 * Writes a new EVENT_STATUS onto one suspicious event, limited to the given customer through the
 * event-to-component join. A single instance is created lazily by getInstance.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.detection.EDRSusEventStatusBean;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRSusEventStatusHandler {
	private static Logger logger = Logger.getLogger("EDRDetectionLogger");
	private static EDRSusEventStatusHandler handler;

	public static EDRSusEventStatusHandler getInstance() {
		if (handler == null) {
			handler = new EDRSusEventStatusHandler();
		}
		return handler;
	}

	/**
	 * Only statuses 1 to 3 are written. For any other value no update column is set, but the
	 * update still runs with the event and customer criteria. Exceptions are logged along with the
	 * event ID.
	 */
	public void updateEventStatus(EDRSusEventStatusBean eventStatusBean, Long eventID, Long customerID) {
		try{
			UpdateQuery updateQuery = new UpdateQueryImpl("EDRSuspiciousEvent");
			updateQuery.addJoin(EDRSummaryHandler.getInstance().getEventToComponentJoin());
			if((eventStatusBean.getEvent_status() > 0)&&(eventStatusBean.getEvent_status() < 4))
			{
			updateQuery.setUpdateColumn("EVENT_STATUS", eventStatusBean.getEvent_status());
			}
			Criteria eventIdCriteria = new Criteria(new Column("EDRSuspiciousEvent", "SUP_EVENT_ID"), eventID, QueryConstants.EQUAL);
			updateQuery.setCriteria(eventIdCriteria.and(EDRSummaryHandler.getInstance().getCustomerCriteria(customerID)));
			SyMUtil.getPersistence().update(updateQuery);
		}
		catch(Exception ex){
			logger.log(Level.SEVERE,"Exception while updating eventStatus for event " + eventID, ex);	
		}
	}

}
