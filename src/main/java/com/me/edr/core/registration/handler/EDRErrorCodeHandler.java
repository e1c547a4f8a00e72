/*
 * Turns the numeric error codes that the agent reports into message keys shown on the UI. The map
 * is built once, on the first getInstance call, and shared by all callers. Codes missing from the
 * map fall back to the key stored under -1. Several codes share one key, so the lookup cannot be
 * reversed.
 */
package com.me.edr.core.registration.handler;

import java.util.HashMap;

/**
 * Class responsible for handling the error code that we get from the agent. On UI we need to display a user friendly error for the error codes.
 * This class tries to map the error code we get from the agent to the error string.
 */
public class EDRErrorCodeHandler {
    /**
     * Set by the first getInstance call and reused afterwards.
     */
    private static EDRErrorCodeHandler handler;
    /**
     * Filled only inside getInstance, so getErrCodeVal needs getInstance to have run first.
     */
    private static HashMap<Integer, String> errorCodeHashMap;

    /**
     * These two codes have named constants so other code can test for them; 41 still maps to the
     * generic unexpected-error key.
     */
    public static final int EDR_AGENT_SERVER_OS_ERROR_CODE = 35;
    public static final int EDR_AGENT_GATHERING_HEALTH_ERROR_CODE = 41;
    /**
     * The null check runs setErrorCodeValues only when the handler is first created, so the map is
     * built once.
     */
    public static EDRErrorCodeHandler getInstance() {
        if (handler == null) {
            handler = new EDRErrorCodeHandler();
            setErrorCodeValues();
        }
        return handler;
    }

    /**
     * Replaces any existing map with a new one. The returned map is the same object assigned to
     * the field, and getInstance ignores the return value.
     */
    private static HashMap<Integer, String> setErrorCodeValues() {
        errorCodeHashMap = new HashMap<>();
        errorCodeHashMap.put(-1, "dc.edr.UNEXPECTED_ERROR.CONTACT_SUPPORT");

        errorCodeHashMap.put(0, "dc.edr.component_activated");
        errorCodeHashMap.put(2, "dc.edr.SERVICE_INSTALLATION_FAILED");
        errorCodeHashMap.put(4, "dc.edr.UNEXPECTED_ERROR");
        errorCodeHashMap.put(6, "dc.edr.UNEXPECTED_ERROR");
        errorCodeHashMap.put(9, "dc.edr.REGISTRY_DELETE_FAILED");
        errorCodeHashMap.put(10, "dc.edr.UNEXPECTED_ERROR");
        errorCodeHashMap.put(14, "dc.edr.EXTRACTION_FAILED");
        errorCodeHashMap.put(15, "dc.edr.UNEXPECTED_ERROR");
        errorCodeHashMap.put(16, "dc.edr.UNEXPECTED_ERROR");
        errorCodeHashMap.put(20, "dc.edr.EXTRACTION_FAILED");
        errorCodeHashMap.put(21, "dc.edr.EXTRACTION_FAILED");
        errorCodeHashMap.put(22, "dc.edr.UNEXPECTED_ERROR");
        errorCodeHashMap.put(23, "dc.edr.UNEXPECTED_ERROR");
        errorCodeHashMap.put(34, "dc.edr.INCOMPATIBLE");

        errorCodeHashMap.put(EDR_AGENT_SERVER_OS_ERROR_CODE, "dc.edr.SERVER_OS_ERR");
        errorCodeHashMap.put(38, "dc.edr.ERROR_DOWNLOAD_FAILED");
        errorCodeHashMap.put(39, "dc.edr.EXTRACTION_FAILED");

        errorCodeHashMap.put(EDR_AGENT_GATHERING_HEALTH_ERROR_CODE, "dc.edr.UNEXPECTED_ERROR");

        errorCodeHashMap.put(44, "dc.edr.UNEXPECTED_ERROR");
        errorCodeHashMap.put(45, "dc.edr.UNEXPECTED_ERROR");
        errorCodeHashMap.put(46, "dc.edr.CONTACT_SUPPORT");
        errorCodeHashMap.put(49, "dc.edr.CONTACT_SUPPORT");
        
        return errorCodeHashMap;
    }

    /**
     * Example: 35 gives "dc.edr.SERVER_OS_ERR", while an unlisted code such as 3, or null, fails
     * containsKey and gets the -1 entry, "dc.edr.UNEXPECTED_ERROR.CONTACT_SUPPORT".
     */
    public String getErrCodeVal(Integer errCode) {
        return errorCodeHashMap.containsKey(errCode) ? errorCodeHashMap.get(errCode) : errorCodeHashMap.get(-1);
    }
}
