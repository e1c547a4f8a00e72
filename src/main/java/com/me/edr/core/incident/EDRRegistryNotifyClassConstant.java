/*
 * Converts numeric registry notify-class codes 0 to 7 into localized text. Each code has a Long
 * field paired with a message key, and a static map built at class load joins them. getNotifyClass
 * returns I18N's message for the key found, and passes a null key for an unknown or null code.
 */
package com.me.edr.core.incident;

import com.adventnet.i18n.I18N;

import java.util.HashMap;

public class EDRRegistryNotifyClassConstant {

	/**
	 * These fields are not final, so the map keeps the values they held at class initialization.
	 * Reassigning a field later changes neither the map nor the lookups.
	 */
	public static Long regNtPostRenameKey = 0L;
    public static String regNtPostRenameKey_key = "edr.registry.behavior_class.regNtPostRenameKey";
    public static Long regNtPostCreateKey = 1L;
    public static String regNtPostCreateKey_key = "edr.registry.behavior_class.regNtPostCreateKey";
    public static Long regNtPostDeleteKey = 2L;
    public static String regNtPostDeleteKey_key = "edr.registry.behavior_class.regNtPostDeleteKey";
    public static Long regNtDeleteValueKey = 3L;
    public static String regNtDeleteValueKey_key = "edr.registry.behavior_class.regNtDeleteValueKey";
    public static Long regNtPostSetKeySecurity = 4L;
    public static String regNtPostSetKeySecurity_key = "edr.registry.behavior_class.regNtPostSetKeySecurity";
    public static Long regNtPostSetValueKey = 5L;
    public static String regNtPostSetValueKey_key = "edr.registry.behavior_class.regNtPostSetValueKey";
    public static Long regNtPreSetValueKey = 6L;
    public static String regNtPreSetValueKey_key = "edr.registry.behavior_class.regNtPreSetValueKey";
    public static Long regNtPreDeleteKey = 7L;
    public static String regNtPreDeleteKey_key = "edr.registry.behavior_class.regNtPreDeleteKey";
    
    private static final HashMap<Long, String> REGISTRYNOTIFYCLASSMAPPING = new HashMap<Long, String>() {{
        this.put(regNtPostRenameKey, regNtPostRenameKey_key);
        this.put(regNtPostCreateKey, regNtPostCreateKey_key);
        this.put(regNtPostDeleteKey, regNtPostDeleteKey_key);
        this.put(regNtDeleteValueKey, regNtDeleteValueKey_key);
        this.put(regNtPostSetKeySecurity, regNtPostSetKeySecurity_key);
        this.put(regNtPostSetValueKey, regNtPostSetValueKey_key);
        this.put(regNtPreSetValueKey, regNtPreSetValueKey_key);
        this.put(regNtPreDeleteKey, regNtPreDeleteKey_key);
    }};

    /**
     * For example, getNotifyClass(5L) finds edr.registry.behavior_class.regNtPostSetValueKey and
     * returns its localized message.
     */
    public static String getNotifyClass(Long notifyClass) {
        return I18N.getMsg(REGISTRYNOTIFYCLASSMAPPING.get(notifyClass), new Object[0]);
    }

}
