package com.me.edr.framework;

import com.me.edr.core.util.EDRHttpUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * EDR_AGENT_REQUEST_API on premise: wakes an agent through the notification server whose address is the key
 * "edrnotificationserverurl" of conf/EDR/edr-config.properties. Without that address the caller falls back to the
 * wake-up files agents poll under client-data.
 */
public class EDROnPremiseAgentRequest implements EDRAgentRequestInterface {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    public static final String NOTIFICATION_SERVER_URL = "edrnotificationserverurl";

    @Override
    public boolean isNSEnabled() throws Exception {
        return EDRHttpUtil.getConfigProperty(NOTIFICATION_SERVER_URL) != null;
    }

    /** Asks the notification server to push the application request (e.g. "EDR_CHECKIN") to the resource; true when it accepted. */
    @Override
    public boolean executeApplicationNIO(Long resourceId, String applicationType, Object taskProperties) throws Exception {
        String url = EDRHttpUtil.getConfigProperty(NOTIFICATION_SERVER_URL);
        if (url == null) {
            return false;
        }
        JSONObject request = new JSONObject().put("resourceId", resourceId).put("applicationType", applicationType);
        if (taskProperties != null) {
            request.put("taskProperties", taskProperties instanceof Map ? new JSONObject((Map) taskProperties) : String.valueOf(taskProperties));
        }
        int code = EDRHttpUtil.postJson(url, request);
        logger.log(Level.INFO, "Notification server answered HTTP {0} for {1} of resource {2}", new Object[]{code, applicationType, resourceId});
        return code >= 200 && code < 300;
    }
}
