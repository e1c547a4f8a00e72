package com.me.edr.api.v1.model.preferences;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

public class BehaviourEnginePolicyBean {
    @JsonProperty("status")
    private boolean status;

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
        jsonObject.put("status", this.status ? 1 : 0);
        return jsonObject;
    }
}
