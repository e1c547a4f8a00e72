/*
 * Jackson bean for ransomware protection: integer values under arw_detection and arw_prevention,
 * and an on/off status. toJSONObject gives the org.json form with the same keys, where the boolean
 * status becomes 1 or 0.
 */
package com.me.edr.api.v1.model.preferences;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

public class RansomwarePolicyBean {
    @JsonProperty("arw_detection")
    private int arwDetection;
    @JsonProperty("arw_prevention")
    private int arwPrevention;
    @JsonProperty("status")
    private boolean status;

    @JsonProperty("arw_detection")
    public int getArwDetection() {
        return arwDetection;
    }

    @JsonProperty("arw_detection")
    public void setArwDetection(int arwDetection) {
        this.arwDetection = arwDetection;
    }

    @JsonProperty("arw_prevention")
    public int getArwPrevention() {
        return arwPrevention;
    }

    @JsonProperty("arw_prevention")
    public void setArwPrevention(int arwPrevention) {
        this.arwPrevention = arwPrevention;
    }

    @JsonProperty("status")
    public boolean getStatus() {
        return status;
    }

    @JsonProperty("status")
    public void setStatus(boolean status) {
        this.status = status;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("arw_detection", this.arwDetection);
        jsonObject.put("arw_prevention", this.arwPrevention);
        // For example, status true with detection 1 and prevention 0 gives arw_detection 1,
        // arw_prevention 0, status 1.
        jsonObject.put("status", this.status ? 1 : 0);
        return jsonObject;
    }
}
