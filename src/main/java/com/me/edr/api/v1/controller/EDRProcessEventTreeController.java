/*
 * Serves the process tree for one suspicious event over a JSON GET. Customer and login IDs come
 * from the request context. An evaluation-tracker entry tagged "alert_tree_view" is recorded, and
 * then EDRProcessEventTreeHandler builds the tree, which is returned as a HashMap. Any failure
 * after the IDs are read is logged at SEVERE and reported as EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.common.EDREvalTrackerBean;
import com.me.edr.core.detection.beanHandler.EDRProcessEventTreeHandler;
import com.me.edr.core.evaltracker.EDREvalTrackerHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.HashMap;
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
public class EDRProcessEventTreeController {

    private static Logger logger = Logger.getLogger("EDRDetectionLogger");

    // EDRCOMMON001 General Exception - When any exception is caught, this is the code to be given

    @Path("suspiciousEvent/{eventId}/process")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public HashMap getEventTicket(@PathParam("eventId") Long eventId, @Context ContainerRequestContext requestContext) throws EDRAPIException {
        // The IDs are read outside the try, so an exception from EDRAPIUtil here reaches the
        // caller as thrown rather than being turned into EDRCOMMON001.
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            EDREvalTrackerBean trackerBean = new EDREvalTrackerBean();
            trackerBean.setParam_name("alert_tree_view");
            // Tracking runs before the tree is built, so a tracker failure also stops the tree
            // from being returned and yields EDRCOMMON001.
            EDREvalTrackerHandler.getInstance().addEvalTrackerValues(trackerBean);
            return new EDRProcessEventTreeHandler().getProcessEventTree(customerID, eventId, loginId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting suspiciousEvent Details", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting suspiciousEvent Details");
        }
    }
}
