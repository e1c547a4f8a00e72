/* Stand-in for the host server's CommonController, the REST resource every module mount carries: the module calls
 * none of its resources, so here it has none. */
package com.me.ems.framework.common.api.v1.controller;

import javax.ws.rs.Path;

@Path("common")
public class CommonController {
}
