package com.me.edr.api.v1.controller;

import com.me.edr.api.util.EDRAPIErrorCodes;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.core.agenttoken.handler.EDRAgentTokenHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRAgentTokenController {
    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    @Path("agentToken/{componentId}")
    @GET
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public Map getComponentAgentToken(@Context ContainerRequestContext requestContext, @PathParam("componentId") Long componentId) throws EDRAPIException {
        try {
            return EDRAgentTokenHandler.getInstance().getAgentToken(componentId);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRAgentTokenController", exp);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while getting component agent Token");
        }
    }

    @Path("agentToken/{componentId}/resetToken")
    @PUT
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map resetAgentToken(@Context ContainerRequestContext requestContext, @PathParam("componentId") Long componentId, Map tokenDetailsMap) throws EDRAPIException {
        try {
            return EDRAgentTokenHandler.getInstance().resetAgentToken(componentId, tokenDetailsMap);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRAgentTokenController", exp);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while getting component agent Token");
        }
    }

    @Path("agentToken/{componentId}/tokenAcknowledge")
    @PUT
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map acknowledgeAgentToken(@Context ContainerRequestContext requestContext, @PathParam("componentId") Long componentId, Map tokenDetailsMap) throws EDRAPIException {
        try {
            return EDRAgentTokenHandler.getInstance().updateTokenUsageAcknowledge(componentId, tokenDetailsMap);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRAgentTokenController", exp);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while getting component agent Token");
        }
    }
}
