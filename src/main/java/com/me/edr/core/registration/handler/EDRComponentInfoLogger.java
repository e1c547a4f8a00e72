/*
 * Writes every success and failure message, unchanged, to an INFO log and stores nothing.
 */
package com.me.edr.core.registration.handler;

import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRComponentInfoLogger implements EDRMessageInterface {
    private static Logger logger = Logger.getLogger("EDRComponentInfoLogger");

    @Override
    public JSONObject processSuccessMessage(EDRMessage msg) throws EDRMessageException {
        // Relies on the message's own toString for what gets logged.
        logger.log(Level.INFO, msg.toString());
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage msg) throws EDRMessageException {
        logger.log(Level.INFO, msg.toString());
        return null;
    }
}
