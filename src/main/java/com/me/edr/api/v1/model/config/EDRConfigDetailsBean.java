package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// What a collection configuration (EDRConfigurationBean) and an exclusion configuration (EDRExclusionConfigBean) share;
// each of them says what its data is
@JsonIgnoreProperties(ignoreUnknown=true)
public abstract class EDRConfigDetailsBean<T> {
    Long customerID;
    Long userID;
    Long configID;
    String configName;
    String configDesc;
    String collectionFileName;
    T data;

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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
