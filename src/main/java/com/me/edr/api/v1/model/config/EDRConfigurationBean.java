package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class EDRConfigurationBean {
    Long customerID;
    Long userID;
    Long configID;
    String configName;
    String configDesc;
    String collectionFileName;
    List<Object> data;

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Long getConfigID() {
        return configID;
    }

    public void setConfigID(Long configID) {
        this.configID = configID;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getConfigDesc() {
        return configDesc;
    }

    public void setConfigDesc(String configDesc) {
        this.configDesc = configDesc;
    }

    public String getCollectionFileName() {
        return collectionFileName;
    }

    public void setCollectionFileName(String collectionFileName) {
        this.collectionFileName = collectionFileName;
    }

    // Each element is one exclusion as a JSON object (a Map)
    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }
}
