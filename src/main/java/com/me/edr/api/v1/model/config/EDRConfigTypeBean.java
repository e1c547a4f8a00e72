package com.me.edr.api.v1.model.config;

public class EDRConfigTypeBean {
    Long configTypeID;
    Long customerID;
    String configName;
    String configDesc;
    String configFolderName;
    String configFileName;
    Boolean singleton;

    public Long getConfigTypeID() {
        return configTypeID;
    }

    public void setConfigTypeID(Long configTypeID) {
        this.configTypeID = configTypeID;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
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

    public String getConfigFolderName() {
        return configFolderName;
    }

    public void setConfigFolderName(String configFolderName) {
        this.configFolderName = configFolderName;
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public void setConfigFileName(String configFileName) {
        this.configFileName = configFileName;
    }

    public Boolean getSingleton() {
        return singleton;
    }

    public void setSingleton(Boolean singleton) {
        this.singleton = singleton;
    }
}
