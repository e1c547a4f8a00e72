/*
 * REST endpoints that create, edit and delete a customer's EDR exclusion rules and list the
 * allowed paths of one rule. Each write endpoint reads the customer and user IDs from the request
 * context, stamps them onto an EDRConfigurationBean, sets the fixed exclusion configuration fields
 * and hands the bean to a fresh EDRExclusionConfigHandler. Add and modify first ask that handler
 * whether the submitted data duplicates an existing rule and refuse with EDREX0001 if it does.
 * Other failures are logged and reported to the client as EDRAPIException with the generic code
 * EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRConfigurationBean;
import com.me.edr.core.Exclusion.EDRExclusionConfigHandler;
import com.me.edr.core.Exclusion.EDRExclusionConstant;
import com.me.edr.core.Exclusion.EDRExclusionHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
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

@Path("")
public class EDRExclusionController {

    /**
     * Logger looked up by a fixed name, so all exclusion endpoints write to the same log.
     */
    private static Logger logger = Logger.getLogger("EDRExclusionLogger");

    @Context private ContainerRequestContext requestContext;

    /**
     * POST exclusion: creates a rule from the JSON body and returns nothing, so success is an
     * empty response.
     */
    @POST
    @Path("exclusion")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void addExclusionConfig(EDRConfigurationBean configBean, @Context ContainerRequestContext requestContext) throws APIException{
       // @CustomerSegmented(requireCustomerID = true) marks this endpoint as one that needs a
       // customer ID in the request context.
       Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
       Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
       EDRExclusionConfigHandler exclusionCfgHandler = new EDRExclusionConfigHandler();
       // Any customer or user ID sent in the body is overwritten here, so the stored rule always
       // carries the IDs from the request context.
       configBean.setCustomerID(customerID);
       configBean.setUserID(userId);
       try{
            // The body's data list is cast to ArrayList, and any other list type fails the cast
            // and ends as EDRCOMMON001; null as the last argument means no existing rule is left
            // out of the duplicate check.
            boolean isDataAlreadyPresent = exclusionCfgHandler.isDataAlreadyPresent((ArrayList) configBean.getData(), customerID, null);
            if(isDataAlreadyPresent){
                logger.log(Level.SEVERE, "Rule already added");
                throw new EDRAPIException("EDREX0001", "Rule already added");
            }
            // These fixed name, ID, description and file values identify the exclusion
            // configuration and must be set before addConfiguration reads the bean.
            configBean.setConfigName("EDR_EXCLUSION");
            configBean.setConfigID(EDRExclusionConstant.EXCLUSION_CONFIG_ID);
            configBean.setConfigDesc("Whitelisting Configuration for EDR");
            configBean.setCollectionFileName("edr-exclusion.json");
            exclusionCfgHandler.addConfiguration(configBean, Boolean.FALSE);
       } catch (APIException ex){
           // APIException is rethrown unchanged so its own code is not replaced by the generic one
           // below.
           throw ex;
       } catch ( Exception ex){
           logger.log(Level.SEVERE, "Exception while deploying Exclusion config", ex);
           throw new EDRAPIException("EDRCOMMON001", "Exception while deploying Exclusion config");
       }
    }

    /**
     * PUT exclusion/{exclusionID}: replaces the rule with that ID using the body's data.
     */
    @PUT
    @Path("exclusion/{exclusionID}")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void modifyExclusion(@PathParam("exclusionID") Long exclusionID, EDRConfigurationBean configBean, @Context ContainerRequestContext requestContext) throws APIException{
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
        EDRExclusionConfigHandler exclusionCfgHandler = new EDRExclusionConfigHandler();
        configBean.setCustomerID(customerID);
        configBean.setUserID(userId);
        try{
            // Unlike add, this passes the edited rule's own ID to the duplicate check instead of
            // null.
            boolean isDataAlreadyPresent = exclusionCfgHandler.isDataAlreadyPresent((ArrayList) configBean.getData(), customerID, exclusionID);
            if(isDataAlreadyPresent){
                logger.log(Level.SEVERE, "Rule already added");
                throw new EDRAPIException("EDREX0001", "Rule already added");
            }
            configBean.setCustomerID(customerID);
            // Only the file name and config ID are set here; the config name and description keep
            // whatever the body supplied.
            configBean.setCollectionFileName("edr-exclusion.json");
            configBean.setConfigID(EDRExclusionConstant.EXCLUSION_CONFIG_ID);
            exclusionCfgHandler.updateConfiguration(configBean,exclusionID);
        } catch (APIException ex){
            throw ex;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while Editing exclusion", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while Editing exclusion");
        }
    }

    /**
     * DELETE exclusion/{exclusionID}: takes no body and builds an empty bean holding only the IDs
     * and fixed fields the handler needs.
     */
    @DELETE
    @Path("exclusion/{exclusionID}")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteExclusion(@PathParam("exclusionID") Long exclusionID, @Context ContainerRequestContext requestContext) throws APIException{
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long dcUserID = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
        EDRExclusionConfigHandler exclusionCfgHandler = new EDRExclusionConfigHandler();
        EDRConfigurationBean configBean = new EDRConfigurationBean();
        configBean.setCustomerID(customerID);
        configBean.setUserID(dcUserID);
        try{
            configBean.setConfigName("EDR_EXCLUSION");
            configBean.setConfigID(EDRExclusionConstant.EXCLUSION_CONFIG_ID);
            configBean.setCollectionFileName("edr-exclusion.json");
            // The rule's value is read before deleteConfiguration runs, because afterwards the
            // rule is gone and the value is still needed for the event log remark.
            String exclusion_value = exclusionCfgHandler.getExclusionValue(exclusionID);
            exclusionCfgHandler.deleteConfiguration(configBean,exclusionID,dcUserID);
            // Writes an event log entry with the customer, the user, the numeric codes 3 and 472
            // as given, a remark key and the deleted value as its argument.
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, dcUserID, 3, 472, "dc.edr.exclusion.deleted.success.remarks", exclusion_value));
        } catch (Exception e) {
            // This method has no APIException branch, so every failure, including one raised by
            // the handler, reaches the client as EDRCOMMON001.
            logger.log(Level.INFO, "Exception while Delete exclusion", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while delete exclusion");
        }
    }

    /**
     * GET exclusion/allowedPath/{exclusionID}: returns the allowed paths stored for one rule.
     */
    @GET
    @Path("exclusion/allowedPath/{exclusionID}")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List getAllowedPathList(@PathParam("exclusionID") Long exclusionID,@Context ContainerRequestContext requestContext) throws EDRAPIException {
        EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        // Callers whose roles fail the check below receive this empty list, not an error.
        List allowedPathList = new ArrayList();
        try {
            User user= (User) requestContext.getSecurityContext().getUserPrincipal();
            // Only a user holding EDR_Write or EDR_Admin gets the paths; a principal that is not a
            // User fails the cast and ends as EDRCOMMON001.
            if (user.getAllRoles().contains("EDR_Write") || user.getAllRoles()
                    .contains("EDR_Admin")) {
                EDRExclusionHandler handler = new EDRExclusionHandler();
                allowedPathList =  handler.getExclusionAllowedPaths(exclusionID);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting allowedPath values", e);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting allowedPath values");
        }
        return allowedPathList;
    }
}
