/*
 * Holds one event status; the getter reports 0 when it was never set.
 */
package com.me.edr.api.v1.model.detection;

public class EDRSusEventStatusBean{

	Integer event_status;

	public int getEvent_status() {
		return event_status == null ? 0 : event_status;
	}

	public void setEvent_status(int event_status) {
		this.event_status = event_status;
	}
}
