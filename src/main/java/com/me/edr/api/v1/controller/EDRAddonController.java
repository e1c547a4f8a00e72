package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIErrorCodes;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.EDRAddonBean;
import com.me.edr.api.v1.model.EDRResFilterBean;
import com.me.edr.core.addon.handler.EDRCoreAddonHandler;
import com.me.edr.core.addon.handler.EDRSelectiveEnableHandler;
import com.me.edr.core.addon.service.EDRAddonService;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRAddonController {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    @Path("addon")
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map getAddonInfo(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            Map addOnMap = EDRSelectiveEnableHandler.getInstance().getAddonInfo(customerID);
            return addOnMap;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while get addon info", exp);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while get addon info");
        }
    }

    @Path("addon")
    @PUT
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void enableEDRAddon(EDRAddonBean addonInfo, @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
        try {
            EDRAddonService.getInstance().updateEDRAddon(addonInfo, customerID, userId);
        } catch (EDRAPIException edrAPIEx) {
            throw edrAPIEx;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while enable or disabling the edr addon", exp);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception occurred while enable or disabling the edr addon");
        }
    }

    @Path("addonStatus")
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public Map getAddonStatus(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerId = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            return EDRAddonService.getInstance().getEDRAddonStatusMap(customerId);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while get addonStatus", exp);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while get addonStatus");
        }
    }

    @Path("computers")
    @POST
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map getUnmanagedComputerInfo(Map<String, Object> computerDetailMap, @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            return EDRSelectiveEnableHandler.getInstance().getEDRComputersInfo(computerDetailMap, customerID);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while get EDRComputers resources Details", exp);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception occurred while get EDRComputers resources Details");
        }
    }

    @Path("customGroups")
    @POST
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map getUnmanagedCGInfo(Map<String, Object> computerDetailMap, @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            return EDRSelectiveEnableHandler.getInstance().getEDRCGInfo(computerDetailMap, customerID);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while get EDRCustomGroups Details", exp);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while getting EDRCustomGroups Details");
        }
    }

    @Path("addon/resource/resourceFilters")
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public EDRResFilterBean getResFiltersInfo(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            return EDRAddonService.getInstance().getAddonFiltersInfo(customerID);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while get edr resource filters", exp);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while get edr resource filters");
        }
    }

    @Path("addon/roles")
    @PUT
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void populateEDRRoles(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        try {
            EDRCoreAddonHandler.getInstance().handleRoles(1);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while populate EDR Roles", ex);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while populate EDR Roles");
        }
    }
}
