/*
 * Serves one GET endpoint that returns the details of a process tied to a suspicious event. It
 * reads the customer and login IDs from the request context, passes them with the event ID, the
 * process ID and the fileEvent flag to the EDRProcessEventBeanHandler singleton, and returns its
 * bean as is, turning any failure into EDRAPIException with code EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.detection.EDRProcessEventBean;
import com.me.edr.core.detection.beanHandler.EDRProcessEventBeanHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRProcessEventController {
    
    private static Logger logger = Logger.getLogger("EDRDetectionLogger");
    
    /**
     * When fileEvent is absent, the default "0" is converted with Boolean.valueOf, which gives
     * false for any text other than "true".
     */
    @GET
    @Path("suspiciousEvent/{eventId}/process/{processId}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public EDRProcessEventBean getEventTicket(@Context ContainerRequestContext requestContext,  @PathParam("eventId") Long eventId, @PathParam("processId") Long processId, @DefaultValue("0") @QueryParam("fileEvent") boolean fileEvent) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        EDRProcessEventBean eventBean = null;
        try {
            eventBean = EDRProcessEventBeanHandler.getInstance().getEDRProcessEventDetails(customerID, eventId, processId, fileEvent, loginId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting Process Details", e);
            // The original exception is logged here; the client receives only the generic code.
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting Process Details");
        }
        return eventBean;
    }
       
}
