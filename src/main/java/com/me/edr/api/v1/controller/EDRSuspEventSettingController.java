/*
 * Reads and updates a customer's suspicious-event settings through EDRSuspEventSettingHandler. A
 * GET returns the current settings bean for the customer and login. One PUT passes a raw JSON map
 * of notification settings to the handler. A second PUT validates and saves the cleanup span in
 * days and then writes an event-log entry. Errors raised as EDRAPIException keep their own code,
 * and other failures become EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.detection.EDRSuspEventSettingBean;
import com.me.edr.core.detection.beanHandler.EDRSuspEventSettingHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRSuspEventSettingController {
    private static Logger logger = Logger.getLogger("EDRDetectionLogger");

    // EDRCOMMON001 General Exception - When any exception is caught, this is the code to be given

    @Path("suspiciousEvent/settings")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public EDRSuspEventSettingBean getDefaultSuspEventSetting(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            // The login ID is passed along with the customer ID, so the handler can shape the
            // returned bean per login.
            EDRSuspEventSettingBean suspEventSettingBean = EDRSuspEventSettingHandler.getInstance().getEDRSuspEventSetting(customerID, loginId);
            return suspEventSettingBean;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while getting suspicious event setting(controller)", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting suspicious event setting(controller)");
        }
    }

    @SuppressWarnings("rawtypes")
    @Path("suspiciousEvent/settings")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @PUT
    public void updateSuspEventSetting(Map notificationSettingsMap, @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            EDRSuspEventSettingHandler.getInstance().updateSettings(notificationSettingsMap, customerID);
        } catch (EDRAPIException edrAPIEx) {
            // The exception is rethrown unchanged, so the handler's own error code and message
            // reach the client instead of EDRCOMMON001.
            throw edrAPIEx;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while updating suspicious event setting(controller)", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception while updating suspicious event setting(controller)");
        }
    }

    @SuppressWarnings("rawtypes")
    @Path("suspiciousEvent/settings/cleanUp")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    @PUT
    public void updateCleanUPInterval(
            @Context ContainerRequestContext requestContext,
            Map cleanUpSettingsMap) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        // The user ID is read here only for the event-log entry written after a successful save.
        Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
        try {
            // The map value must be an Integer. A missing key fails on unboxing and a non-integer
            // value fails the cast, and both reach the generic catch as EDRCOMMON001.
            int cleanUpSpan = (Integer) cleanUpSettingsMap.get("cleanup_days_span");
            // The accepted range is 30 to 300 inclusive: 29 or 301 is rejected with EDRSETTING001,
            // while 30 and 300 are saved.
            if (cleanUpSpan < 30 || cleanUpSpan > 300) {
                throw new EDRAPIException("EDRSETTING001", "Clean Up Days Span Out of Range");
            } else {
                EDRSuspEventSettingHandler.getInstance().updateSuspEventCleanUpSetting(cleanUpSpan, customerID);
                // The remark argument is the value's string form, for example "90" for a span of
                // 90.
                String remarksArgs = cleanUpSettingsMap.get("cleanup_days_span").toString();
                // The log entry is written after the span is saved, so if logging fails, the new
                // span stays stored but the client still receives EDRCOMMON001.
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 5, 474, "dc.edr.clean_up.change.success.remarks", remarksArgs));
            }
        } catch (EDRAPIException edrAPIEx) {
            // This catch also receives the range error thrown just above and rewraps it in a new
            // EDRAPIException built from it.
            throw new EDRAPIException(edrAPIEx);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while getting suspicious event setting(controller)", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting suspicious event setting(controller)");
        }
    }

}
