package com.me.edr.api.v1.model.detection;

import java.util.List;

public class EDRDeviceAlertListBeanArray {
    List<EDRDeviceAlertListBean> deviceAlertsList;
    String lastRecoveryAvailable;

    public List<EDRDeviceAlertListBean> getDeviceAlertsList() {
        return deviceAlertsList;
    }

    public void setDeviceAlertsList(List<EDRDeviceAlertListBean> deviceAlertsList) {
        this.deviceAlertsList = deviceAlertsList;
    }

    public String getLastRecoveryAvailable() {
        return lastRecoveryAvailable;
    }

    public void setLastRecoveryAvailable(String lastRecoveryAvailable) {
        this.lastRecoveryAvailable = lastRecoveryAvailable;
    }
}
