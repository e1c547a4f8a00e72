/*
 * On a successful contact message, stamps the sending component's last contact time through
 * EDRComponentHealthUtil. Failure messages are ignored, and both paths return null, so no reply
 * body is produced.
 */
package com.me.edr.core.health;

import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;

import org.json.JSONObject;

/**
 * Handle EDR-Agent contact update
 */
public class EDRComponentContactHandler implements EDRMessageInterface
{
    @Override
    public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException
    {
        EDRComponentHealthUtil.getInstance().updateComponentContact(message.componentId);
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException
    {
        return null;
    }
}
