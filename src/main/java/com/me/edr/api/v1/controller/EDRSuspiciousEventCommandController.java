/*
 * Adds a command for a suspicious event. The POST body is an EDRCommandBean, the event ID comes
 * from the path and the customer ID from the request context.
 * EDRCommandHandler.addCommandUsingSuspId does the work and returns an int status, which is sent
 * back as a one-entry JSON object. Any failure inside the try is logged at SEVERE and reported as
 * EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.EDRCommandBean;
import com.me.edr.core.command.EDRCommandHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRSuspiciousEventCommandController {
    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    @Path("suspiciousEvent/{eventId}/command")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @POST
    public Hashtable<String, Integer> addSuspiciousEventCommand(EDRCommandBean commandBean, @PathParam("eventId") Long eventId,
                                                                @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            int status = EDRCommandHandler.getInstance().addCommandUsingSuspId(commandBean, eventId, customerID);
            Hashtable<String, Integer> table = new Hashtable<>();
            // The handler's int is wrapped under "status", so a status of 1 is returned as
            // {"status": 1}.
            table.put("status", status);
            return table;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding EDRSuspiciousEventCommand", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while adding EDRSuspiciousEventCommand");
        }
    }
}
