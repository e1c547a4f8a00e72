/* Stand-in for the host server's RestExceptionMapper: an APIException becomes its HTTP status and a JSON body
 * {"code","message"}; a JAX-RS error keeps its own status; any other exception is a 500. */
package com.me.ems.framework.common.api.filters;

import com.me.ems.framework.common.api.utils.APIException;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.json.JSONObject;

@Provider
public class RestExceptionMapper implements ExceptionMapper<Throwable> {

    private static final Logger logger = Logger.getLogger(RestExceptionMapper.class.getName());

    @Override
    public Response toResponse(Throwable exception) {
        if (exception instanceof APIException) {
            APIException apiException = (APIException) exception;
            logger.log(Level.INFO, "REST request failed: {0}", apiException.toJSONObject());
            return Response.status(apiException.getHttpStatus()).type(MediaType.APPLICATION_JSON)
                    .entity(apiException.toJSONObject().toString()).build();
        }
        if (exception instanceof WebApplicationException) {
            Response.StatusType status = ((WebApplicationException) exception).getResponse().getStatusInfo();
            return errorResponse(status, exception.getMessage());
        }
        logger.log(Level.SEVERE, "REST request failed", exception);
        return errorResponse(Response.Status.INTERNAL_SERVER_ERROR, null);
    }

    static Response errorResponse(Response.StatusType status, String message) {
        JSONObject body = new JSONObject();
        body.put("code", status.toEnum() != null ? status.toEnum().name() : String.valueOf(status.getStatusCode()));
        body.put("message", message != null ? message : status.getReasonPhrase());
        return Response.status(status).type(MediaType.APPLICATION_JSON).entity(body.toString()).build();
    }
}
