/*
 * Holds five threat counts (total, active, completed, resolved and unresolved) as a mutable bean
 * of int fields that default to 0. Each setter stores only its own value; nothing here checks that
 * the parts add up to the total or keeps the counts non-negative.
 */
package com.me.edr.api.v1.model.detection;

public class EDRThreatsSummaryBean {

	int total_threats;
	int active_threats;
	int completed_threats;
	int resolved_threats;
	int un_resolved_threats;
	
	public int getTotal_threats() {
		return total_threats;
	}
	public void setTotal_threats(int total_threats) {
		this.total_threats = total_threats;
	}

	public int getActive_threats() {
		return active_threats;
	}
	public void setActive_threats(int active_threats) {
		this.active_threats = active_threats;
	}
	public int getCompleted_threats() {
		return completed_threats;
	}
	public void setCompleted_threats(int completed_threats) {
		this.completed_threats = completed_threats;
	}
	public int getResolved_threats() {
		return resolved_threats;
	}
	public void setResolved_threats(int resolved_threats) {
		this.resolved_threats = resolved_threats;
	}
	public int getUn_resolved_threats() {
		return un_resolved_threats;
	}
	public void setUn_resolved_threats(int un_resolved_threats) {
		this.un_resolved_threats = un_resolved_threats;
	}
}
