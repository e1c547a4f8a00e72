/*
 * Accepts a suspicious-event alert by POST, wraps the request and queues it under
 * SuspiciousEventAlert, then replies at once with an empty JSON object.
 */
package com.me.edr.core.detection.servlet;

import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.queue.EDRQueueProcessor;
import com.me.edr.core.servlet.EDRServletRequest;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EDRSuspiciousEventAlertServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger("EDRDetectionLogger");

    @Override
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws IOException {
        EDRServletRequest reqObj = new EDRServletRequest(request);
        // The alert is processed later from the queue, so the reply does not show whether it was
        // handled.
        EDRQueueProcessor.addToQueue(reqObj, "SuspiciousEventAlert");

        SYMClientUtil.writeJsonFormattedResponse(response);
        // The body is always {}, since a new JSONObject has no fields.
        response.getWriter().write(new JSONObject().toString());
    }
}
