/*
 * Handles the reply to a component activation. On success the message body is stored as a new
 * component, yielding its id, and an activation event log is added whose remark joins the computer
 * name and component version. The new id is returned in the reply under ComponentId. On failure
 * the body is recorded as a registration failure (5) and the agent's error code goes into the
 * tracking log.
 */
package com.me.edr.core.registration.handler;

import static com.me.edr.core.registration.handler.EDRComponentRegistrationConstant.COMPONENT_REGISTRATION_FAILED;

import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.message.EDRMessage;
import com.me.edr.core.message.EDRMessageException;
import com.me.edr.core.message.EDRMessageInterface;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class handles the response of activate component.
 * Registers the endpoint module in EDR DB and adds the appropriate event logs.
 */
public class EDRComponentRegisterationHandler implements EDRMessageInterface {
    private static Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");

    @Override
    public JSONObject processSuccessMessage(EDRMessage msg) throws EDRMessageException {
        JSONObject messageJSON = msg.messageBody;
        // The id comes back from the stored row, not from msg.componentId, because a component
        // being registered has no id in the message yet.
        Long componentId = EDRComponentRegistrationUtil.getInstance().addComponent(messageJSON, msg.customerId);
        logger.log(Level.INFO, "Registration Request Message Success : {0}", new Object[]{messageJSON});
        logger.log(Level.INFO, "Component Id : {0} , resource id: {1}", new Object[]{componentId, messageJSON.opt("resource_id")});
        JSONObject responseJSON = new JSONObject();
        // The two remark arguments are joined with "@@@". getString throws JSONException if
        // component_version is missing, and by then the component has already been added.
        String remarksArgs = EDREventLogsUtil.getInstance().getComputerName(componentId) + "@@@" + messageJSON.getString("component_version");

        EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(msg.customerId, componentId, null,
                2, 441, "dc.edr.component.activation.success.remarks_new",
                remarksArgs));
        responseJSON.put("ComponentId", componentId);
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Registration Success");
        return responseJSON;
    }

    @Override
    public JSONObject processFailureMessage(EDRMessage msg) throws EDRMessageException {
        logger.log(Level.INFO, "*********** Component Activation failed***************");
        logger.log(Level.INFO, "Component Activation message : {0}", new Object[]{msg.messageBody.opt("resource_id")});
        logger.log(Level.INFO, "Registration Request Message Failure : {0}", new Object[]{msg.messageBody});
        EDRComponentRegistrationUtil.getInstance().addOrUpdateComponentRegistrationFailure(msg.messageBody, msg.customerId, COMPONENT_REGISTRATION_FAILED,
                msg.componentId);
        // getInt throws JSONException when ErrorCode is absent or not numeric, after the failure
        // record has already been written.
        EDRApiFactoryProvider.getEDRUtilAPI().addToZLogData("EDR Data Tracking :: Component Status : Registration Failure , Error Code : {0}", msg.messageBody.getInt("ErrorCode"));
        return null;
    }
}
