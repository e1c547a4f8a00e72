/* Stand-in for the host server's CommonController, the REST resource every module mount carries: here it only
 * answers who the signed-in user of the request is (GET common/user). */
package com.me.ems.framework.common.api.v1.controller;

import com.me.ems.framework.uac.api.v1.model.User;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

@Path("common")
public class CommonController {

    @GET
    @Path("user")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> getUser(@Context SecurityContext securityContext) {
        User user = (User) securityContext.getUserPrincipal();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("name", user.getName());
        result.put("user_id", user.getUserID());
        result.put("roles", user.getAllRoles());
        return result;
    }
}
