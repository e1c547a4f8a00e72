/*
 * On success, stores status COMPONENT_DEACTIVATED (2) with the message's remarks for the
 * component; failures are ignored and both paths return null.
 */
package com.me.edr.core.registration.handler;

import static com.me.edr.core.registration.handler.EDRComponentRegistrationConstant.COMPONENT_DEACTIVATED;

import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;

import org.json.JSONObject;

public class EDRComponentInactiveHandler implements EDRMessageInterface {

    @Override
    public JSONObject processSuccessMessage(EDRMessage msg) throws EDRMessageException {
        JSONObject messageJSON = msg.messageBody;
        String remarks = messageJSON.optString("remarks");
        // optString gives an empty string when remarks is absent, so the status is still written.
        EDRComponentRegistrationUtil.getInstance().updateComponentStatus(msg.componentId, COMPONENT_DEACTIVATED, remarks);
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage msg) throws EDRMessageException {
        return null;
    }
}
