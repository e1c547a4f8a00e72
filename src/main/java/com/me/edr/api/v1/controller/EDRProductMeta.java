/*
 * Exposes two per-customer JSON GET endpoints. "edrMeta" combines the add-on status and the
 * license type into one EDRProductMetaBean. "licenseDetails" returns the ARW license details from
 * EDRARWLicenseUtil. Both read the customer ID from the request context outside the try and map
 * any later exception to EDRCOMMON001.
 */
package com.me.edr.api.v1.controller;

import com.me.edr.api.EDRAPIUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.common.EDRProductMetaBean;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;
import com.me.edr.core.license.model.EDRARWLicenseDetails;
import com.me.edr.framework.factory.EDRApiFactoryProvider;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Path("")
public class EDRProductMeta {
    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    // EDR Add-on status
    @Path("edrMeta")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public EDRProductMetaBean getAddonStatus(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            // The same bean is filled in two steps: first the add-on status as an int from the
            // factory-provided add-on API, then populateLicenseType writes the license type into
            // it.
            EDRProductMetaBean meta = new EDRProductMetaBean();
            meta.setAddonStatus(EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID));
            EDRARWLicenseUtil.getInstance().populateLicenseType(meta);
            return meta;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRAddonController", exp);
            throw new EDRAPIException("EDRCOMMON001", "Exception while getting addon Status");
        }
    }

    @Path("licenseDetails")
    @CustomerSegmented(requireCustomerID = true)
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public EDRARWLicenseDetails getArwLicenseDetails(@Context ContainerRequestContext requestContext) throws EDRAPIException {
        Long customerID = EDRAPIUtil.getInstance().getCustomerIdFromRequestContext(requestContext);
        try {
            return EDRARWLicenseUtil.getInstance().getARWLicenseDetails(customerID);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception in Getting ARW- License Details", exp);
            // Unlike the edrMeta endpoint, this error carries only the code and no message.
            throw new EDRAPIException("EDRCOMMON001");
        }
    }
}
