/*
 * Holds selective policy settings for one customer: detection and prevention values under the arw
 * and ml prefixes. Every field is a boxed type, so a key absent from the JSON stays null and can
 * be told apart from 0, and unknown keys are skipped.
 */
package com.me.edr.api.v1.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class EDRSelectivePolicyBean {

    /**
     * Unboxing any getter result into a primitive int or long throws NullPointerException when
     * that value was never set.
     */
    Long customerId;
    Integer arw_detection;
    Integer arw_prevention;
    Integer ml_detection;
    Integer ml_prevention;
    
    public Long getCustomerId() {
        return customerId;
    }
    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }
    public Integer getArw_detection() {
        return arw_detection;
    }
    public void setArw_detection(Integer arw_detection) {
        this.arw_detection = arw_detection;
    }
    public Integer getArw_prevention() {
        return arw_prevention;
    }
    public void setArw_prevention(Integer arw_prevention) {
        this.arw_prevention = arw_prevention;
    }
    public Integer getMl_detection() {
        return ml_detection;
    }
    public void setMl_detection(Integer ml_detection) {
        this.ml_detection = ml_detection;
    }
    public Integer getMl_prevention() {
        return ml_prevention;
    }
    public void setMl_prevention(Integer ml_prevention) {
        this.ml_prevention = ml_prevention;
    }
}
