package com.me.edr.core.license;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;
import com.me.edr.core.util.EDRConfHandler;
import com.me.edr.core.util.EDRParamHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * EDR_PROMO_API on premise. A promo exists only when the licence carries the module "Antiransomware_Promo_License" with
 * an "earlyAccessExpiryDate" (dd-MMM-yyyy); its state, expiry and first enabling are kept in EDRParam.
 */
public class EDROnPremisePromoHandler extends EDRPromoLicenseHandler implements EDRPromoInterface {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    /** Decides once, on the first start, whether this server has a promo. */
    @Override
    public void initiateInstallationProcess() throws Exception {
        if (EDRParamHandler.getInstance().getEDRParam(PROMO_LICENSE_STATE) != null) {
            return;
        }
        Long licenceExpiry = getLicencePromoExpiry();
        if (licenceExpiry != null && licenceExpiry > SyMUtil.getCurrentTime()) {
            EDRParamHandler.getInstance().addOrUpdateEDRParams(PROMO_EXPIRY_DATE, licenceExpiry.toString());
            setPromoState(PROMO_YET_TO_ENABLE);
        } else {
            setPromoState(PROMO_NOT_APPLICABLE);
        }
        EDRParamHandler.getInstance().addOrUpdateEDRParams(FRESH_SERVER_INSTALL_STATUS, FRESH_SERVER_INSTALL_COMPLETED);
    }

    /** Expires a running promo; an add-on that only the promo allowed is then disabled. */
    @Override
    public void checkAndStartPromoExpirationProcess() throws Exception {
        int previousState = getPromoState();
        updateLicenseExpiryStatus();
        if (previousState == PROMO_ENABLED && getPromoState() == PROMO_EXPIRED && !EDRARWLicenseUtil.getInstance().isArwEligibleCustomer()) {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            if (EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID) > 0) {
                EDRApiFactoryProvider.getEDRAddonAPI().disableAddon(customerID, 0);
                logger.log(Level.INFO, "EDR promo expired: add-on disabled for customer {0}", customerID);
            }
        }
    }

    @Override
    public void updateLicenseExpiryStatus() throws Exception {
        int state = getPromoState();
        if (state != PROMO_YET_TO_ENABLE && state != PROMO_ENABLED) {
            return;
        }
        if (getLicensePendingDays() <= 0) {
            setPromoState(PROMO_EXPIRED);
        } else if (state == PROMO_YET_TO_ENABLE && EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(CustomerInfoUtil.getInstance().getCustomerId()) > 0) {
            setPromoState(PROMO_ENABLED);
        }
    }

    @Override
    public int getLicensePendingDays() throws Exception {
        Long expiry = getStoredExpiry();
        if (expiry == null) {
            return 0;
        }
        long remaining = expiry - SyMUtil.getCurrentTime();
        return remaining <= 0 ? 0 : (int) ((remaining + EDRLicenseConstants.MILLIS_FOR_DAY - 1) / EDRLicenseConstants.MILLIS_FOR_DAY);
    }

    @Override
    public int getPromoState() {
        String state = EDRParamHandler.getInstance().getEDRParam(PROMO_LICENSE_STATE);
        return state == null ? PROMO_NOT_APPLICABLE : Integer.parseInt(state);
    }

    @Override
    public String getPromoExpiryDate() throws Exception {
        Long expiry = getStoredExpiry();
        return expiry == null ? null : new SimpleDateFormat(EARLY_ACCESS_EXP_FORMAT, Locale.ENGLISH).format(new Date(expiry));
    }

    /** Disabling is permanent (roles removed) unless a promo that can bring the add-on back is still open. */
    @Override
    public boolean isPermanentDisable() {
        int state = getPromoState();
        return state != PROMO_YET_TO_ENABLE && state != PROMO_ENABLED;
    }

    @Override
    public boolean isAddonEnabledAtleastOnce() {
        return "true".equals(EDRParamHandler.getInstance().getEDRParam(PROMO_ONE_TIME_CHECK));
    }

    @Override
    public String getEarlyAccessExpDocLink() throws Exception {
        Object link = EDRConfHandler.getInstance().getFromConf(PROMO_EXP_DOC_LINK, null);
        return link == null ? null : link.toString();
    }

    private void setPromoState(int state) {
        EDRParamHandler.getInstance().addOrUpdateEDRParams(PROMO_LICENSE_STATE, String.valueOf(state));
    }

    private Long getStoredExpiry() {
        String expiry = EDRParamHandler.getInstance().getEDRParam(PROMO_EXPIRY_DATE);
        return expiry == null ? null : Long.valueOf(expiry);
    }

    private Long getLicencePromoExpiry() {
        try {
            Properties promo = LicenseProvider.getInstance().getModuleProperties(ANTIRANSOMWARE_PROMO_CONFIG);
            String expiry = promo == null ? null : promo.getProperty(EARLY_ACCESS_EXPIRY_DATE);
            return expiry == null ? null : new SimpleDateFormat(EARLY_ACCESS_EXP_FORMAT, Locale.ENGLISH).parse(expiry.trim()).getTime();
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while reading the promo from the licence", exp);
            return null;
        }
    }
}
