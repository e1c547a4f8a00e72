/*
 * Lookup keys that EDRApiFactoryProvider passes to ProductClassLoader to find the implementing
 * class name for each EDR API interface.
 */
package com.me.edr.framework.factory;

public class EDRApiFactoryConstants
{
	/**
	 * Protected keys are visible only within this package and to subclasses, which covers the
	 * provider's static import; the public keys below can also be used from other packages.
	 */
	protected static final String EDR_AGENT_REQUEST_API = "EDR_AGENT_REQUEST_API";
	protected static final String EDR_CHECKSUM_API = "EDR_CHECKSUM_API";	
	protected static final String EDR_DC_META_DATA_API = "EDR_DC_META_DATA_API";
	protected static final String EDR_ADDON_API = "EDR_ADDON_API";
	protected static final String EDR_PROMO_API = "EDR_PROMO_API";
	protected static final String EDR_MALWARE_TRACKER_API = "EDR_MALWARE_TRACKER_API";	
	protected static final String EDR_DETECTION_COLLECTOR_API = "EDR_DETECTION_COLLECTOR_API";
	public static final String EDR_SCHEDULER_API = "EDR_SCHEDULER_API";
	public static final String EDR_SERVICE_API = "EDR_SERVICE_API";
	public static final String EDR_FILE_DOWNLOAD_API = "EDR_FILE_DOWNLOAD_API";
	public static final String EDR_UTIL_API = "EDR_UTIL_API";
}
