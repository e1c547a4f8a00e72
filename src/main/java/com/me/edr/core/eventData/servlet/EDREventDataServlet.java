/*
 * Receives event-data POST requests and passes them to EDREventDataHandler. It writes the
 * handler's status JSON, either {"status": "success"} or {"status": "failure"}, back as the
 * response body.
 */
package com.me.edr.core.eventData.servlet;

import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.eventData.handler.EDREventDataHandler;
import com.me.edr.core.servlet.EDRServletRequest;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EDREventDataServlet extends HttpServlet{
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        
        EDRServletRequest servletRequest = new EDRServletRequest(request);
        JSONObject jsonObject = (new EDREventDataHandler()).processEventDataMessage(servletRequest);
        
        // JSON response headers are set before the writer is obtained and the body is written.
        SYMClientUtil.writeJsonFormattedResponse(response);
        response.getWriter().write(jsonObject.toString());
    }
}
