/*
 * Handles create, read, update and delete of selective-enable configurations under
 * "selectiveEnable/{configTypeID}". Each endpoint first reads the customer ID from the request
 * context and resolves configTypeID to an EDRConfigTypeBean through EDRConfigHandler. It rejects
 * an unknown type, stamps the customer ID onto that type bean, and then hands the bean, with the
 * request body or config ID, to the SelectiveEnableHandler singleton. The customer therefore
 * reaches the handler only through the type bean. Every failure inside the try, including an
 * unknown type, is logged at INFO and returned as EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRConfigTypeBean;
import com.me.edr.api.v1.model.config.EDRSelectiveEnableConfigBean;
import com.me.edr.core.edrconfig.EDRConfigHandler;
import com.me.edr.core.selectiveEnable.SelectiveEnableHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRSelectiveConfigController {
    private static Logger logger = Logger.getLogger("EDRExclusionLogger");
    @Context
    private ContainerRequestContext requestContext;

    @SuppressWarnings("rawtypes")
    @POST
    @Path("selectiveEnable/{configTypeID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Hashtable addARWSelectiveEnable(
            @PathParam("configTypeID") Long configTypeID, EDRSelectiveEnableConfigBean configBean,
            @Context ContainerRequestContext requestContext) throws EDRAPIException {
        // This runs outside the try, so its exceptions are not rewrapped as EDRCOMMON001.
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        // Nothing is put into this table, so a successful create returns an empty JSON object.
        Hashtable response = new Hashtable();
        try {
            EDRConfigTypeBean edrConfigTypeBean = EDRConfigHandler.getInstance().getEdrConfigType(configTypeID);
            // A null type bean means the path ID matched no known config type. The exception
            // thrown here is caught below and reported as EDRCOMMON001, the same code as any other
            // failure.
            if (edrConfigTypeBean == null) {
                throw new Exception("Incorrect Config Type ID");
            }
            // setCustomerID has to run before the handler call because the handler receives the
            // customer only through this bean.
            edrConfigTypeBean.setCustomerID(customerID);
            SelectiveEnableHandler edrConfiguration = SelectiveEnableHandler.getInstance();
            edrConfiguration.addEdrConfig(configBean, edrConfigTypeBean);
            return response;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception during EDR selective enable", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception during EDR selective enable");
        }
    }

    @Path("selectiveEnable/{configTypeID}/{configID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public Object getARWSelectiveEnable(@PathParam("configTypeID") Long configTypeID,
                                        @PathParam("configID") Long configID, EDRSelectiveEnableConfigBean configBean,
                                        @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            EDRConfigTypeBean edrConfigTypeBean = EDRConfigHandler.getInstance().getEdrConfigType(configTypeID);
            if (edrConfigTypeBean == null) {
                throw new Exception("Incorrect Config Type ID");
            }
            edrConfigTypeBean.setCustomerID(customerID);
            SelectiveEnableHandler edrConfiguration = SelectiveEnableHandler.getInstance();
            // The handler's result is returned as an untyped Object, so the JSON shape depends on
            // what getEdrConfig returns for this config type.
            Object bean = edrConfiguration.getEdrConfig(edrConfigTypeBean, configID);
            return bean;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception during EDR selective enable", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception during EDR selective enable");
        }
    }

    @PUT
    @Path("selectiveEnable/{configTypeID}/{configID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Object putARWSelectiveEnable(
            @PathParam("configTypeID") Long configTypeID, @PathParam("configID") Long configID,
            EDRSelectiveEnableConfigBean edrConfigBean,
            @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            EDRConfigTypeBean edrConfigTypeBean = EDRConfigHandler.getInstance().getEdrConfigType(configTypeID);
            // Update also requires a config ID, and a null ID is rejected here together with an
            // unknown type.
            if (edrConfigTypeBean == null || configID == null) {
                throw new Exception("Incorrect Config Type ID or Config ID");
            }
            edrConfigTypeBean.setCustomerID(customerID);
            // The ID from the URL path is written into the body bean before the update, replacing
            // any ID the body carried.
            edrConfigBean.setConfigID(configID);
            SelectiveEnableHandler edrConfiguration = SelectiveEnableHandler.getInstance();
            edrConfiguration.updateEdrConfig(edrConfigBean, edrConfigTypeBean);
            // Update and delete return the literal string "SUCCESS" once the handler returns
            // without throwing.
            return "SUCCESS";
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception during EDR selective enable", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception during EDR selective enable");
        }
    }

    @DELETE
    @Path("selectiveEnable/{configTypeID}/{configID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public Object deleteARWSelectiveEnable(
            @PathParam("configTypeID") Long configTypeID,
            @PathParam("configID") Long configID,
            @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            EDRConfigTypeBean edrConfigTypeBean = EDRConfigHandler.getInstance().getEdrConfigType(configTypeID);
            if (edrConfigTypeBean == null) {
                throw new Exception("Incorrect Config Type ID");
            }
            edrConfigTypeBean.setCustomerID(customerID);
            SelectiveEnableHandler edrConfiguration = SelectiveEnableHandler.getInstance();
            // The config ID is passed straight from the path, with the customer carried on the
            // type bean as in the other endpoints.
            edrConfiguration.deleteEdrConfig(edrConfigTypeBean, configID);
            return "SUCCESS";
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception during EDR selective enable", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception during EDR selective enable");
        }
    }
}
