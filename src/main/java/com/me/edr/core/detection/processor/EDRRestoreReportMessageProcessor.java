/*
 * A success message is passed to EDRFileRestoreHandler, which records the restore report; a
 * failure message is ignored.
 */
package com.me.edr.core.detection.processor;

import com.me.edr.core.detection.handler.EDRFileRestoreHandler;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;

import org.json.JSONObject;

public class EDRRestoreReportMessageProcessor implements EDRMessageInterface {
    @Override
    public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException {
        EDRFileRestoreHandler fileRestoreHandler = new EDRFileRestoreHandler(message);
        fileRestoreHandler.populateRestoreReport();
        // No reply object is produced for the caller.
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException {
        // Failure reports take no action.
        return null;
    }
}
