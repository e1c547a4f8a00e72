/*
 * Declares the operations that build and refresh master and per-customer metadata, keyed by
 * customer ID and, for customer entries, a file or meta key; every method may throw, so callers
 * must handle failures.
 */
package com.me.edr.framework.metadata;

public interface EDRDCMetaDataInterface {
    
    public void generateMasterMeta(Long customerID) throws Exception;
    
    public void updateAndGenerateCustomerMeta(String fileKey, Long customerId) throws Exception;

    public void updateAndGenerateMasterMeta(Long customerId) throws Exception;

    public void removeAndGenerateCustomerMeta(String fileKey, Long customerId) throws Exception;

    public void addOrUpdateMasterRepository(Long customerId) throws Exception;

    public void updateAndGenerateMasterAndCustomerMeta(String metaKey, Long customerID) throws Exception;

}
