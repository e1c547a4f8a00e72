/*
 * Holds one device's summary fields, all as strings, behind plain getters and setters.
 */
package com.me.edr.api.v1.model;

public class DeviceDetailsBean {

    /**
     * Several fields share a single declaration, but each one is a separate String that stays null
     * until its setter runs.
     */
    String deviceName,domainName,ipAddress,nearestRecovery;
    /**
     * componentId and resourceId are held as String, not as numbers, so any numeric handling is
     * left to whoever reads them.
     */
    String componentId;
    String  resourceId,shownTime;
    /**
     * statusVal and componentStatus are independent fields, and setting one does not change the
     * other.
     */
    String statusVal,componentStatus;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getShownTime() {
        return shownTime;
    }

    public void setShownTime(String shownTime) {
        this.shownTime = shownTime;
    }

    public String getStatusVal() {
        return statusVal;
    }

    public void setStatusVal(String statusVal) {
        this.statusVal = statusVal;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getNearestRecovery() {
        return nearestRecovery;
    }

    public void setNearestRecovery(String nearestRecovery) {
        this.nearestRecovery = nearestRecovery;
    }

    public String getComponentStatus() {
        return componentStatus;
    }

    public void setComponentStatus(String componentStatus) {
        this.componentStatus = componentStatus;
    }
}
