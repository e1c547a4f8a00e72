package com.me.edr.api.v1.model.component;

import java.util.ArrayList;
import java.util.List;

public class EDRDeviceIsolationBean {
    List<Long> componentIds = new ArrayList<Long>();
    boolean isIsolation;
    List<String> allowedIP;
    String remarks;

    public List<Long> getComponentIds() {
        return componentIds;
    }

    public void setComponentIds(List<Long> componentIds) {
        this.componentIds = componentIds;
    }

    public boolean getIsIsolation() {
        return isIsolation;
    }

    public void setIsIsolation(boolean isIsolation) {
        this.isIsolation = isIsolation;
    }

    public List<String> getAllowedIP() {
        return allowedIP;
    }

    public void setAllowedIP(List<String> allowedIP) {
        this.allowedIP = allowedIP;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
