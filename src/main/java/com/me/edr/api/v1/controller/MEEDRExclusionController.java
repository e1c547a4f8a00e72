/*
 * Exposes REST endpoints for creating, editing, deleting and reading EDR exclusion rules for the
 * customer resolved from each request. Each write endpoint takes the customer and user IDs from
 * the request context and sets them, along with fixed config metadata, on an
 * EDRExclusionConfigBean. It then passes that bean to the singleton EDRExclusionHandler; reads go
 * to the same handler or to EDRBehaviorHandler. Add and edit first ask the handler whether the
 * rule data already exists for the customer, and reject a match with error code EDREX0001. Other
 * failures are logged and reported as EDRCOMMON001, and the three read endpoints return an empty
 * result when the caller holds neither EDR_Write nor EDR_Admin.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.EDRExclusionBehaviourBean;
import com.me.edr.api.v1.model.config.EDRExclusionBean;
import com.me.edr.api.v1.model.config.EDRExclusionConfigBean;
import com.me.edr.core.Exclusion.EDRExclusionConstant;
import com.me.edr.core.Exclusion.EDRExclusionHandler;
import com.me.edr.core.detection.handler.EDRBehaviorHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;

import java.util.ArrayList;
import java.util.List;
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

/**
 * An empty path places each method's route directly under the base path this resource is mounted
 * at.
 */
@Path("")
public class MEEDRExclusionController {

    /**
     * Loggers are looked up by name, so every class that asks for "EDRExclusionLogger" writes to
     * this same logger.
     */
    private static Logger logger = Logger.getLogger("EDRExclusionLogger");
    @Context
    private ContainerRequestContext requestContext;

    /**
     * Creates an exclusion rule from the JSON body. The customer and user IDs read from the
     * request replace any values the body carried.
     */
    @POST
    @Path("exclusionCfg")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    public void addExclusionConfig(EDRExclusionConfigBean configBean, @Context ContainerRequestContext requestContext) throws APIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
        EDRExclusionHandler edrExclusionHandler = EDRExclusionHandler.getInstance();
        configBean.setCustomerID(customerID);
        configBean.setUserID(userId);

