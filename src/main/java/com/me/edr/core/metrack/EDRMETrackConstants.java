/*
 * String keys under which the tracker writes the ARW license summary section and its fields.
 */
package com.me.edr.core.metrack;

public class EDRMETrackConstants {
	public static final String EDR_ARW_LICENSE_SUMMARY = "edr_arw_license_summary";
	public static final String EDR_ARW_LICENSE_STATE = "edr_arw_license_state";
	public static final String DC_LICENSE_COUNT = "dc_license_count";
	public static final String ARW_LICENSE_COUNT = "arw_license_count";
	public static final String GRACE_EXPIRY_TIME = "grace_expiry_time";
}
