/*
 * REST endpoints that read and update a customer's EDR policy and switch next-gen AV on or off. A
 * policy update is refused with EDRSETTING003 when it enables the ransomware policy for a customer
 * that is not ARW-eligible, or enables the ML or behaviour engine while the NGAV_STATUS parameter
 * is "false". The next-gen AV switch loads the stored policy, sets both engine statuses to the new
 * value, saves it through the handler directly, then records NGAV_STATUS and an event log entry.
 * Because that save skips the checks in updateEDRPolicy, turning next-gen AV on can enable the
 * engines while NGAV_STATUS still reads "false".
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.preferences.EDRNextGenAVStatusBean;
import com.me.edr.api.v1.model.preferences.EDRPreferencesBean;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;
import com.me.edr.core.preferences.EDRPreferenceHandler;
import com.me.edr.core.util.EDRParamHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRPolicyController {

    private static String sourceClass = EDRPolicyController.class.getName();

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    /**
     * GET /policy: answers with the vendor media type application/getEDRPolicy.v1+json, not plain
     * JSON.
     */
    @GET
    @Path("/policy")
    @CustomerSegmented(requireCustomerID = true)
    @Produces("application/getEDRPolicy.v1+json")
    public EDRPreferencesBean getEDRPolicy(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        String sourceMethod = "getEDRPolicy";
        EDRPreferencesBean eventSettings;
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            eventSettings = EDRPreferenceHandler.getInstance().getEDRPolicy(customerID);
        } 
        catch (Exception ex) {
            // Any failure from the handler reaches the client only as EDRCOMMON001.
            throw new EDRAPIException("EDRCOMMON001", "Exception while fetching the technicians event based settings");
        }
        return eventSettings;
    }

    /**
     * POST /policy: returns the bean it received with the customer and user IDs filled in, not a
     * policy reread after saving.
     */
    @POST
    @Path("/policy")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public EDRPreferencesBean updateEDRPolicy(EDRPreferencesBean edrPreferencesBean, @Context ContainerRequestContext requestContext) throws EDRAPIException {
        String sourceMethod = "updateEDRPolicy";
        Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        // Customer and user IDs sent in the body are overwritten by those from the request
        // context.
        edrPreferencesBean.setCustomerId(customerID);
        edrPreferencesBean.setUserId(userId);
        try {
            // Example: a body with ransomware status true from a customer that is not ARW-eligible
            // is refused with EDRSETTING003 and nothing is saved.
            if(edrPreferencesBean.getRansomwarePolicyBean().getStatus() && !EDRARWLicenseUtil.getInstance().isArwEligibleCustomer()){
                throw new EDRAPIException("EDRSETTING003","Exception while updating settings");
            }
            // ML and behaviour engines cannot be enabled while next-gen AV is off
            if((edrPreferencesBean.getMlEnginePolicyBean().getStatus() || edrPreferencesBean.getBehaviourEnginePolicy().getStatus()) && Boolean.FALSE.toString().equals(EDRParamHandler.getInstance().getEDRParam("NGAV_STATUS"))){
                throw new EDRAPIException("EDRSETTING003","Exception while updating settings");
            }
            EDRPreferenceHandler.getInstance().updateEDRPolicy(edrPreferencesBean);
        } 
        catch (EDRAPIException ex) {
            // Rethrown unchanged so EDRSETTING003 is not turned into EDRCOMMON001 by the catch
            // below.
            throw ex;
        }
        catch (Exception ex) {
            throw new EDRAPIException("EDRCOMMON001", "Exception while updating settings");
        }
        return edrPreferencesBean;
    }
    
    @POST
    @Path("/nextGenAV")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public EDRNextGenAVStatusBean updateNGAVStatus(EDRNextGenAVStatusBean edrNextGenAVStatusBean, @Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long userId = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        
        try {
            // The stored policy is loaded first so only the two engine statuses change and every
            // other setting is saved back as it was.
            EDRPreferencesBean edrPreferencesBean = EDRPreferenceHandler.getInstance().getEDRPolicy(customerID);
            edrPreferencesBean.getBehaviourEnginePolicy().setStatus(edrNextGenAVStatusBean.isNextGenAVEnable());
            edrPreferencesBean.getMlEnginePolicyBean().setStatus(edrNextGenAVStatusBean.isNextGenAVEnable());
            edrPreferencesBean.setUserId(userId);
            // The policy is saved before NGAV_STATUS is written, so if saving fails the parameter
            // keeps its old value.
            EDRPreferenceHandler.getInstance().updateEDRPolicy(edrPreferencesBean);
            if (edrNextGenAVStatusBean.isNextGenAVEnable()) {
                EDRParamHandler.getInstance().addOrUpdateEDRParams("NGAV_STATUS", Boolean.TRUE.toString());
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 9, 80103, "dc.edr.ngav.enabled.remarks", null));
            } else {
                // A disable reason is stored only when it is non-null and non-empty; otherwise any
                // earlier ngav_disable_remarks value stays in place.
                if (null != edrNextGenAVStatusBean.getReason() && !"".equals(edrNextGenAVStatusBean.getReason())) {
                    EDRParamHandler.getInstance().addOrUpdateEDRParams("ngav_disable_remarks", edrNextGenAVStatusBean.getReason());
                }
                EDRParamHandler.getInstance().addOrUpdateEDRParams("NGAV_STATUS", Boolean.FALSE.toString());
                // Enable and disable each log with category 9 and their own numeric event codes,
                // used as given.
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userId, 9, 80104, "dc.edr.ngav.disabled.remarks", null));
            }

        } catch (Exception ex) {
            throw new EDRAPIException("EDRCOMMON001", "Exception while updating settings");
        }
        return edrNextGenAVStatusBean;
    }
}
