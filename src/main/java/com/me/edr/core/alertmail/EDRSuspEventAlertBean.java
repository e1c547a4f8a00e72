/*
 * Mutable holder for one suspicious-event alert, filled by its caller and read through its getters
 * by EDRSuspEventAlertMail to fill mail placeholders. String fields start as empty strings and
 * isNewAlert starts as false, so a bean that was never set still yields non-null text for those
 * placeholders. The int overload of setDetectionSource sets both the raw source code and its
 * display label in one call.
 */
package com.me.edr.core.alertmail;

public class EDRSuspEventAlertBean {
	String susp_reason="";
	long detection_time;
	long reported_time;
	int attack_status;
	int agent_action;
	int priority_rating;
	/**
	 * Held as a Boolean object; the mail sender unboxes it to pick the alert type, so setting it
	 * to null makes that step throw.
	 */
	Boolean isNewAlert = false;
	
	public Boolean getNewAlert() {
		return isNewAlert;
	}

	public void setNewAlert(Boolean isNewAlert) {
		this.isNewAlert = isNewAlert;
	}
	
	String commandLine = "";
	String sha256 = "";
	String detectionSource = "";
	String imagePath = "";
	String processName = "";
	/**
	 * Raw source code, set only by the int overload of setDetectionSource; the String overload
	 * changes the label alone, so the two can then disagree.
	 */
	int detectionSourceValue;
	
	public int getDetectionSourceValue() {
		return detectionSourceValue;
	}

	public void setDetectionSourceValue(int detectionSourceValue) {
		this.detectionSourceValue = detectionSourceValue;
	}

	public String getCommandLine() {
		return commandLine;
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}

	public String getSha256() {
		return sha256;
	}

	public void setSha256(String sha256) {
		this.sha256 = sha256;
	}

	public String getDetectionSource() {
		return detectionSource;
	}

	public void setDetectionSource(String detectionSource) {
		this.detectionSource = detectionSource;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}
	
	/**
	 * Stores the code first, then maps it to a label: for example 2 gives value 2 and label
	 * "Behaviour Engine", while 7 gives value 7 and an empty label.
	 */
	public void setDetectionSource(int detectSource) {
		setDetectionSourceValue(detectSource);
		switch(detectSource) {
		case 1  : this.detectionSource = "Ransomware Engine";
		break;
		case 2  : this.detectionSource = "Behaviour Engine";
		break;
		case 3  : this.detectionSource = "ML Engine";
		break;
		default : this.detectionSource = "";
		break;
		}
	}
	
	public String getSusp_reason() {
		return susp_reason;
	}
	/**
	 * Expected to be JSON array text of integer reason codes, because getSuspReason parses it that
	 * way.
	 */
	public void setSusp_reason(String susp_reason) {
		this.susp_reason = susp_reason;
	}
	public long getDetection_time() {
		return detection_time;
	}
	/**
	 * Later passed to new Date(long), so it is read as milliseconds since the epoch.
	 */
	public void setDetection_time(long detection_time) {
		this.detection_time = detection_time;
	}
	public long getReported_time() {
		return reported_time;
	}
	public void setReported_time(long reported_time) {
		this.reported_time = reported_time;
	}
	public int getAttack_status() {
		return attack_status;
	}
	public void setAttack_status(int attack_status) {
		this.attack_status = attack_status;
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
}
