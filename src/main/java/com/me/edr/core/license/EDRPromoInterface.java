/*
 * Declares the contract for an EDR promo handler: starting installation, driving expiry, reporting
 * pending days, state, expiry date and a documentation link, and answering whether the add-on was
 * permanently disabled or ever enabled.
 */
package com.me.edr.core.license;

public interface EDRPromoInterface {

    public void initiateInstallationProcess() throws Exception;

    public void checkAndStartPromoExpirationProcess() throws Exception;
    
    public void updateLicenseExpiryStatus() throws Exception;
    
    public int getLicensePendingDays() throws Exception;

    public int getPromoState();

    public String getPromoExpiryDate() throws Exception;

    public boolean isPermanentDisable();

    public boolean isAddonEnabledAtleastOnce();
    
    public String getEarlyAccessExpDocLink() throws Exception;

}
