/*
 * Holds license details as a Jackson-bound bean, with every value kept as text or a list of text.
 * Null fields are left out when it is written to JSON, and unknown keys are skipped when it is
 * read. Each field is public and also has a matching getter and setter.
 */
package com.me.edr.core.license.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

/**
 * NON_NULL drops unset fields from the output instead of writing them as null. ignoreUnknown lets
 * payloads with extra keys deserialize without error. The root name "licenseDetails" is applied
 * only when the ObjectMapper has root wrapping enabled.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonRootName("licenseDetails")
public class EDRARWLicenseDetails {

    /**
     * Counts, day totals, flags and dates are all stored as strings, so nothing here parses or
     * checks them.
     */
    public String licenseStatus;
    public String licensePurchased;
    public String activatedBy;
    public String activatedOn;
    public String gracePendingDays;
    public String limitExceeded;
    public List<String> modules;
    /**
     * The JSON key is "selectionFor". Jackson links this field to its getter and setter by name,
     * so the renamed key is used for both reading and writing.
     */
    @JsonProperty("selectionFor")
    public List<String> enableEligibleStatus;
    public String managedComponentsCount;
    public String licenseExpiryDate;

    public String getLicenseStatus() {
        return licenseStatus;
    }

    public void setLicenseStatus(String licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public String getLicensePurchased() {
        return licensePurchased;
    }

    public void setLicensePurchased(String licensePurchased) {
        this.licensePurchased = licensePurchased;
    }

    public String getActivatedBy() {
        return activatedBy;
    }

    public void setActivatedBy(String activatedBy) {
        this.activatedBy = activatedBy;
    }

    public String getActivatedOn() {
        return activatedOn;
    }

    public void setActivatedOn(String activatedOn) {
        this.activatedOn = activatedOn;
    }

    public String getGracePendingDays() {
        return gracePendingDays;
    }

    public void setGracePendingDays(String gracePendingDays) {
        this.gracePendingDays = gracePendingDays;
    }

    public String getLimitExceeded() {
        return limitExceeded;
    }

    public void setLimitExceeded(String limitExceeded) {
        this.limitExceeded = limitExceeded;
    }

    public List<String> getModules() {
        return modules;
    }

    public void setModules(List<String> modules) {
        this.modules = modules;
    }

    /**
     * Returns the stored list itself, so a caller that changes it also changes this object.
     */
    public List<String> getEnableEligibleStatus() {
        return enableEligibleStatus;
    }

    public void setEnableEligibleStatus(List<String> enableEligibleStatus) {
        this.enableEligibleStatus = enableEligibleStatus;
    }

    public String getManagedComponentsCount() {
        return managedComponentsCount;
    }

    public void setManagedComponentsCount(String managedComponentsCount) {
        this.managedComponentsCount = managedComponentsCount;
    }

    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }
}
