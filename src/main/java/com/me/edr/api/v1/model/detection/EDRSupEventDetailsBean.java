/*
 * Bundles the details of one suspicious event. It holds numeric status and action codes, three
 * times kept both as long values and as preformatted strings, the device's name, domain and
 * address, a nested process event bean, a map of parent details and a list of integer reason
 * codes. It is a plain mutable bean, and nothing here keeps a time value in step with its string
 * form.
 */
package com.me.edr.api.v1.model.detection;

import java.util.ArrayList;
import java.util.Map;

public class EDRSupEventDetailsBean {

	/**
	 * The primitive fields default to 0 when never set, so 0 cannot be told apart from an unset
	 * value; the boxed ones, nearestRecovery and blockUnblock, start as null.
	 */
	long sup_event_id;
	int attack_status;
	int event_status;
	int agent_action;
	int priority_rating;
	long restore_point;
	/**
	 * Each long time has a matching _str field, and the setters are independent, so a caller that
	 * updates one must update the other itself.
	 */
	long detection_time;
	long reported_time;
	String restore_point_str;
	String detection_time_str;
	String reported_time_str;
	/**
	 * The nested bean is held by reference, and the getter returns that same object, so changes
	 * made through it show up here.
	 */
	EDRProcessEventDetailsBean process_event_details;
	/**
	 * This is a raw Map, so its key and value types are not checked at compile time.
	 */
	Map parent_details;
	int status;
	String deviceName;
	String domainName;
	String ipAddress;
	Long nearestRecovery;
	Boolean blockUnblock;
	/**
	 * getSup_reason returns the stored list itself, and the setter accepts null.
	 */
	ArrayList<Integer> sup_reason;
	String last_process_start_time;

	public String getLast_process_start_time() {
		return last_process_start_time;
	}

	public void setLast_process_start_time(String last_process_start_time) {
		this.last_process_start_time = last_process_start_time;
	}

	public ArrayList<Integer> getSup_reason() {
		return sup_reason;
	}

	public void setSup_reason(ArrayList<Integer> sup_reason) {
		this.sup_reason = sup_reason;
	}
	
	public long getSup_event_id() {
		return sup_event_id;
	}
	public void setSup_event_id(long sup_event_id) {
		this.sup_event_id = sup_event_id;
	}
	public int getAttack_status() {
		return attack_status;
	}
	public void setAttack_status(int attack_status) {
		this.attack_status = attack_status;
	}
	public int getEvent_status() {
		return event_status;
	}
	public void setEvent_status(int event_status) {
		this.event_status = event_status;
	}
	public int getAgent_action() {
		return agent_action;
	}
	public void setAgent_action(int agent_action) {
		this.agent_action = agent_action;
	}
	public int getPriority_rating() {
		return priority_rating;
	}
	public void setPriority_rating(int priority_rating) {
		this.priority_rating = priority_rating;
	}
	public long getRestore_point() {
		return restore_point;
	}
	public void setRestore_point(long restore_point) {
		this.restore_point = restore_point;
	}
	public long getDetection_time() {
		return detection_time;
	}
	public void setDetection_time(long detection_time) {
		this.detection_time = detection_time;
	}
	public long getReported_time() {
		return reported_time;
	}
	public void setReported_time(long reported_time) {
		this.reported_time = reported_time;
	}
	public String getRestore_point_str() {
		return restore_point_str;
	}
	public void setRestore_point_str(String restore_point_str) {
		this.restore_point_str = restore_point_str;
	}
	public String getDetection_time_str() {
		return detection_time_str;
	}
	public void setDetection_time_str(String detection_time_str) {
		this.detection_time_str = detection_time_str;
	}
	public String getReported_time_str() {
		return reported_time_str;
	}
	public void setReported_time_str(String reported_time_str) {
		this.reported_time_str = reported_time_str;
	}
	public EDRProcessEventDetailsBean getProcess_event_details() {
		return process_event_details;
	}
	public void setProcess_event_details(EDRProcessEventDetailsBean process_event_details) {
		this.process_event_details = process_event_details;
	}
	public Map getParent_details() {
		return parent_details;
	}
	public void setParent_details(Map parent_details) {
		this.parent_details = parent_details;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	/**
	 * Returns the boxed value, which is null until the setter below has been called; unboxing null
	 * throws NullPointerException.
	 */
	public Boolean getBlockUnblock() {
		return blockUnblock;
	}
	public void setBlockUnbloack(Boolean blockUnblock) {
		this.blockUnblock = blockUnblock;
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
	public Long getNearestRecovery() {
		return nearestRecovery;
	}
	public void setNearestRecovery(Long nearestRecovery) {
		this.nearestRecovery = nearestRecovery;
	}
}
