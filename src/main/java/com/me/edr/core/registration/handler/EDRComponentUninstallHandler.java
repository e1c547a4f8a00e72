/*
 * Handles the reply to an unmanage request. Success sets the component status to unmanaged (3);
 * failure records the message body as an unmanage failure (8) for the customer and component. Each
 * path then adds a tracking entry and returns null.
 */
package com.me.edr.core.registration.handler;

import static com.me.edr.core.registration.handler.EDRComponentRegistrationConstant.COMPONENT_UNMANAGED;
import static com.me.edr.core.registration.handler.EDRComponentRegistrationConstant.COMPONENT_UNMANAGE_FAILED;

import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class handles the EDR module unmanage, we update the status as Unmanaged
 */
public class EDRComponentUninstallHandler implements EDRMessageInterface {
    private static Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");

    @Override
    public JSONObject processSuccessMessage(EDRMessage msg) throws EDRMessageException {
        // Uses the two-argument status update, so no remarks are stored with it, unlike the crash
        // and inactive handlers.
        EDRComponentRegistrationUtil.getInstance().updateComponentStatus(msg.componentId, COMPONENT_UNMANAGED);
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Uninstall Success");
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage msg) throws EDRMessageException {
        // The failure is keyed by both customer id and component id from the message.
        EDRComponentRegistrationUtil.getInstance().addOrUpdateComponentRegistrationFailure(msg.messageBody, msg.customerId, COMPONENT_UNMANAGE_FAILED, msg.componentId);
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Uninstall Failure");
        return null;
    }
}
