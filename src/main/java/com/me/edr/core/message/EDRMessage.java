/*
 * Parses one agent JSON message into public fields for the handler classes, filling in defaults
 * for optional keys and turning the Status string into a success flag.
 */
package com.me.edr.core.message;

import java.util.logging.Logger;

import org.json.JSONObject;

public class EDRMessage {

    private static Logger logger = Logger.getLogger("EDRComponentRegistrationLogger");
    public String messageType;
    public JSONObject messageBody;
    public String UDID;
    public Long componentId;
    public int alertVersion;
    public Long customerId;
    /**
     * Starts true, so a missing or unrecognised Status counts as success; only "failed", in any
     * letter case, clears it.
     */
    public boolean isSuccess = true;
    public String eventUUID;
    public String processUUID;
    public EDRMessage (JSONObject messageJSON, Long customerId) {
        // getString throws a JSONException when MessageType is absent or not a string, so
        // construction fails for such input; the other keys use opt* calls, giving null for no
        // Message object, an empty string for UDID, and 0 for ComponentId and AlertVersion.
        this.messageType = messageJSON.getString(EDRMessageConstants.MESSAGE_TYPE);
        this.messageBody = messageJSON.optJSONObject(EDRMessageConstants.MESSAGE);
        this.UDID = messageJSON.optString(EDRMessageConstants.UDID);
        this.componentId = messageJSON.optLong(EDRMessageConstants.COMPONENT_ID);
        this.alertVersion = messageJSON.optInt(EDRMessageConstants.ALERT_VERSION);
        this.customerId = customerId;
        String status = messageJSON.optString(EDRMessageConstants.STATUS);
        if(status != null && status.equalsIgnoreCase(EDRMessageConstants.FAILED_STATUS)){
            isSuccess=false;
        }
        // Without a Message object processUUID stays null; with one but no SuspProcessUUID key it
        // becomes an empty string.
        if (messageBody != null) {
            processUUID = messageBody.optString("SuspProcessUUID");
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Agent Suspicious Alert Message{");
        sb.append("messageType='").append(messageType).append('\'');
        sb.append(", messageBody=").append(messageBody);
        sb.append(", UDID='").append(UDID).append('\'');
        sb.append(", componentId=").append(componentId);
        sb.append(", customerId=").append(customerId);
        sb.append(", isSuccess=").append(isSuccess);
        sb.append(", eventUUID='").append(eventUUID).append('\'');
        sb.append(", processUUID='").append(processUUID).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
