/*
 * Passes successful health tracking messages to EDRHealthTrackingHandler.addOrUpdateHealthReport;
 * failure messages are ignored.
 */
package com.me.edr.core.health;

import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRHealthTrackingMessageProcessor implements EDRMessageInterface
{
    private static Logger logger = Logger.getLogger("EDRHealthLogger");

    @Override
    public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException
    {
        try
        {
            EDRHealthTrackingHandler.getInstance().addOrUpdateHealthReport(message);
        }
        catch (Exception exp)
        {
            // Any exception is logged and swallowed, so a bad report never reaches the caller as
            // EDRMessageException, and the method still returns null.
            logger.log(Level.SEVERE, "Exception occurred in EDRHealthTrackingMessageProcessor", exp);
        }

        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException
    {
        return null;
    }
}
