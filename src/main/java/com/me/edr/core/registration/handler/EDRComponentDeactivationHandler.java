/*
 * Handles the reply to a deactivation request. On success the component status becomes deactivated
 * (2) and an event log entry is added, using the component's computer name as the remark argument;
 * on failure the whole message body is recorded as a deactivation failure (6) for the customer and
 * component. Both paths add a tracking entry and return null, so no reply body is produced.
 */
package com.me.edr.core.registration.handler;

import static com.me.edr.core.registration.handler.EDRComponentRegistrationConstant.COMPONENT_DEACTIVATED;
import static com.me.edr.core.registration.handler.EDRComponentRegistrationConstant.COMPONENT_DEACTIVATION_FAILED;

import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class handles the EDR module deactivation, we update the status as Deactivated
 */

public class EDRComponentDeactivationHandler implements EDRMessageInterface {
    private static Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");

    @Override
    public JSONObject processSuccessMessage(EDRMessage msg) throws EDRMessageException {
        EDRComponentRegistrationUtil.getInstance().updateComponentStatus(msg.componentId, COMPONENT_DEACTIVATED);
        // The computer name is looked up by the component id from the message, so the component
        // must already be registered for the remark to name it.
        EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(msg.customerId, msg.componentId, null,
                2, 442, "dc.edr.component.deactivation.success.remarks_new",
                EDREventLogsUtil.getInstance().getComputerName(msg.componentId)));
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Deactivate Success");
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage msg) throws EDRMessageException {
        // The full message body is passed on, so whatever error details the agent sent are kept
        // with the failure record rather than picked apart here.
        EDRComponentRegistrationUtil.getInstance().addOrUpdateComponentRegistrationFailure(msg.messageBody, msg.customerId, COMPONENT_DEACTIVATION_FAILED, msg.componentId);
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Deactivate Failure");
        return null;
    }
}
