package com.me.edr.core.detectioncollector.scheduler;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.util.EDRHttpUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends the verdict given to an incident (false or true positive) to the detection-collector server, whose address is
 * the key "edrdetectioncollectorurl" of conf/EDR/edr-config.properties. Callers send only with the admin's consent.
 */
public class EDRDetectionCollectorUtil {

    private static Logger logger = Logger.getLogger("EDRIncidentLogger");
    public static final String DETECTION_COLLECTOR_URL = "edrdetectioncollectorurl";
    private static final int FALSE_POSITIVE = 2;
    private static EDRDetectionCollectorUtil util = null;

    public static EDRDetectionCollectorUtil getInstance() {
        if (util == null) {
            util = new EDRDetectionCollectorUtil();
        }
        return util;
    }

    /** Returns true when the collector accepted the status. */
    public boolean sendMalwareStatus(JSONObject ticketJSON) {
        try {
            String url = EDRHttpUtil.getConfigProperty(DETECTION_COLLECTOR_URL);
            if (url == null) {
                logger.log(Level.WARNING, "No detection collector address ({0}) in edr-config.properties; status of incident {1} not sent", new Object[]{DETECTION_COLLECTOR_URL, ticketJSON.opt("incidentId")});
                return false;
            }
            int ticketStatus = ticketJSON.getInt("ticketStatus");
            JSONObject status = new JSONObject();
            status.put("incidentId", ticketJSON.get("incidentId"));
            status.put("ticketStatus", ticketStatus);
            status.put("verdict", ticketStatus == FALSE_POSITIVE ? "FalsePositive" : "TruePositive");
            status.putOpt("suspTicketType", ticketJSON.opt("suspTicketType"));
            status.putOpt("action", ticketJSON.opt("action"));
            status.put("reportedTime", SyMUtil.getCurrentTime());
            int code = EDRHttpUtil.postJson(url, status);
            logger.log(Level.INFO, "Malware status of incident {0} sent to the detection collector: HTTP {1}", new Object[]{status.get("incidentId"), code});
            return code >= 200 && code < 300;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while sending the malware status to the detection collector", e);
            return false;
        }
    }
}
