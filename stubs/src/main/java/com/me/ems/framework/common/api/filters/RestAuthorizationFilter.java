/* Stand-in for the host server's RestAuthorizationFilter: a method marked @CustomerSegmented(requireCustomerID = true)
 * needs one customer; for MSP that is the X-Customer header, which must be a customer id, else 400.
 * On premise the default customer is used, so nothing is required. */
package com.me.ems.framework.common.api.filters;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.lang.reflect.Method;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(Priorities.AUTHORIZATION)
public class RestAuthorizationFilter implements ContainerRequestFilter {

    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext requestContext) {
        Method method = resourceInfo.getResourceMethod();
        CustomerSegmented segmented = method == null ? null : method.getAnnotation(CustomerSegmented.class);
        if (segmented == null || !segmented.requireCustomerID() || !CustomerInfoUtil.getInstance().isMSP()) {
            return;
        }
        Object customer = requestContext.getProperty(RestAuthenticationFilter.CUSTOMER_HEADER);
        if (customer == null || !customer.toString().matches("\\d+")) {
            requestContext.abortWith(RestExceptionMapper.errorResponse(Response.Status.BAD_REQUEST,
                    "Header " + RestAuthenticationFilter.CUSTOMER_HEADER + " must give a customer id"));
        }
    }
}
