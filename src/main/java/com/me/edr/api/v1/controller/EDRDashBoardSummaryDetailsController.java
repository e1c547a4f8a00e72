package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIErrorCodes;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.component.EDRComponentSummaryBean;
import com.me.edr.api.v1.model.component.EDRRiskyComponentsListBean;
import com.me.edr.api.v1.model.detection.EDRThreatsSummaryBean;
import com.me.edr.core.detection.beanHandler.EDRComponentSummaryHandler;
import com.me.edr.core.detection.beanHandler.EDRCriticalComponentsHandler;
import com.me.edr.core.detection.beanHandler.EDRThreatsSummaryHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRDashBoardSummaryDetailsController {

    private static Logger logger = Logger.getLogger("EDRDetectionLogger");

    @GET
    @Path("detections/summary")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public EDRThreatsSummaryBean getEDRThreadSummaryDetails(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            EDRThreatsSummaryBean bean = EDRThreatsSummaryHandler.getInstance().getThreatsSummary(customerID, loginId);
            return bean;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting getEDRThreadSummary  Details", e);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while getting getEDRThreadSummary  Details");
        }
    }

    @GET
    @Path("components/summary")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public EDRComponentSummaryBean getEDRComponentsSummeryDetails(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            EDRComponentSummaryBean bean = EDRComponentSummaryHandler.getInstance().getComponentSummary(customerID, loginId);
            return bean;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting getEDRComponentsSummery Details", e);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while getting getEDRComponentsSummery Details");
        }
    }

    @GET
    @Path("riskyComponents")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public EDRRiskyComponentsListBean getTopFiveAffectedComponentsList(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            List componentsList = EDRCriticalComponentsHandler.getInstance().getTopFiveAffectedComponentsList(customerID);
            EDRRiskyComponentsListBean componentsListBean = new EDRRiskyComponentsListBean();
            componentsListBean.setRiskyComponentsList(componentsList);
            return componentsListBean;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting getTopFiveAffectedComponentsList Details", e);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while getting getTopFiveAffectedComponentsList Details");
        }
    }

}
