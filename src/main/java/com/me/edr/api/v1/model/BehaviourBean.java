package com.me.edr.api.v1.model;

public class BehaviourBean {
    String mitreId;
    String mitreName;
    int operation;
    String filePath;
    String eventType;

    public String getMitreId() {
        return mitreId;
    }

    public void setMitreId(String mitreId) {
        this.mitreId = mitreId;
    }

    public String getMitreName() {
        return mitreName;
    }

    public void setMitreName(String mitreName) {
        this.mitreName = mitreName;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }
}
