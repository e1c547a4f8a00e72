/*
 * Holds one parsed incident message: its type, body, customer id and whether it reported success.
 */
package com.me.edr.core.incident.message;

import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRIncidentMessage {

    private static Logger logger = Logger.getLogger("EDRIncidentLogger");
    public String messageType;
    public JSONObject messageBody;
    public Long customerId;
    public boolean isSuccess;

    /**
     * MessageType is required, and getString throws if it is absent. Message may be missing, which
     * leaves messageBody null. Only a Status equal to "failed", in any letter case, clears
     * isSuccess.
     */
    public EDRIncidentMessage(JSONObject messageJSON, Long customerId) {
        isSuccess = true;
        this.messageType = messageJSON.getString("MessageType");
        this.messageBody = messageJSON.optJSONObject("Message");
        this.customerId = customerId;
        String status = messageJSON.optString("Status");
        if (status != null && status.equalsIgnoreCase("failed")) {
            isSuccess = false;
        }
    }

}
