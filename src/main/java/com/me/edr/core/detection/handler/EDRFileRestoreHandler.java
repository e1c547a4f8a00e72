/*
 * Records a file-restore result reported in an agent message. populateRestoreReport reads the
 * suspicious event's UUID and the agent's restore result from the message body, then maps that
 * result to a stored restore status. It writes that status and the message's Status value onto the
 * matching EDRSuspiciousEvent row, then adds an event-log entry whose remarks key is chosen from
 * the mapped status. The private methods are helpers that run in that order.
 */
package com.me.edr.core.detection.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRFileRestoreHandler {

	EDRMessage edrMessage;
	private static Logger logger = Logger.getLogger("EDRDetectionLogger");

	public EDRFileRestoreHandler(EDRMessage edrMessage) {
		this.edrMessage = edrMessage;
	}

	public void populateRestoreReport() throws EDRMessageException {
		try {
			String suspUDID = edrMessage.messageBody.getString("SuspEventUUID");
			int agentRestoreStatus = 0;
			// RemediateStatus takes precedence; FileRestoreStatus is read only when
			// RemediateStatus is absent.
			if (edrMessage.messageBody.has("RemediateStatus")) {
				agentRestoreStatus = edrMessage.messageBody.getInt("RemediateStatus");
			} else {
				agentRestoreStatus = edrMessage.messageBody.getInt("FileRestoreStatus");
			}
			int restoreStatus = getFileRestoreStatus(agentRestoreStatus);
			Integer failureStatus = null;
			failureStatus = edrMessage.messageBody.optInt("Status");
			
			int updatedRows = updateFileRestoreDetail(suspUDID, edrMessage.componentId, restoreStatus,failureStatus);
			// Zero rows means no event matched both the UUID and this message's component, so no
			// event-log entry is added.
			if (updatedRows == 0) {
				throw new EDRMessageException("No Component with the specified SuspEventUUID found");
			}
			EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(edrMessage.customerId,
					edrMessage.componentId, null, 7,
					484, getFileRestoreRemarks(restoreStatus),
					null));
			
			return;
		} catch (Exception e) {
			// Any failure, including the zero-row case above, is logged and rethrown as an
			// EDRMessageException with the same message text.
			logger.log(Level.SEVERE, "Exception while processing file restore ", e);
			throw new EDRMessageException("No Component with the specified SuspEventUUID found");
		}
	}

	private int updateFileRestoreDetail(String suspUDID, Long componentId, int restoreStatus, int failureStatus) throws DataAccessException {
		UpdateQuery updateQuery = new UpdateQueryImpl("EDRSuspiciousEvent");
		// Only rows matching both the event UUID and the component that sent the message are
		// updated.
		updateQuery.setCriteria(getSuspiciousEventCriteria(suspUDID, componentId));
		updateQuery.setUpdateColumn("RESTORE_STATUS", restoreStatus);
		updateQuery.setUpdateColumn("ERROR_STATUS", failureStatus);
		SyMUtil.getPersistence().update(updateQuery);
		int updatedRows = SyMUtil.getPersistence().update(updateQuery);
		return updatedRows;
	}
	
	private Criteria getSuspiciousEventCriteria(String suspUdid, Long componentId) {
		Criteria cSusUdid = new Criteria(new Column("EDRSuspiciousEvent",
				"EVENT_UUID"), suspUdid, 0, false);
		Criteria cComponentId = new Criteria(new Column("EDRSuspiciousEvent",
				"COMPONENT_ID"), componentId, 0);
		return cSusUdid.and(cComponentId);
	}

	// Maps the agent's restore result to the stored restore status
	private int getFileRestoreStatus(int agentRestoreStatus) {
		int restoreStatus = 0;
		// Worked values: agent result 0 gives 2, 1 gives 4, 2 gives 3, and any other value keeps
		// 0.
		switch (agentRestoreStatus) {
		case 0:
			restoreStatus = 2;
			break;
		case 1:
			restoreStatus = 4;
			break;
		case 2:
			restoreStatus = 3;
		default:
			break;
		}
		return restoreStatus;
	}

	private String getFileRestoreRemarks(int restoreStatus) {
		String remarks = "dc.edr.file.restore_not_initiated.remarks";
		
		// Status 0, produced for an unknown agent result, keeps the not-initiated key; 2, 3 and 4
		// select failure, partial success and success.
		switch (restoreStatus) {
		case 2:
			remarks = "dc.edr.file.restore_failure.remarks";
			break;
		case 3:
			remarks = "dc.edr.file.restore_partial_success.remarks";
			break;
		case 4:
			remarks = "dc.edr.file.restore_success.remarks";
			break;
		}
		return remarks;
	}

}
