package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIErrorCodes;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.core.detection.beanHandler.EDRSummaryHandler;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRDomainsController {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    @GET
    @Path("domains")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    public Map getDomainsList(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        Long loginId = EDRAPIUtil.getInstance().getLoginIdFromReq(requestContext);
        try {
            List domains = EDRSummaryHandler.getInstance().getDomainsList(customerID, loginId);
            return new HashMap<String, List>() {{
                put("domainlist", domains);
            }};
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while EDR Domains list", e);
            throw new EDRAPIException(EDRAPIErrorCodes.INTERNAL_SERVER_ERROR, "Exception while EDR Domains list");
        }
    }
}
