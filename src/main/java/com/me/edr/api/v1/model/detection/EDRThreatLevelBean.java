/*
 * Holds four per-risk-level counts (low, medium, high and critical) as a mutable bean. Each count
 * is a primitive int that defaults to 0, and the setters accept any value, negatives included.
 */
package com.me.edr.api.v1.model.detection;

public class EDRThreatLevelBean {

	int low_risk_count;
	int medium_risk_count;
	int high_risk_count;
	int critical_risk_count;
	
	public int getCritical_risk_count() {
		return critical_risk_count;
	}
	public void setCritical_risk_count(int critical_risk_count) {
		this.critical_risk_count = critical_risk_count;
	}

	public int getHigh_risk_count() {
		return high_risk_count;
	}
	public void setHigh_risk_count(int high_risk_count) {
		this.high_risk_count = high_risk_count;
	}
	public int getMedium_risk_count() {
		return medium_risk_count;
	}
	public void setMedium_risk_count(int medium_risk_count) {
		this.medium_risk_count = medium_risk_count;
	}
	public int getLow_risk_count() {
		return low_risk_count;
	}
	public void setLow_risk_count(int low_risk_count) {
		this.low_risk_count = low_risk_count;
	}
}
