/*
 * Contract for an NS-enabled check and for running an application for a managed ID and customer.
 */
package com.me.edr.framework;

public interface EDRAgentRequestInterface
{
	boolean isNSEnabled() throws Exception;
	
	boolean executeApplicationNIO(Long managedID, String customerId, Object taskPropertiesHash) throws Exception;
}
