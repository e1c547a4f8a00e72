package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonInclude;

// One entry of edr-exclusion.json, the exclusion file the endpoint agent reads;
// path and alert are set only for the detection sources they apply to, and left out otherwise
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MEEDRExclusionJSONBean {
    String type;
    String value;
    String internalName;
    String detectionSource;
    Object[] path;
    Object[] alert;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getDetectionSource() {
        return detectionSource;
    }

    public void setDetectionSource(String detectionSource) {
        this.detectionSource = detectionSource;
    }

    public Object[] getPath() {
        return path;
    }

    public void setPath(Object[] path) {
        this.path = path;
    }

    public Object[] getAlert() {
        return alert;
    }

    public void setAlert(Object[] alert) {
        this.alert = alert;
    }
}
