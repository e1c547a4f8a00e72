package com.me.edr.core.addon.handler;

import java.util.Map;

/**
 * Per-customer EDR addon status lookups and enable or disable hooks. Every method is keyed by the
 * customer ID, and the status methods may throw checked exceptions.
 */
public interface EDRAddonInterface {

    /**
     * checks for the edr addon
     *
     * @param custId
     * @return boolean
     */
    boolean getEDRAddonStatus(Long custId) throws Exception;
    
    /**
     * checks for the edr addon
     *
     * @param custId
     * @return Integer
     */
    Integer getEDRAddonStatusAsInt(Long custId) throws Exception;
    
    Map getAddonStatus(Long customerId) throws Exception;
    
    /**
     * enable edr addon
     *
     */
    void enableAddon(Long customerID, int status) throws Exception;
    
    /**
     * disable edr addon
     *
     */
    void disableAddon(Long customerID, int status) throws Exception;
    
    int getEDRAddonStatusValue(Long customerID) throws Exception;
    
    void invokePreEnableHandling(Long customerID);

    void invokePostEnableHandling(Long customerID);

    void invokePreDisableHandling(Long customerID);

    void invokePostDisableHandling(Long customerID);
}
