/*
 * Holds a customer's arw detection, prevention and popup settings as ints, and turns the three
 * settings into a JSONObject.
 */
package com.me.edr.api.v1.model;

import org.json.JSONObject;

public class EDRPolicyBean {
    Long customerId;
    /**
     * The int settings default to 0 when they are never set.
     */
    int arw_detection;
    int arw_prevention;
    int arw_ui_popup;

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public int getArw_detection() {
        return arw_detection;
    }

    public void setArw_detection(int arw_detection) {
        this.arw_detection = arw_detection;
    }

    public int getArw_prevention() {
        return arw_prevention;
    }

    public void setArw_prevention(int arw_prevention) {
        this.arw_prevention = arw_prevention;
    }

    public int getArw_ui_popup() {
        return arw_ui_popup;
    }

    public void setArw_ui_popup(int arw_ui_popup) {
        this.arw_ui_popup = arw_ui_popup;
    }

    /**
     * Builds JSON with exactly three keys. customerId is left out, and arw_ui_popup is written
     * under the key arw_popupui. For detection 1, prevention 0 and popup 1, the result holds
     * arw_detection 1, arw_prevention 0 and arw_popupui 1.
     */
    public JSONObject toJSONObject(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("arw_detection",arw_detection);
        jsonObject.put("arw_prevention",arw_prevention);
        jsonObject.put("arw_popupui",arw_ui_popup);
        return jsonObject;
    }
}
