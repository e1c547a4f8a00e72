/*
 * Reads EDR license facts from the framework LicenseProvider, covering the EDRProtection module
 * properties and the product-wide license type and expiry, and counts protected computers from the
 * ManagedEDRComponent table. Callers share one lazily created instance, and each getter queries
 * LicenseProvider again, so results follow license changes without caching.
 */
package com.me.edr.core.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRLicenseDetailsProvider {

    /**
     * Created on the first getInstance call without synchronization. The class keeps no
     * per-instance state, so any instance returned behaves the same.
     */
    private static EDRLicenseDetailsProvider licenseDetailsProvider = null;
    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    protected static final String EDR_LICENSE = "EDRProtection";
    private static final String NUMBER_OF_COMPUTERS = "NumberOfComputers";
    private static final String EDR_LICENSE_EDITION = "Edition";

    private static final String FREE_LICENSE_EDITION_CONSTANT = "F";
    private static final String UNLIMITED_LICENSE_EDITION_CONSTANT = "T";
    public static EDRLicenseDetailsProvider getInstance() {
        if (licenseDetailsProvider == null) {
            licenseDetailsProvider = new EDRLicenseDetailsProvider();
        }
        return licenseDetailsProvider;
    }

    private Properties getEDRProtectionProperties() {
            return LicenseProvider.getInstance().getModuleProperties(EDR_LICENSE);
    }

    public boolean isEdrLicenseAvailable() {
        // Casts and unboxes the Edition property. A missing property throws NullPointerException,
        // and a non-Boolean value throws ClassCastException.
        return (Boolean) getEDRProtectionProperties().get(EDR_LICENSE_EDITION);
    }
    
    public Integer getEDRProtectionComputers() {
    	return (Integer) getEDRProtectionProperties().get(NUMBER_OF_COMPUTERS);
    }
    
    /**
     * Overload for callers that already hold the module Properties, which avoids another
     * LicenseProvider lookup.
     */
    public Integer getEDRProtectionComputers(Properties moduleProperties) {
    	return (Integer)moduleProperties.get(NUMBER_OF_COMPUTERS);
    }

    public int getEDRManageableComputersLimit() {
    	// Example: license type F gives 0 without reading the edition. Otherwise an available
    	// edition with NumberOfComputers 50 gives 50, and an unavailable edition gives 0.
    	int computersManaged = 0;
    	if (isFreeEdition()) {
    		computersManaged = 0;
        } else if (isEdrLicenseAvailable()) {
    		
    		computersManaged = getEDRProtectionComputers();
    	}
    	return computersManaged;
    }
    
    private boolean isFreeEdition() {
    	// Case-sensitive match against F, unlike isUnlimited and isRegisteredLicense, which ignore
    	// case.
    	return LicenseProvider.getInstance().getLicenseType().equals(FREE_LICENSE_EDITION_CONSTANT);
    }

    public boolean isRegisteredLicense(){
        return LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase(EDRLicenseConstants.DC_LICENSE_REGISTERED);
    }
    
    public Long getExpiryDate() {
    	try {
    		String expiryStr = LicenseProvider.getInstance().getProductExpiryDate();
    		// Parses space-separated year, month and day into epoch milliseconds at local midnight
    		// in the default time zone. A null or unparsable value is logged and yields 0.
    		Long expiryDate = new SimpleDateFormat("yyyy MM dd").parse(expiryStr).getTime();
        	return expiryDate;
    	}catch (Exception e) {
    		logger.log(Level.SEVERE, "Exception while getting license Expiry date", e);
    	}
    	return 0L;
    }

    private boolean isUnlimited() {
        return LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase(UNLIMITED_LICENSE_EDITION_CONSTANT);
    }

    public boolean isEDRAddonAvailable() {
        // Short-circuits, so the Edition property is read only when the license type is not F.
        return  isFreeEdition() || isEdrLicenseAvailable() || isUnlimited();
    }

    public int getEDRProtectedComputers()
    {
        int edrProtectedComputersCount = 0;
        try {
            // Counts COMPONENT_ID rows that match the status criteria. A failure is logged and
            // leaves the count at 0, so errors look the same to callers as an empty result.
            edrProtectedComputersCount = DBUtil.getRecordCount("ManagedEDRComponent", "COMPONENT_ID", getEDRManagedComputerCriteria());
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred in EDRSOPHandler");
        }
        return edrProtectedComputersCount;
    }

    private Criteria getEDRManagedComputerCriteria() {
        // components whose status is 1 (managed)
        return new Criteria(new Column("ManagedEDRComponent", "COMPONENT_STATUS"), 1, 0);
    }
}
