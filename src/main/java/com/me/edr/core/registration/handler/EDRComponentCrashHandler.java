/*
 * Handles a component's crash report. The component is marked stalled with the reported remarks,
 * and then the numeric error code and crash status text are stored against the same component id.
 * A success-data tracking entry is logged after both writes. The failure path only logs a tracking
 * entry and changes no stored state.
 */
package com.me.edr.core.registration.handler;

import static com.me.edr.core.registration.handler.EDRComponentRegistrationConstant.COMPONENT_STALLED;

import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class handles the component crash status message: the component is marked as stalled and
 * the reported error code and crash status are stored.
 */
public class EDRComponentCrashHandler implements EDRMessageInterface {
	Logger logger = Logger.getLogger("EDRCommonLogger");

	
    @Override
    public JSONObject processSuccessMessage(EDRMessage msg) throws EDRMessageException {
        JSONObject messageJSON = msg.messageBody;
        String remarks = messageJSON.optString("remarks");
        // A missing or non-numeric ErrorCode makes optString return an empty or non-numeric
        // string, and Integer.valueOf then throws NumberFormatException before any status or error
        // code is written.
        Integer errorCode = Integer.valueOf(messageJSON.optString("ErrorCode"));
        String extendedData = messageJSON.optString("CrashStatus");
        // The status is set to stalled (10) before the error code is stored, so the component is
        // already stalled if the second write throws.
        EDRComponentRegistrationUtil.getInstance().updateComponentStatus(msg.componentId, COMPONENT_STALLED, remarks);
        EDRComponentRegistrationUtil.getInstance().addOrUpdateErrorCode(msg.componentId, errorCode, extendedData);
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Crash Success");
        return null;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage msg) throws EDRMessageException {

        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Crash Failure");
        return null;
    }
}
