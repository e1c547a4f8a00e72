/*
 * Lists EDR users as a JSON array by taking the List from EDRUserDetailsBeanHandler and converting
 * it to an Object array; any failure is logged at SEVERE and reported as EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.util.EDRAPIException;
import com.me.edr.core.detection.beanHandler.EDRUserDetailsBeanHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRUserDetailsBeanController {
    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    // EDRCOMMON001 General Exception - When any exception is caught, this is the code to be given
    @Path("user")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public Object[] getEDRUserDetails() throws EDRAPIException {
        // Unlike the other endpoints, this one reads no customer or login ID from the request, so
        // the handler call takes no arguments.
        try {
            List userDetailsBeanArray = EDRUserDetailsBeanHandler.getInstance().getEDRUserDetails();
            // A null list from the handler would throw here and be reported as EDRCOMMON001.
            return userDetailsBeanArray.toArray();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting EDR-USER Details", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting EDR-USER Details");
        }
    }
}
