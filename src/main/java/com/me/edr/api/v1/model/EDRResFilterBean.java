/*
 * Carries five lists of EDRLazyLoadObjectArray entries, one list for each resource filter
 * category, bound to JSON by Jackson.
 */
package com.me.edr.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class EDRResFilterBean {

    /**
     * Each JsonProperty value repeats its field name, so the JSON keys stay domains, osName,
     * remoteOffice, platform and groupCategory even if a field or accessor is renamed.
     */
    @JsonProperty("domains")
    private List<EDRLazyLoadObjectArray> domains;

    @JsonProperty("osName")
    private List<EDRLazyLoadObjectArray> osName;

    @JsonProperty("remoteOffice")
    private List<EDRLazyLoadObjectArray> remoteOffice;

    @JsonProperty("platform")
    private List<EDRLazyLoadObjectArray> platform;

    @JsonProperty("groupCategory")
    private List<EDRLazyLoadObjectArray> groupCategory;

    /**
     * Each getter returns the stored list itself, so a caller that changes it changes the bean. A
     * category missing from the input stays null.
     */
    public List<EDRLazyLoadObjectArray> getDomains() {
        return domains;
    }

    public void setDomains(List<EDRLazyLoadObjectArray> domains) {
        this.domains = domains;
    }

    public List<EDRLazyLoadObjectArray> getOsName() {
        return osName;
    }

    public void setOsName(List<EDRLazyLoadObjectArray> osName) {
        this.osName = osName;
    }

    public List<EDRLazyLoadObjectArray> getRemoteOffice() {
        return remoteOffice;
    }

    public void setRemoteOffice(List<EDRLazyLoadObjectArray> remoteOffice) {
        this.remoteOffice = remoteOffice;
    }

    public List<EDRLazyLoadObjectArray> getPlatform() {
        return platform;
    }

    public void setPlatform(List<EDRLazyLoadObjectArray> platform) {
        this.platform = platform;
    }

    public List<EDRLazyLoadObjectArray> getGroupCategory() {
        return groupCategory;
    }

    public void setGroupCategory(List<EDRLazyLoadObjectArray> groupCategory) {
        this.groupCategory = groupCategory;
    }
}
