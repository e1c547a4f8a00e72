/*
 * Keys, the IP split pattern and integer codes for isolation requests, command data and stored
 * isolation status.
 */
package com.me.edr.core.deviceisolation;

public class EDRDeviceIsolationConstant {
    public static final String STATUS = "status";

    public static final String ALLOWED_IP = "allowedIP";

    public static final String COMPONENT_ID = "componentId";

    public static final String REMARKS = "remarks";

    /**
     * Escaped regex for String.split, since a bare dot would match any character.
     */
    public static final String IP_SPLIT = "\\.";

    public static final int DE_ISOLATION = 0, ISOLATION = 1;

    public static final int ISOLATION_IN_PROGRESS = 1, ISOLATION_FAILED = 2, ISOLATION_SUCCESS = 3;

    public static final int DE_ISOLATION_IN_PROGRESS = 4, DE_ISOLATION_FAILED = 5, DE_ISOLATION_SUCCESS = 6;
}
