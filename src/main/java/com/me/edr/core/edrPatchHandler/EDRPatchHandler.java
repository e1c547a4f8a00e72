package com.me.edr.core.edrPatchHandler;

/**
 * Interface for feature specific handler classes to implement.
 */
public interface EDRPatchHandler {
    /**
     * There are no arguments or return value, so implementations hold their own state and handle
     * their own failures.
     */
    public void executeEDRPatch();
}
