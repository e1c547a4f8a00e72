/*
 * Serves two read-only JSON views for a suspicious event: details of one process event within it,
 * and device details. Each endpoint reads customer and login IDs from the request context outside
 * the try. It passes them, with the path IDs, to the EDRSupEventDetailsHandler singleton, which
 * builds the returned bean. Failures inside the try are logged at INFO and reported as
 * EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.DeviceDetailsBean;
import com.me.edr.api.v1.model.FinalBean;
import com.me.edr.core.detection.beanHandler.EDRSupEventDetailsHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRSupEventDetailsController {
    /**
     * Shares the "EDRDetectionLogger" name with the other detection controllers, and
     * java.util.logging returns one Logger per name, so their records go to the same logger.
     */
    private static Logger logger = Logger.getLogger("EDRDetectionLogger");

    // EDRCOMMON001 General Exception - When any exception is caught, this is the code to be given

    @Path("suspiciousEvent/{supEventId}/processInfo/{processEventId}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public FinalBean getComponentDetails(@PathParam("supEventId") Long supEventId,
                                         @PathParam("processEventId") Long processEventId,
                                         @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            // Both path IDs go to the handler after the customer ID, in the order suspicious event
            // then process event, followed by the login ID.
            return EDRSupEventDetailsHandler.getInstance().getSupEventDetails(customerID, supEventId, processEventId, loginId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting supEvent Details", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting supEvent Details");
        }
    }

    @GET
    @Path("deviceDetails/{supEventId}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public DeviceDetailsBean getDeviceDetails(@PathParam("supEventId") Long supEventId, @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            // Only the suspicious-event ID is passed here, so the handler must resolve the device
            // from that event, the customer and the login.
            return EDRSupEventDetailsHandler.getInstance().deviceDetails(customerID, supEventId, loginId);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting Device Details", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting Device Details");
        }
    }
}
