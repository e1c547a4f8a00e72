/*
 * Holds shared string keys, status codes and numeric limits for EDR licensing, the promo add-on
 * and anti-ransomware grace handling. It has no behaviour, so changing a value changes the key or
 * code that every reader and writer of it must agree on.
 */
package com.me.edr.core.license;

public class EDRLicenseConstants {

    /**
     * These keys and JSON property names carry the same names and values as those in
     * EDRPromoLicenseHandler, so code using one copy sees a different key if only the other is
     * changed.
     */
    public static final String PROMO_LICENSE_STATE = "PROMO_LICENSE_STATE";
    public static final String PROMO_EXPIRY_DATE = "PROMO_EXPIRY_DATE";

    public static final String LICENSE_PENDING_DATES = "licensePendingDate";
    public static final String LICENSE_EXPIRY_DATE = "licenseExpiryDate";
    public static final String LICENSE_REMAINING_DAYS = "promoLicenseRemainingDays";
    public static final String EDR_LICENSE_EDITION = "edrLicenseEdition";
    public static final String EDR_DETAILS = "edrDetails";
    public static final String ARW_PROMO_OP_JSON = "edrOpInstallDetails";

    /**
     * Day count with the same value as ARW_GRACE_PERIOD_DAYS_30, but declared separately, so the
     * two can diverge.
     */
    public static final int LICENSE_EXPIRY_REMAINDER_DURATION = 30;
    private static final String BUILD_NUMBER = "buildNumber";
    private static final String PRODUCT_BUILD_NUMBER = "buildnumber";
    private static final String PRODUCT_CODE = "activeproductcodes";
    private static final String DEVICES_COUNT = "devicesCount";
    private static final String ACTIVATE_ADDON = "activationAddon";
    private static final String ACTIVATION_TYPE = "activationType";
    private static final String ACTIVATION_ENABLE_PROMO = "enablePromo";
    private static final String ACTIVATION_ENABLE_ADDON = "enableAddon";
    private static final String DETAILS_JSON_ARRAY = "details";
    public static final String PURCHASED = "purchased";
    public static final String MANAGED = "managed";

    /**
     * Promo states are ints 0 to 3, while the add-on status codes below are the strings "1" to
     * "3". The two sets are separate and are not interchangeable by type.
     */
    public static final int PROMO_YET_TO_ENABLE = 0;
    public static final int PROMO_ENABLED = 1;
    public static final int PROMO_EXPIRED = 2;
    public static final int PROMO_NOT_APPLICABLE = 3;
    public static final String EDR_PROMO_ADDON_STATUS = "EDR_PROMO_ADDON_STATUS";
    public static final String CHECK_PROMO_STATUS = "1";
    public static final String ENABLE_ON_START = "2";
    public static final String PROMO_UNAVAILABLE = "3";
    /**
     * Named booleans let permission checks read as intent rather than a bare true or false.
     */
    public static final boolean DOWNLOAD_PERMISSION_AVAILABLE = true;
    public static final boolean DOWNLOAD_PERMISSION_UNAVAILABLE = false;

    public static final String EDR_ARW_GRACE_ELIGIBLE = "EDR_ARW_GRACE_ELIGIBLE";
    public static final String EDR_ARW_GRACE_START_TIME = "EDR_ARW_GRACE_START_TIME";
    public static final String IS_FIRST_ENABLE = "isFirstEnable";
    public static final String SECURITY_COMPUTER_COUNT = "security-computer-count";
    public static final String ARW = "ARW";
    public static final String UNLIMITED = "UNLIMITED";

    public static final String TRIAL = "EDR_LICENSE_003";
    public static final String FREE = "EDR_LICENSE_004";
    public static final String EVALUATION = "EDR_LICENSE_005";
    public static final String UNPAID = "U";
    public static final String GRACE = "G";

    /**
     * Held as a String, so it compares with text values and must be parsed before any arithmetic.
     */
    public static final String FREE_LICENSE_COUNT = "25";

    public static final String EDR_WITHOUT_LICENSE = "EDR_LICENSE_000";
    public static final String EDR_GRACE_LICENSE = "EDR_LICENSE_001";
    public static final String EDR_ARW_LICENSED = "EDR_LICENSE_002";

    public static final String EDR_MODULE_ANTI_RANSOMWARE = "EDR_MODULES_001";
    public static final String EDR_MODULE_NGAV = "EDR_MODULES_002";

    public static final String EDR_GRACE_NOTIFY = "E";

    //EDR License Editions
    public static final String EDR_ALL = "1";
    public static final String EDR_LIMITED = "2";

    public static final int ARW_GRACE_PERIOD_DAYS_30 = 30;

    public static final int ARW_GRACE_PERIOD_DAYS_180 = 180;

    public static final String EDR_NGAV_STATUS = "ngavStatus";
    public static final String EDR_ARW_STATUS = "arwStatus";

    /**
     * Boolean values kept as text for settings that are stored or compared as strings.
     */
    public static final String EDR_TRUE_STR = "true";
    public static final String EDR_FALSE_STR = "false";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. Multiplying a day count such as 30 gives 2,592,000,000,
     * which is above the int maximum of 2,147,483,647, so the long type keeps such products from
     * overflowing.
     */
    public static final long MILLIS_FOR_DAY = 86400000;

    public static final String ARW_ADDON_ENABLED_BY = "ARW_ADDON_ENABLED_BY";
    public static final String LICENSED_APPLIED_ON = "LICENSED_APPLIED_ON";
    public static final String ARW_LIMIT_EXCEED_NOTIFY = "ARW_LIMIT_EXCEED_NOTIFY";

    public static final String STATUS_ACTIVE = "ACTIVE";

    public static final String LICENSE_PURCHASED = "licensePurchased";
    public static final String SELECTION_FOR = "selectionFor";
    /**
     * These are SimpleDateFormat patterns. In that class YYYY is the week-based year, yyyy the
     * calendar year, and kk the hour of day counted 1 to 24.
     */
    public static final String LICENSE_FORMAT_DATE = "MMM dd, kk:mm:ss z, YYYY";
    public static final String DATE_MMM_DD_YYY = "MMM dd, yyy";

    /**
     * Compared case-insensitively with the framework license type by
     * EDRLicenseDetailsProvider.isRegisteredLicense.
     */
    public static final String DC_LICENSE_REGISTERED = "R";
    public static final int CRED_ENC_AES_CBC_SHA256 = 9;
    public static final String ARW_LINK="https://www.product-vendor.example/products/anti-ransomware.html";

}
