package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIErrorCodes;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.component.EDRDeviceIsolationBean;
import com.me.edr.core.deviceisolation.EDRDeviceIsolationHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.HashMap;
import java.util.Map;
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
public class EDRDeviceIsolationController {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    @POST
    @Path("devices/{componentId}/isolation")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map deviceIsolation(@Context ContainerRequestContext requestContext, @PathParam("componentId") Long componentId, EDRDeviceIsolationBean deviceIsolationBean) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            return EDRDeviceIsolationHandler.getInstance().deviceIsolation(customerID, componentId, deviceIsolationBean, loginId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Device Isolation", e);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while device isolation or de-isolation.");
        }
    }

    @POST
    @Path("devices/bulkIsolation")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map bulkDeviceIsolation(EDRDeviceIsolationBean deviceIsolationBean, @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Map isolationResponseMap = new HashMap();
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            return EDRDeviceIsolationHandler.getInstance().bulkDeviceIsolation(customerID, deviceIsolationBean, loginId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Device Isolation", e);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while device isolation or de-isolation.");
        }
    }
}
