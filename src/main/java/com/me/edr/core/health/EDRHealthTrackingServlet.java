/*
 * Accepts health tracking posts. The request is wrapped in EDRServletRequest and queued under the
 * "HealthTracking" type, the same name EventLogHandler maps to a failure remark, and then an empty
 * JSON object is written back.
 */
package com.me.edr.core.health;

import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.queue.EDRQueueProcessor;
import com.me.edr.core.servlet.EDRServletRequest;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EDRHealthTrackingServlet extends HttpServlet
{
    private static Logger logger = Logger.getLogger("EDRHealthLogger");

    @Override
    public void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException
    {
        EDRServletRequest servletRequest = new EDRServletRequest(httpServletRequest);
        // The request is queued before the reply is written, so the client receives {} regardless
        // of how the queued report is later handled.
        EDRQueueProcessor.addToQueue(servletRequest, "HealthTracking");
        SYMClientUtil.writeJsonFormattedResponse(httpServletResponse);
        httpServletResponse.getWriter().write(new JSONObject().toString());
    }
}
