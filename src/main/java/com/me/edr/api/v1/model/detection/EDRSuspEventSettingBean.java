/*
 * Holds notification settings for suspicious events, namely a day span, mail recipients, and
 * admin, end-user, mobile and push flags. It can also render part of these settings as an org.json
 * JSONObject.
 */
package com.me.edr.api.v1.model.detection;

import java.util.List;

import org.json.JSONObject;

public class EDRSuspEventSettingBean {

	Integer days_span;
	String[] email_address;
	boolean admin_mailstatus;
	boolean end_user_notify;
	boolean mail_server_configured;
	boolean mobile_user_notify;
	/**
	 * This is a raw List, so the element type is not checked at compile time.
	 */
	List push_notify_users;

	public Integer getDays_span() {
		return days_span;
	}

	public void setDays_span(Integer days_span) {
		this.days_span = days_span;
	}

	public void setEmail_address(String[] email_address) {
		this.email_address = email_address;
	}

	public String[] getEmail_address() {
		return email_address;
	}

	public boolean getAdmin_mailstatus() {
		return admin_mailstatus;
	}

	public void setAdmin_mailstatus(boolean admin_mailstatus) {
		this.admin_mailstatus = admin_mailstatus;
	}

	public void setEnd_user_notify(boolean end_user_notify) {
		this.end_user_notify = end_user_notify;
	}

	public boolean getEnd_user_notify() {
		return end_user_notify;
	}
	
	public boolean isMail_server_configured() {
		return mail_server_configured;
	}

	public void setMail_server_configured(boolean mail_server_configured) {
		this.mail_server_configured = mail_server_configured;
	}

	public boolean isMobile_user_notify() {
		return mobile_user_notify;
	}

	public void setMobile_user_notify(boolean mobile_user_notify) {
		this.mobile_user_notify = mobile_user_notify;
	}

	public List getPush_notify_users() {
		return push_notify_users;
	}

	public void setPush_notify_users(List push_notify_users) {
		this.push_notify_users = push_notify_users;
	}

	/**
	 * Only days_span, email_address, admin_mailstatus and end_user_notify are written;
	 * mail_server_configured, mobile_user_notify and push_notify_users are left out. A null
	 * days_span goes through put(String, Object), and org.json removes the key for a null value,
	 * so the result then has no days_span entry.
	 */
	public JSONObject toJSONObject(){
		JSONObject re=new JSONObject();
		re.put("days_span",this.days_span);
		re.put("email_address",this.email_address);
		re.put("admin_mailstatus",this.admin_mailstatus);
		re.put("end_user_notify",this.end_user_notify);
		return re;
	}
}
