/*
 * Jackson bean for ML engine settings: integer detection and prevention values and an on/off
 * status. toJSONObject writes the same three keys for org.json callers but turns status into 1 or
 * 0, while Jackson writes true or false.
 */
package com.me.edr.api.v1.model.preferences;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

public class MLEnginePolicyBean {
    @JsonProperty("ml_detection")
    private int mlDetection;
    @JsonProperty("ml_prevention")
    private int mlPrevention;
    @JsonProperty("status")
    private boolean status;
    
    @JsonProperty("ml_detection")
    public int getMlDetection() {
        return mlDetection;
    }

    @JsonProperty("ml_detection")
    public void setMlDetection(int mlDetection) {
        this.mlDetection = mlDetection;
    }

    @JsonProperty("ml_prevention")
    public int getMlPrevention() {
        return mlPrevention;
    }

    @JsonProperty("ml_prevention")
    public void setMlPrevention(int mlPrevention) {
        this.mlPrevention = mlPrevention;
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
        jsonObject.put("ml_detection", this.mlDetection);
        jsonObject.put("ml_prevention", this.mlPrevention);
        // true becomes 1 and false becomes 0, so readers of this form must compare numbers, not
        // booleans.
        jsonObject.put("status", this.status ? 1 : 0);
        return jsonObject;
    }
}
