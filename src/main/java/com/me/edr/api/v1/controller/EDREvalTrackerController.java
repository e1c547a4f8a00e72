package com.me.edr.api.v1.controller;

import com.me.edr.api.util.EDRAPIErrorCodes;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.common.EDREvalTrackerBean;
import com.me.edr.core.evaltracker.EDREvalTrackerHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDREvalTrackerController {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    @POST
    @Path("evalTracker")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public EDREvalTrackerBean getEventTicket(EDREvalTrackerBean evalTracker) throws EDRAPIException {
        try {
            evalTracker = EDREvalTrackerHandler.getInstance().addEvalTrackerValues(evalTracker);
            return evalTracker;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting Process Details", e);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while posting or updating  edrEvalTracker details");
        }
    }
}
