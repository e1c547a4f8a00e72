/*
 * Integer status codes stored for components and string names for component states, shared by the
 * registration handlers.
 */
package com.me.edr.core.registration.handler;

public class EDRComponentRegistrationConstant {
	
	/**
	 * Gaps in the numbering (9, and 11 to 49) are unused here. The handlers write 2 for
	 * deactivated or inactive, 3 for uninstalled, 5 to 8 for failed requests and 10 for crashes.
	 */
	public static final int COMPONENT_MANAGED = 1;
	public static final int COMPONENT_DEACTIVATED = 2;
	public static final int COMPONENT_UNMANAGED = 3;
	public static final int COMPONENT_INACTIVE = 4;
	public static final int COMPONENT_REGISTRATION_FAILED = 5;
	public static final int COMPONENT_DEACTIVATION_FAILED = 6;
	public static final int COMPONENT_UPDATE_FAILED = 7;
	public static final int COMPONENT_UNMANAGE_FAILED = 8;
	public static final int COMPONENT_STALLED = 10;
	public static final int COMPONENT_YET_TO_ENABLE = 50;
	
	/**
	 * These string constants are not referenced by the handlers shown.
	 */
	public static final String COMPONENT_ACTIVATED_STR = "ComponentActivated";
	public static final String COMPONENT_DEACTIVATED_STR = "ComponentDeactivated";
	public static final String COMPONENT_UNINSTALLED_STR = "ComponentUninstalled";
	public static final String COMPONENT_YET_TO_REGISTER_STR = "ComponentYetToRegister";
	public static final String COMPONENT_UPDATED_STR = "ComponentUpdated";
}
