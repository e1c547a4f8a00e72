/*
 * REST endpoints that read EDR incident data and change an incident's ticket status. Most
 * endpoints take the login ID, and in some cases the customer ID, from the request context and
 * pass them with the path IDs to the EDRIncidentUtil singleton, returning its result as is.
 * setIncidentTicket is the only write: for a restore action it first requires an ARW-eligible
 * customer, then stores the status, then writes an event log entry. Every unexpected failure is
 * logged and reported as EDRAPIException with code EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.PaginationBean;
import com.me.edr.api.v1.model.detection.EDRDeviceAlertListBeanArray;
import com.me.edr.api.v1.model.detection.EDRIncidentSummaryBean;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.incident.handler.EDRIncidentUtil;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.json.JSONObject;

@Path("")
public class EDRIncidentDetailsController {

    /**
     * Logger looked up by a fixed name and shared by every endpoint in this class.
     */
    private static Logger logger = Logger.getLogger("EDRIncidentLogger");

    /**
     * GET incident/summaryDetails: returns the incident counts map built for this customer and
     * login.
     */
    @GET
    @Path("incident/summaryDetails")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public Map getIncidentSummaryDetails(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            return EDRIncidentUtil.getInstance().getAvailableIncidentCount(customerID, loginId);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while getting incident details(controller)", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting incident details(controller)");
        }
    }

    /**
     * GET incident/{incidentId}/detail: passes only the incident ID and login ID on; the customer
     * ID is not read here.
     */
    @GET
    @Path("incident/{incidentId}/detail")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public EDRIncidentSummaryBean getIncidentDetails(@Context ContainerRequestContext requestContext, @PathParam("incidentId") Long incidentId) throws EDRAPIException {
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            return EDRIncidentUtil.getInstance().getIncidentDetails(incidentId, loginId);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while getting incident details(controller)", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting incident details(controller)");
        }
    }

    /**
     * PUT incident/{incidentId}/ticketStatus: the body map must hold ticketStatus and may hold an
     * action object.
     */
    @PUT
    @Path("incident/{incidentId}/ticketStatus")
    @CustomerSegmented(requireCustomerID = true)
    @Consumes(MediaType.APPLICATION_JSON)
    public void setIncidentTicket(@Context ContainerRequestContext requestContext, @PathParam("incidentId") Long incidentId, Map<String, Object> incidentTicketMap) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long userID = EDRAPIUtil.getInstance().getUserIdFromReq(requestContext);
        try {
            // ticketStatus must be a String holding an integer, for example "3"; a non-String
            // value fails the cast and a missing key fails parseInt, and both end as EDRCOMMON001.
            int ticketStatus = Integer.parseInt((String)incidentTicketMap.get("ticketStatus"));
            // a restore action needs an ARW-eligible customer
            if(ticketStatus == 3 && incidentTicketMap.containsKey("action")){
                // The map is wrapped in a JSONObject to read the nested action object; if action
                // is not an object or lacks a boolean restore key, a JSONException ends the
                // request as EDRCOMMON001.
                JSONObject jObj = new JSONObject(incidentTicketMap);
                JSONObject actions = jObj.getJSONObject("action");
                boolean isRestoreAction = actions.getBoolean("restore");
                if(isRestoreAction){
                   EDRARWLicenseUtil lic = EDRARWLicenseUtil.getInstance();
                   boolean isEligible = lic.isArwEligibleCustomer();
                   if(!isEligible){
                        // Thrown inside the try but rethrown unchanged by the first catch, so the
                        // client sees EDRSETTING003 before any status is stored.
                        throw new EDRAPIException("EDRSETTING003", "Unauthorized");
                   }
                }
            }
            // The status is stored before the name lookup and event log, so a failure in those
            // later steps reports an error although the status has already changed.
            EDRIncidentUtil.getInstance().setIncidentTicket(customerID, incidentId, incidentTicketMap);
            String incidentName = EDRIncidentUtil.getInstance().getIncidentName(incidentId);
            // Parses ticketStatus again from the map and converts it to a label; only the label
            // FalsePositive selects the false positive remark.
            String incidentTicketStatusString = EDRIncidentUtil.getInstance().getIncidentTicketStatusString(Integer.parseInt((String)incidentTicketMap.get("ticketStatus")));
            if(incidentTicketStatusString.equals("FalsePositive")){
            // Both branches log with the same numeric codes 1 and 482 as given, differing only in
            // the remark key.
            EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userID, 1, 482, "dc.edr.incident.false_positive.ticket.change.remarks", incidentName));
            } else {
                    // Every status whose label is not FalsePositive is logged with the true
                    // positive remark.
                    EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, userID, 1, 482, "dc.edr.incident.true_positive.ticket.change.remarks", incidentName));
            }
        } catch (EDRAPIException edrAPIEx) {
            throw edrAPIEx;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while getting incident details(controller)", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting incident details(controller)");
        }
    }

    /**
     * GET incident/{incidentId}/alertsList/{componentId}: pages default to index 0 with 10 items
     * when the query parameters are absent.
     */
    @GET
    @Path("incident/{incidentId}/alertsList/{componentId}")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public EDRDeviceAlertListBeanArray getAlertsList(@PathParam("incidentId") Long incidentId, @PathParam("componentId") Long componentId, @DefaultValue("0") @QueryParam("pageIndex") Integer pageIndex, @DefaultValue("10") @QueryParam("limitCount") Integer limitCount) throws EDRAPIException {
        EDRDeviceAlertListBeanArray edrDeviceAlertListBeanArray;
        try {
            // This endpoint takes no request context, so the login ID comes from the auth util of
            // ApiFactoryProvider instead.
            Long login = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            edrDeviceAlertListBeanArray = EDRIncidentUtil.getInstance().getComponentAlerts(incidentId, componentId, pageIndex, limitCount,login);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRIncidentController", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception occurred in EDRIncidentController");
        }
        return edrDeviceAlertListBeanArray;
    }

    /**
     * GET incident/{incidentId}/summaryCount: returns the per-incident count map for this login.
     */
    @GET
    @Path("incident/{incidentId}/summaryCount")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public Map getIncidentSummaryCount(@Context ContainerRequestContext requestContext,@PathParam("incidentId") Long incidentId) throws EDRAPIException {
        Map incidentSummaryCountMap;
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            incidentSummaryCountMap = EDRIncidentUtil.getInstance().getIncidentSummaryCount(incidentId,loginId);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRIncidentController", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception occurred in EDRIncidentController");
        }
        return incidentSummaryCountMap;
    }

    /**
     * GET incident/{incidentId}/alertDetails: passes null for pagination, where the POST variant
     * passes the body.
     */
    @GET
    @Path("incident/{incidentId}/alertDetails")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public List getAlertDetails(@Context ContainerRequestContext requestContext, @PathParam("incidentId") Long incidentId) throws EDRAPIException{
        List alertDetails = new ArrayList();
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try{
            alertDetails = EDRIncidentUtil.getInstance().getAlertDetailsIncident(incidentId, null, loginId);
        } catch (Exception exp){
            logger.log(Level.SEVERE, "Exception occurred in EDRIncidentController",exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception occurred in EDRIncidentController");
        }
        return alertDetails;
    }

    /**
     * POST incident/{incidentId}/alertDetails: same path and call as the GET, but passes the
     * PaginationBean read from the body.
     */
    @POST
    @Path("incident/{incidentId}/alertDetails")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public List getLimitedAlertDetails(@Context ContainerRequestContext requestContext, @PathParam("incidentId") Long incidentId, PaginationBean paginationBean) throws EDRAPIException{
        List alertDetails = new ArrayList();
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try{
            alertDetails = EDRIncidentUtil.getInstance().getAlertDetailsIncident(incidentId, paginationBean, loginId);
        } catch (Exception exp){
            logger.log(Level.SEVERE, "Exception occurred in EDRIncidentController",exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception occurred in EDRIncidentController");
        }
        return alertDetails;
    }

}
