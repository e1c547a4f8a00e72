/*
 * Handles POSTed EDR component check-in requests. The request body is parsed into an
 * EDRServletRequest, and the ComponentId it carries is checked against the caller's scope. Only
 * then is the message passed to EDRCommandHandler together with the customer ID. Either way, a
 * JSON object is logged and written back as the response body.
 */
package com.me.edr.core.command.servlet;

import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.command.EDRCommandHandler;
import com.me.edr.core.servlet.EDRServletRequest;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EDRCheckInServlet extends HttpServlet
{
    private static Logger logger = Logger.getLogger("EDRCheckInLogger");
    
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
    	final EDRServletRequest edrRequest = new EDRServletRequest(request);
    	JSONObject responseJSON = null;
    	logger.log(Level.INFO, "EDR Component Registration request - Checkin Servlet: {0}", new Object[] { edrRequest.requestData });
		// optLong yields 0 when ComponentId is absent, so a request without an ID is still
		// validated, as a one-element list holding 0.
		if (!EDRApiFactoryProvider.getEDRUtilAPI().validateUVH(Collections.singletonList(edrRequest.requestData.optLong("ComponentId")))) {
		responseJSON = new JSONObject();
		// The failure reply echoes the request's MessageType, and getString throws if that key is
		// missing.
		responseJSON.put("MessageType", edrRequest.requestData.getString("MessageType"));
		responseJSON.put("Status", (Object)"failed");
		responseJSON.put("MessageResponse", (Object)"The ComponentId is out of the user scope");
		}else {
        responseJSON = EDRCommandHandler.getInstance().processCommand(edrRequest.requestData, edrRequest.getCustomerId());
		}
    logger.log(Level.INFO, "EDR Component Registration response: {0}", new Object[] { responseJSON });
    	SYMClientUtil.writeJsonFormattedResponse(response);
    	response.getWriter().write(responseJSON.toString());
    }
}
