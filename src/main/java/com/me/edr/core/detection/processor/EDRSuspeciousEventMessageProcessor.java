/*
 * Populates the suspicious event from a success message and, if that works, clears the component's
 * error code and sets its status. Failure messages are ignored, and both methods return null.
 */
package com.me.edr.core.detection.processor;

import com.adventnet.i18n.I18N;
import com.me.edr.core.detection.handler.EDRSuspiciousEventHandler;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.core.registration.handler.EDRComponentRegistrationUtil;
import com.me.edr.core.registration.handler.EDRErrorCodeHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRSuspeciousEventMessageProcessor implements EDRMessageInterface {
    private static Logger logger = Logger.getLogger("EDRDetectionLogger");
    private static Logger checkinLogger = Logger.getLogger("EDRCheckInLogger");

    @Override
    public JSONObject processSuccessMessage(EDRMessage message) throws EDRMessageException {
        EDRSuspiciousEventHandler seHandler = new EDRSuspiciousEventHandler(message);
        try {
            // The error code is cleared and the status set only after the event is populated; an
            // exception in any of these three steps skips the remaining ones and is logged instead
            // of being thrown.
            seHandler.populateSuspeciousEvent();
            EDRComponentRegistrationUtil.getInstance().deleteErrorCode(message.componentId);
            // The status text is built by looking up the value for error code 0 and passing it
            // through I18N with no arguments.
            EDRComponentRegistrationUtil.getInstance().updateComponentStatus(message.componentId, 1, I18N.getMsg(EDRErrorCodeHandler.getInstance().getErrCodeVal(0), new Object[0]));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception in suspicious event message processor", ex);
        }
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage message) throws EDRMessageException {
        return null;
    }
}
