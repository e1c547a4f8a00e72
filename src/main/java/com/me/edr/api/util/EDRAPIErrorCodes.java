package com.me.edr.api.util;

public class EDRAPIErrorCodes {
	public static final String INTERNAL_SERVER_ERROR = "EDRCOMMON001";
	public static final String ADDON_STATUS_UNAVAILABLE = "EDRADDON001";
	public static final String ADDON_MANAGE_STATUS_INVALID = "EDRADDON002";
	public static final String ADDON_PRODUCT_CHECK_FAILURE = "EDRADDON003";
	public static final String SETTINGS_CLEANUP_SPAN_OUT_OF_RANGE = "EDRSETTING001";
	public static final String DC_MAIL_SERVER_NOT_CONFIGURED = "EDRSETTING002";
	public static final String ARW_UNAUTHORIZED_ERROR = "EDRSETTING003";
	public static final String EXCLUSION_DUPLICATE_ERROR = "EDREX0001";
	public static final String EXCLUSION_PATTERN_MISS_MATCH_ERROR = "EDREX0002";
	public static final String EXCLUSION_CHILD_TABLE_UPDATE_ERROR = "EDREX0003";
	public static final String EXCLUSION_CONFIG_ER = "EDRCFG0001";
	public static final String EXCLUSION_TRASH_ERROR = "EDRCFG0001";
	public static final String EXCLUSION_TRASH_CLEANUP_ERROR = "EDRCFG0001";
	public static final String SE_RESOURCE_DELETE_ERROR="EDRSAEX0001";
}
