/*
 * Holds one component's wake-up data: the component id, the resource id that the handler fills in
 * to reach its agent, and the last update time written out as the command wake-up time.
 */
package com.me.edr.core.agentwakeup.model;

public class EDRAgentWakeUpBean {
	Long resource_id;
	Long component_id;
	Long last_update_time;

	public Long getResource_id() {
		return resource_id;
	}

	public void setResource_id(Long resource_id) {
		this.resource_id = resource_id;
	}

	public Long getComponent_id() {
		return component_id;
	}

	public void setComponent_id(Long component_id) {
		this.component_id = component_id;
	}

	public Long getLast_update_time() {
		return last_update_time;
	}

	public void setLast_update_time(Long last_update_time) {
		this.last_update_time = last_update_time;
	}


}
