/*
 * Collects promo-license keys, status codes and date formats, with no methods. Many of its names
 * and values repeat EDRLicenseConstants, and it adds keys for early access, fresh server install
 * status, the promo configuration and anti-ransomware grace expiry.
 */
package com.me.edr.core.license;

/**
 * Declared abstract so it cannot be instantiated, though it has no abstract members. Code reaches
 * the constants through the class name or by extending it.
 */
public abstract class EDRPromoLicenseHandler {

    public static final String PROMO_LICENSE_STATE = "PROMO_LICENSE_STATE";
    public static final String PROMO_EXPIRY_DATE = "PROMO_EXPIRY_DATE";

    public static final String LICENSE_PENDING_DATES = "licensePendingDate";
    public static final String LICENSE_EXPIRY_DATE = "licenseExpiryDate";
    public static final String LICENSE_REMAINING_DAYS = "promoLicenseRemainingDays";
    public static final String EDR_LICENSE_EDITION = "edrLicenseEdition";
    public static final String EDR_DETAILS = "edrDetails";
    public static final String ARW_PROMO_OP_JSON = "edrOpInstallDetails";
    
    public static final int LICENSE_EXPIRY_REMAINDER_DURATION = 30;
    /**
     * BUILD_NUMBER, PRODUCT_BUILD_NUMBER, DEVICES_COUNT, ACTIVATION_TYPE, ACTIVATION_ENABLE_PROMO
     * and DETAILS_JSON_ARRAY are private in EDRLicenseConstants but public here, so other classes
     * read them from this class.
     */
    public static final String BUILD_NUMBER = "buildNumber";
    public static final String PRODUCT_BUILD_NUMBER = "buildnumber";
    public static final String DEVICES_COUNT = "devicesCount";
    public static final String ACTIVATION_TYPE = "activationType";
    public static final String ACTIVATION_ENABLE_PROMO = "enablePromo";
    public static final String DETAILS_JSON_ARRAY = "details";
    public static final String STOP_EARLY_ACCESS = "stopEarlyAccess";
    public static final String EARLY_ACCESS_EXPIRY_DATE = "earlyAccessExpiryDate";
    public static final String PURCHASED = "purchased";
    public static final String MANAGED = "managed";

    public static final int PROMO_YET_TO_ENABLE = 0;
    public static final int PROMO_ENABLED = 1;
    public static final int PROMO_EXPIRED = 2;
    public static final int PROMO_NOT_APPLICABLE = 3;
    public static final String EDR_PROMO_ADDON_STATUS = "EDR_PROMO_ADDON_STATUS";
    public static final String CHECK_PROMO_STATUS = "1";
    public static final String ENABLE_ON_START = "2";
    public static final String PROMO_UNAVAILABLE = "3";
    public static final String FRESH_SERVER_INSTALL_STATUS = "FRESH_SERVER_INSTALL_STATUS";
    public static final String FRESH_SERVER_INSTALL_COMPLETED = "Completed";
    public static final boolean DOWNLOAD_PERMISSION_AVAILABLE = true;
    public static final boolean DOWNLOAD_PERMISSION_UNAVAILABLE = false;
    public static final String IS_EDR_ADDON_ENABLED = "isEnabled";
    public static final String SHOW_PROMO_MSG = "showPromoMsg";
    public static final String ANTIRANSOMWARE_PROMO_CONFIG = "Antiransomware_Promo_License";
    public static final String ANTIRANSOMWARE_PROMO_ACTIVE = "Enabled";
    /**
     * SimpleDateFormat pattern that gives a two-digit day, a three-letter month and a four-digit
     * year joined by hyphens. The month text follows the formatter's locale.
     */
    public static final String EARLY_ACCESS_EXP_FORMAT="dd-MMM-yyyy";
    public static final String PROMO_ONE_TIME_CHECK="PROMO_ONE_TIME_CHECK";
    public static final String PROMO_EXP_DOC_LINK="promoExpDocLink";
    
    /**
     * Key for the anti-ransomware grace expiry, distinct from the EDR_ARW_GRACE_START_TIME key in
     * EDRLicenseConstants.
     */
    public static final String ARW_GRACE_EXPIRY="arwGraceExpiryDate";
}
