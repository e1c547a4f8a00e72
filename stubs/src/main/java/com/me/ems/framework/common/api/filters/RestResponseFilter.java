/* Stand-in for the host server's RestResponseFilter: once a REST response is ready, forgets the current login that
 * RestAuthenticationFilter set for the request's thread. */
package com.me.ems.framework.common.api.filters;

import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

@Provider
public class RestResponseFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        AuthUtilAccessAPI.clearCurrentLogin();
    }
}
