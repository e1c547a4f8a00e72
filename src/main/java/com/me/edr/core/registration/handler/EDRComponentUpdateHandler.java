/*
 * Handles the reply to a component update. On success the new version from the message is stored,
 * any stored error code for the component is deleted, and an update event log is added with the
 * computer name and version as remark arguments. On failure the message body is recorded as an
 * update failure (7).
 */
package com.me.edr.core.registration.handler;

import static com.me.edr.core.registration.handler.EDRComponentRegistrationConstant.COMPONENT_UPDATE_FAILED;

import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;

import org.json.JSONObject;

public class EDRComponentUpdateHandler implements EDRMessageInterface {

    @Override
    public JSONObject processSuccessMessage(EDRMessage msg) throws EDRMessageException {
        JSONObject messageJSON = msg.messageBody;
        String componentVersion = messageJSON.getString("component_version");
        EDRComponentRegistrationUtil.getInstance().updateComponentVersion(msg.componentId, componentVersion);
        // Clearing the error code after a successful update removes a code stored earlier, for
        // example by the crash handler, so it no longer applies to the component.
        EDRComponentRegistrationUtil.getInstance().deleteErrorCode(msg.componentId);
        String remarksArgs = EDREventLogsUtil.getInstance().getComputerName(msg.componentId) + "@@@" + messageJSON.getString("component_version");
        EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(msg.customerId, msg.componentId, null,
                2, 443, "dc.edr.component.update.change.success.remarks_new",
                remarksArgs));
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage msg) throws EDRMessageException {
        EDRComponentRegistrationUtil.getInstance().addOrUpdateComponentRegistrationFailure(msg.messageBody, msg.customerId,COMPONENT_UPDATE_FAILED, msg.componentId);
        return null;
    }
}
