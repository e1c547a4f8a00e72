/*
 * Holds protection preferences as three policy sub-beans, which Jackson reads and writes under
 * behaviourEngine, ransomware and mlEngine, plus customer, user and popup values that Jackson
 * skips. toJSONObject builds a separate org.json form by asking each sub-bean for its own JSON and
 * adding the popup value.
 */
package com.me.edr.api.v1.model.preferences;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EDRPreferencesBean {

    /**
     * The ids are ignored by Jackson in both directions, so code must set them; they never come
     * from a request body.
     */
    @JsonIgnore
    Long customerId;
    @JsonIgnore
    Long userId;
    /**
     * Hidden from Jackson but written by toJSONObject under the key popup; it defaults to 0.
     */
    @JsonIgnore
    int ngav_ui_popup;


    @JsonProperty("behaviourEngine")
    BehaviourEnginePolicyBean behaviourEnginePolicy = new BehaviourEnginePolicyBean();

    @JsonProperty("ransomware")
    RansomwarePolicyBean ransomwarePolicyBean = new RansomwarePolicyBean();

    @JsonProperty("mlEngine")
    MLEnginePolicyBean mlEnginePolicyBean = new MLEnginePolicyBean();

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public int getNgav_ui_popup() {
        return ngav_ui_popup;
    }

    public void setNgav_ui_popup(int ngav_ui_popup) {
        this.ngav_ui_popup = ngav_ui_popup;
    }

    public BehaviourEnginePolicyBean getBehaviourEnginePolicy() {
        return behaviourEnginePolicy;
    }

    public void setBehaviourEnginePolicy(BehaviourEnginePolicyBean behaviourEnginePolicy) {
        this.behaviourEnginePolicy = behaviourEnginePolicy;
    }
    
    public RansomwarePolicyBean getRansomwarePolicyBean() {
        return ransomwarePolicyBean;
    }

    public void setRansomwarePolicyBean(RansomwarePolicyBean ransomwarePolicyBean) {
        this.ransomwarePolicyBean = ransomwarePolicyBean;
    }
    
    public MLEnginePolicyBean getMlEnginePolicyBean() {
        return mlEnginePolicyBean;
    }

    public void setMlEnginePolicyBean(MLEnginePolicyBean mlEnginePolicyBean) {
        this.mlEnginePolicyBean = mlEnginePolicyBean;
    }

    /**
     * Unlike the Jackson form, this includes popup and writes the ML and ransomware status flags
     * as 1 or 0. For example, ngav_ui_popup 1 yields popup:1 beside the three nested objects.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("behaviourEngine", this.behaviourEnginePolicy.toJSONObject());
        jsonObject.put("mlEngine", this.mlEnginePolicyBean.toJSONObject());
        jsonObject.put("ransomware", this.ransomwarePolicyBean.toJSONObject());
        jsonObject.put("popup", this.ngav_ui_popup);
        return jsonObject;
    }
}
