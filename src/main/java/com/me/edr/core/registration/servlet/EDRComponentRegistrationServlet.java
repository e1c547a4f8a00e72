/*
 * Handles POST messages from EDR components. It logs a reduced copy of the request and checks the
 * ComponentId and the Message's resource_id with validateUVH. If they pass, EDRMessageHandler
 * processes the full request data for the request's customer and builds the reply. Otherwise a
 * failure reply is built here. Either way the reply is logged and written as the JSON response
 * body.
 */
package com.me.edr.core.registration.servlet;

import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.message.EDRMessageHandler;
import com.me.edr.core.servlet.EDRServletRequest;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EDRComponentRegistrationServlet extends HttpServlet{
	private static Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		EDRServletRequest servletRequest = new EDRServletRequest(request);
				logger.log(Level.INFO, "EDR Component Registration request - Reg Servlet: {0}", new Object[]{
            getSanitizedJSONForLog(servletRequest)
        });
		JSONObject responseJSON;
		List<Long> uvhList=new ArrayList();
		// Missing ids fall back to -1, and the list holds the component id first, then the
		// resource id. The request must carry a Message object, because getJSONObject throws when
		// it is absent.
		uvhList.add(servletRequest.requestData.optLong("ComponentId",-1));
        uvhList.add(servletRequest.requestData.getJSONObject("Message").optLong("resource_id",-1));
        if(EDRApiFactoryProvider.getEDRUtilAPI().validateUVH(uvhList)){
			responseJSON = new EDRMessageHandler().processEDRMessage(servletRequest.requestData, servletRequest.getCustomerId());
		}
		else { 
			responseJSON=new JSONObject();
			// The failure reply echoes the request's MessageType, which must be present because
			// getString throws otherwise.
			responseJSON.put("MessageType", servletRequest.requestData.getString("MessageType"));
			responseJSON.put("Status", "failed");
			responseJSON.put("MessageResponse", "The ComponentId is out of the user scope");
		}
		logger.log(Level.INFO, "EDR Component Registration response: {0}", new Object[]{
            responseJSON
        });
		SYMClientUtil.writeJsonFormattedResponse(response);
		response.getWriter().write(responseJSON.toString());
		
	
	}
	
	/**
	 * Builds a log-only copy holding just ComponentId, MessageType and a non-zero resource_id, so
	 * the rest of the message body stays out of the log. optLong gives 0 for an absent
	 * resource_id, so it is then left out.
	 */
	private JSONObject getSanitizedJSONForLog(EDRServletRequest servletRequest) {
        String ComponentId = servletRequest.requestData.optString("ComponentId");
        String messageType = servletRequest.requestData.optString("MessageType");
        Long resourceId = servletRequest.requestData.optJSONObject("Message").optLong("resource_id");
        JSONObject requestJSON=new JSONObject();
        if(resourceId!=0 && resourceId!=null){
        	requestJSON.put("resourceId", resourceId);
		}
        requestJSON.put("MessageType", messageType);
        requestJSON.put("ComponentId", ComponentId);
        return requestJSON;
	}
}
