/*
 * Defines unique integer event codes, numbered consecutively from 80000, for policy updates,
 * alerts, component registration or uninstall, and incidents.
 */
package com.me.edr.core.util;

public class EDREventConstant {

	public static final int POLICY_API_UPDATE = 80000;
	public static final int DETECTION_ALERT = 80001;
	public static final int COMPONENT_REGISTER_SUCCESS = 80002;
	public static final int COMPONENT_UNINSTALL_SUCCESS = 80003;
	public static final int IOC_ALERT = 80004;
	/**
	 * Each code is distinct, so callers can compare them with plain integer equality.
	 */
	public static final int NEW_INCIDENT_ALERT = 80005;
}
