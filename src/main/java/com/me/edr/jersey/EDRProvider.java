/*
 * Enum with a single constant, used as the key for looking up the EDR controllers.
 */
package com.me.edr.jersey;

import com.me.ems.framework.common.core.JerseyControllerLoader;

public enum EDRProvider implements JerseyControllerLoader.Provider {
    EDRAPI;
}
