package com.me.edr.api.v1.model.detection;

public class EDRDeviceAlertListBean {
    Long alert_id;
    String alert_name;
    String alert_raised_time;
    String process_started_time;

    public Long getAlert_id() {
        return alert_id;
    }

    public void setAlert_id(Long alert_id) {
        this.alert_id = alert_id;
    }

    public String getAlert_name() {
        return alert_name;
    }

    public void setAlert_name(String alert_name) {
        this.alert_name = alert_name;
    }

    public String getAlert_raised_time() {
        return alert_raised_time;
    }

    public void setAlert_raised_time(String alert_raised_time) {
        this.alert_raised_time = alert_raised_time;
    }

    public String getProcess_started_time() {
        return process_started_time;
    }

    public void setProcess_started_time(String process_started_time) {
        this.process_started_time = process_started_time;
    }
}
