package com.me.edr.core.addon;

/**
 * String constants for addon status results: a result key and the enabled,
 * enabled-for-specific-resources and disabled states.
 */
public class EDRCoreAddonConstants {


    public static final String ADDON_STATUS_RESULT = "result";

    public static final String EDR_ADDON_ENABLED_STR = "enabled";

    public static final String EDR_ADDON_ENABLED_SPECIFIC_STR = "enabledSpecific";

    public static final String EDR_ADDON_DISABLED_STR = "disabled";
}