        try {
            // The null third argument marks the create case, while modifyExclusion passes the
            // exclusion's own ID in that slot. A match stops the call before anything is written.
            if (edrExclusionHandler.isDataAlreadyPresent(configBean.getData(), customerID, null)) {
                logger.log(Level.SEVERE, "Rule already added");
                throw new EDRAPIException("EDREX0001", "Rule already added");
            } else {
                // Name, config ID, description and the edr-exclusion.json collection file are
                // fixed here, so the client's values for these fields are replaced.
                configBean.setConfigName("EDR_EXCLUSION");
                configBean.setConfigID(EDRExclusionConstant.EXCLUSION_CONFIG_ID);
                configBean.setConfigDesc("Whitelisting Configuration for EDR");
                configBean.setCollectionFileName("edr-exclusion.json");
                edrExclusionHandler.addEdrConfig(configBean, Boolean.FALSE);
            }
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deploying Exclusion config", ex);
            throw new EDRAPIException("EDRCOMMON001", "Exception while deploying Exclusion config");
        }
    }

    /**
     * Updates the exclusion named in the path with the body's rule, after setting the customer and
     * user IDs the same way the create endpoint does.
     */
    @PUT
    @Path("exclusionCfg/{exclusionID}")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    public void modifyExclusion(@PathParam("exclusionID") Long exclusionID, EDRExclusionConfigBean configBean, @Context ContainerRequestContext requestContext) throws APIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
        EDRExclusionHandler edrExclusionHandler = EDRExclusionHandler.getInstance();
        configBean.setCustomerID(customerID);
        configBean.setUserID(userId);
        try {
            // Unlike the create path, the exclusion's own ID goes in as the third argument. A
            // positive answer rejects the edit with EDREX0001 and nothing is updated.
            if (edrExclusionHandler.isDataAlreadyPresent(configBean.getData(), customerID, exclusionID)) {
                logger.log(Level.SEVERE, "Rule already added");
                throw new EDRAPIException("EDREX0001", "Rule already added");
            } else {
                // Only the customer, the collection file and the config ID are set before the
                // update; unlike create, the config name and description are not reset.
                configBean.setCustomerID(customerID);
                configBean.setCollectionFileName("edr-exclusion.json");
                configBean.setConfigID(EDRExclusionConstant.EXCLUSION_CONFIG_ID);
                edrExclusionHandler.updateEdrConfig(configBean, exclusionID);
            }
        } catch (APIException ex) {
            throw ex;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while Editing exclusion", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while Editing exclusion");
        }
    }


    /**
     * Removes the exclusion named in the path for the resolved customer. The user ID comes
     * directly from the security context's principal, cast to User, rather than through
     * EDRAPIUtil.
     */
    @DELETE
    @Path("exclusionCfg/{exclusionID}")
    @CustomerSegmented(requireCustomerID = true)
    public void deleteExclusion(@PathParam("exclusionID") Long exclusionID, @Context ContainerRequestContext requestContext) throws APIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        User dcUser = (User) requestContext.getSecurityContext().getUserPrincipal();
        Long dcUserID = dcUser.getUserID();
        EDRExclusionHandler edrExclusionHandler = EDRExclusionHandler.getInstance();
        // The new bean holds only the customer and the fixed config metadata. The handler receives
        // the exclusion ID and user ID as separate arguments.
        EDRExclusionConfigBean configBean = new EDRExclusionConfigBean();
        configBean.setCustomerID(customerID);
        try {
            configBean.setConfigName("EDR_EXCLUSION");
            configBean.setConfigID(EDRExclusionConstant.EXCLUSION_CONFIG_ID);
            configBean.setCollectionFileName("edr-exclusion.json");
            // No separate APIException clause exists here, so any exception from the handler
            // reaches the catch below and is reported as EDRCOMMON001.
            edrExclusionHandler.deleteEdrConfig(configBean,  exclusionID, dcUserID);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while Delete exclusion", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while delete exclusion");
        }
    }

    /**
     * Returns the allowed paths stored for one exclusion. The list starts empty, so a caller
     * without EDR_Write or EDR_Admin gets [] and no error.
     */
    @GET
    @Path("exclusionCfg/allowedPath/{exclusionID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public List getAllowedPathList(@PathParam("exclusionID") Long exclusionID,@Context ContainerRequestContext requestContext) throws EDRAPIException {
        List allowedPathList = new ArrayList();
        try {
            User user = (User) requestContext.getSecurityContext().getUserPrincipal();
            // Either role is enough. The same check guards all three read endpoints in this class.
            if (user.getAllRoles().contains("EDR_Write") || user.getAllRoles().contains("EDR_Admin")) {
                EDRExclusionHandler handler = EDRExclusionHandler.getInstance();
                allowedPathList = handler.getExclusionAllowedPaths(exclusionID);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting allowedPath values", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting allowedPath values");
        }
        return allowedPathList;
    }

    /**
     * Looks up one exclusion by its ID and the request's customer. A caller without either role
     * receives a new, unfilled EDRExclusionBean.
     */
    @GET
    @Path("exclusionCfg/{exclusionID}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public EDRExclusionBean getExclusionDetails(@PathParam("exclusionID") Long exclusionID, @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        EDRExclusionBean bean = new EDRExclusionBean();
        try {
            User user = (User) requestContext.getSecurityContext().getUserPrincipal();
            if (user.getAllRoles().contains("EDR_Write") || user.getAllRoles().contains("EDR_Admin")) {
                EDRExclusionHandler edrExclusionHandler = EDRExclusionHandler.getInstance();
                bean = edrExclusionHandler.getExclusionDetails(exclusionID, customerID);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting Exclusion Details", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting Exclusion Details");
        }
        return bean;
    }

    /**
     * JAX-RS matches the literal segment behaviorAlerts ahead of the {exclusionID} template, so a
     * GET on this path reaches this method and not getExclusionDetails.
     */
    @GET
    @Path("exclusionCfg/behaviorAlerts")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public List<EDRExclusionBehaviourBean> behaviorAlerts(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        List<EDRExclusionBehaviourBean> behaviorAlertsList = new ArrayList<>();
        try {
            User user = (User) requestContext.getSecurityContext().getUserPrincipal();
            if (user.getAllRoles().contains("EDR_Write") || user.getAllRoles().contains("EDR_Admin")) {
                // The handler is called with the fixed argument 2. An unauthorized caller gets the
                // empty list created above.
                behaviorAlertsList = EDRBehaviorHandler.getInstance().getBehaviorAlert(2);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting behaviorAlerts values", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting behaviorAlerts values");
        }
        return behaviorAlertsList;
    }

}
