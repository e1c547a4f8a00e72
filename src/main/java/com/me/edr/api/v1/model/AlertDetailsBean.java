/*
 * Holds one alert's display fields as plain strings with getters and setters, and has no logic or
 * validation.
 */
package com.me.edr.api.v1.model;

public class AlertDetailsBean {

    /**
     * The fields are package-private, so other classes in this package can read and write them
     * without the accessors. Each stays null until it is set.
     */
    String actionTaken;
    /**
     * reportedTime and processTreeAvailable are held as text. The bean does no date formatting and
     * no flag parsing on them, and returns whatever string was set.
     */
    String reportedTime;
    /**
     * netBoisName is the name the accessors use as well, so a JSON mapper that follows getter
     * names will expose it under that spelling.
     */
    String netBoisName;
    String alertName;
    String processTreeAvailable;
    String alertType;
    String alertId;
    String mainProcessEventId;
    String deviceName;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getMainProcessEventId() {
        return mainProcessEventId;
    }

    public void setMainProcessEventId(String mainProcessEventId) {
        this.mainProcessEventId = mainProcessEventId;
    }

    public String getAlertId() {
        return alertId;
    }

    public void setAlertId(String alertId) {
        this.alertId = alertId;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public String getProcessTreeAvailable() {
        return processTreeAvailable;
    }

    public void setProcessTreeAvailable(String processTreeAvailable) {
        this.processTreeAvailable = processTreeAvailable;
    }

    public String getAlertName() {
        return alertName;
    }

    public void setAlertName(String alertName) {
        this.alertName = alertName;
    }

    public String getActionTaken() {
        return actionTaken;
    }

    public void setActionTaken(String actionTaken) {
        this.actionTaken = actionTaken;
    }

    public String getReportedTime() {
        return reportedTime;
    }

    public void setReportedTime(String reportedTime) {
        this.reportedTime = reportedTime;
    }

    public String getNetBoisName() {
        return netBoisName;
    }

    public void setNetBoisName(String netBoisName) {
        this.netBoisName = netBoisName;
    }



}
