/*
 * On success, replaces the stored resource id of the component with the one in the message;
 * failures are ignored.
 */
package com.me.edr.core.registration.handler;

import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;

import org.json.JSONObject;

public class EDRComponentResourceChangeHandler implements EDRMessageInterface {

    @Override
    public JSONObject processSuccessMessage(EDRMessage msg) throws EDRMessageException {
        JSONObject messageJSON = msg.messageBody;
        // getLong throws JSONException if resource_id is missing or not numeric, leaving the old
        // resource id in place.
        EDRComponentRegistrationUtil.getInstance().updateComponentsResourceId(msg.componentId, messageJSON.getLong("resource_id"));
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage msg) throws EDRMessageException {
        return null;
    }
}
