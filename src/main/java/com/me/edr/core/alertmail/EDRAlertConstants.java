/*
 * Alert type ids and the module name used for EDR alert mail; ALERT_TYPE and ALERT_TYPE_IOCSWEEP
 * hold the same value.
 */
package com.me.edr.core.alertmail;

public class EDRAlertConstants {
	public static final long ALERT_TYPE = 30002;
	public static final long ALERT_TYPE_IOCSWEEP = 30002;
	public static final long ALERT_TYPE_V2 = 30003;
	public static final String MODULE_NAME = "dc.edr.EDR";
	public static final String EMPTY_STRING = "";
}
