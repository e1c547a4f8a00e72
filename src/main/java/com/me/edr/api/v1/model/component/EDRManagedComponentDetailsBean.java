/*
 * Describes one managed component on a device: its identifiers (component, customer, resource,
 * ud_id), versions, status codes for the component and its agent, network names, and three
 * timestamps. Each timestamp is kept twice, once as a long and once as a string in a separate
 * field, and nothing here links the two, so a caller that sets one must set the other itself or
 * they drift apart. Every member is a plain field accessor with no checks.
 */
package com.me.edr.api.v1.model.component;

public class EDRManagedComponentDetailsBean {
    /**
     * The long and int fields default to 0 when never set, so a zero id or time cannot be told
     * apart from a missing value; the String fields default to null.
     */
    long component_id;
    String component_version;
    String ud_id;
    int component_status;
    long activated_time;
    long status_update_time;
    String remarks;
    long customer_id;
    long last_contact_time;
    long resource_id;
    String agent_version;
    String component_name;
    int agent_status;
    /**
     * These three string fields pair with activated_time, status_update_time and
     * last_contact_time; for example, setting last_contact_time leaves last_contact_time_str
     * unchanged.
     */
    String activated_time_str;
    String status_update_time_str;
    String last_contact_time_str;
    /**
     * ip_address and domain_name are free strings with no format check, so any value, including
     * null or empty, is stored as given.
     */
    String ip_address;
    String domain_name;
	
    public long getComponent_id() {
        return component_id;
    }
    
    public void setComponent_id(long component_id) {
        this.component_id = component_id;
    }
    
    public String getComponent_version() {
        return component_version;
    }
    
    public void setComponent_version(String component_version) {
        this.component_version = component_version;
    }
    
    public String getUd_id() {
        return ud_id;
    }
    
    public void setUd_id(String ud_id) {
        this.ud_id = ud_id;
    }
    
    public int getComponent_status() {
        return component_status;
    }
    
    public void setComponent_status(int component_status) {
        this.component_status = component_status;
    }
    
    public long getActivated_time() {
        return activated_time;
    }
    
    public void setActivated_time(long activated_time) {
        this.activated_time = activated_time;
    }
    
    public long getStatus_update_time() {
        return status_update_time;
    }
    
    public void setStatus_update_time(long status_update_time) {
        this.status_update_time = status_update_time;
    }
    
    public String getRemarks() {
        return remarks;
    }
    
    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
    
    public long getCustomer_id() {
        return customer_id;
    }
    
    public void setCustomer_id(long customer_id) {
        this.customer_id = customer_id;
    }
    
    public long getLast_contact_time() {
        return last_contact_time;
    }
    
    public void setLast_contact_time(long last_contact_time) {
        this.last_contact_time = last_contact_time;
    }
    
    public long getResource_id() {
        return resource_id;
    }
    
    public void setResource_id(long resource_id) {
        this.resource_id = resource_id;
    }
    
    public String getAgent_version() {
        return agent_version;
    }
    
    public void setAgent_version(String agent_version) {
        this.agent_version = agent_version;
    }
    
    public String getComponent_name() {
        return component_name;
    }
    
    public void setComponent_name(String component_name) {
        this.component_name = component_name;
    }
    
    public int getAgent_status() {
        return agent_status;
    }
    
    public void setAgent_status(int agent_status) {
        this.agent_status = agent_status;
    }
    
    public String getActivated_time_str() {
        return activated_time_str;
    }
    
    public void setActivated_time_str(String activated_time_str) {
        this.activated_time_str = activated_time_str;
    }
    
    public String getStatus_update_time_str() {
        return status_update_time_str;
    }
    
    public void setStatus_update_time_str(String status_update_time_str) {
        this.status_update_time_str = status_update_time_str;
    }
    
    public String getLast_contact_time_str() {
        return last_contact_time_str;
    }
    
    public void setLast_contact_time_str(String last_contact_time_str) {
        this.last_contact_time_str = last_contact_time_str;
    }
    
    public String getIp_address() {
        return ip_address;
    }
    
    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }
    
    public String getDomain_name() {
        return domain_name;
    }
    
    public void setDomain_name(String domain_name) {
        this.domain_name = domain_name;
    }
}
