/*
 * Describes a request to apply a selective policy to targets: a config id, a target type code,
 * lists of resource and group ids to add or remove, and the policy itself. Jackson skips unknown
 * keys, and the annotated getter binds the policy to the JSON key "policy" for both reading and
 * writing.
 */
package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class EDRSelectiveEnableConfigBean {
    /**
     * configID and targetType are primitives, so a missing key leaves them at 0.
     */
    long configID;
    int targetType;
    /**
     * The four lists start empty, so an absent key leaves an empty list instead of null and
     * callers can iterate without a null check; an explicit null in the data still replaces the
     * list through its setter.
     */
    List<Long> targetResources=new ArrayList<Long>();
    List<Long> targetGroups=new ArrayList<Long>();
    List<Long> removeTargetResources=new ArrayList<Long>();
    List<Long> removeTargetGroups=new ArrayList<Long>();
    EDRSelectivePolicyBean policyBean;
    
    @JsonProperty("policy")
    public EDRSelectivePolicyBean getPolicyBean() {
        return policyBean;
    }

    public void setPolicyBean(EDRSelectivePolicyBean policyBean) {
        this.policyBean = policyBean;
    }
    
    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public List<Long> getTargetResources() {
        return targetResources;
    }

    public void setTargetResources(List<Long> targetResources) {
        this.targetResources = targetResources;
    }

    public List<Long> getTargetGroups() {
        return targetGroups;
    }

    public void setTargetGroups(List<Long> targetGroups) {
        this.targetGroups = targetGroups;
    }

    public List<Long> getRemoveTargetResources() {
        return removeTargetResources;
    }

    public void setRemoveTargetResources(List<Long> removeTargetResources) {
        this.removeTargetResources = removeTargetResources;
    }

    public List<Long> getRemoveTargetGroups() {
        return removeTargetGroups;
    }

    public void setRemoveTargetGroups(List<Long> removeTargetGroups) {
        this.removeTargetGroups = removeTargetGroups;
    }

    public long getConfigID() {
        return configID;
    }

    public void setConfigID(long configID) {
        this.configID = configID;
    }
}
