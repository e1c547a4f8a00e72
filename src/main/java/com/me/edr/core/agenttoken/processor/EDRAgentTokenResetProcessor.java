package com.me.edr.core.agenttoken.processor;

import com.me.edr.core.agenttoken.handler.EDRAgentTokenHandler;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.core.registration.handler.EDRComponentRegistrationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Agent message "RefreshMaintenanceToken": the agent's hash chain is new (or used up), so its new seed and length are stored. */
public class EDRAgentTokenResetProcessor implements EDRMessageInterface {

    private static Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");

    @Override
    public JSONObject processSuccessMessage(EDRMessage msg) throws EDRMessageException {
        JSONObject messageJSON = msg.messageBody;
        try {
            EDRAgentTokenHandler.getInstance().storeTokenData(msg.componentId, messageJSON.optString(EDRAgentTokenHandler.INITIAL_VECTOR), messageJSON.optInt(EDRAgentTokenHandler.HASH_COUNT));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while refreshing the maintenance token of component " + msg.componentId, e);
            throw new EDRMessageException("Exception while refreshing the maintenance token");
        }
        logger.log(Level.INFO, "Maintenance token refreshed for component {0}", msg.componentId);
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage msg) throws EDRMessageException {
        logger.log(Level.WARNING, "Agent failed to refresh its maintenance token: {0}", msg);
        if (msg.messageBody.has("ErrorCode")) {
            EDRComponentRegistrationUtil.getInstance().addOrUpdateErrorCode(msg.componentId, msg.messageBody.getInt("ErrorCode"), msg.messageBody.optString("remarks", null));
        }
        return null;
    }
}
