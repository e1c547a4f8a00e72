/*
 * Decides whether the current customer may use ARW and builds the license data shown for it,
 * reading the license type and ARW module properties from LicenseProvider and grace-period state
 * from EDRParamHandler. A customer is eligible with a trial or free license, an active grace
 * period, or a Professional ARW edition. The grace period is an encrypted end time written by
 * enableARWGracePeriod and read back by getARWEndDateMillis; the isFirstEnable parameter chooses
 * between that stored time and the expiry from the EDR util API. Checking grace time also writes:
 * once the end time passes, isArwGraceTimeAvailable calls disableARWGracePeriod, which clears
 * eligibility so later checks stop early. Count helpers compare the licensed ARW device count with
 * managed counts from EDRSummaryHandler, and the populate and details methods fill beans and maps
 * for callers.
 */
package com.me.edr.core.license.arw;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.common.EDRProductMetaBean;
import com.me.edr.api.v1.model.preferences.EDRPreferencesBean;
import com.me.edr.core.detection.beanHandler.EDRSummaryHandler;
import com.me.edr.core.license.model.EDRARWLicenseDetails;
import com.me.edr.core.preferences.EDRPreferenceHandler;
import com.me.edr.core.util.EDRParamHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRARWLicenseUtil {

    /**
     * Created by getInstance on its first call and shared by every later call; the class holds no
     * per-instance state.
     */
    private static EDRARWLicenseUtil edrArwLicenseUtil = null;
    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    public static EDRARWLicenseUtil getInstance() {
        if (edrArwLicenseUtil == null) {
            edrArwLicenseUtil = new EDRARWLicenseUtil();
        }
        return edrArwLicenseUtil;
    }

    /**
     * Starts a grace period only when all four checks hold; the last check, no stored time yet,
     * means that after one successful call or after disableARWGracePeriod stores a time, later
     * calls change nothing.
     */
    public void enableARWGracePeriod(int days, boolean isFirstEnable) {
        try {
            if (EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed()
                    && "R".equalsIgnoreCase(LicenseProvider.getInstance().getLicenseType())
                    && "true".equalsIgnoreCase(EDRParamHandler.getInstance().getEDRParam("EDR_ARW_GRACE_ELIGIBLE"))
                    && EDRParamHandler.getInstance().getEDRParam("EDR_ARW_GRACE_START_TIME") == null) {
                // Stores the encrypted end time, now plus days, not the current time;
                // getARWEndDateMillis decrypts it with the same second argument 9 and reads it as
                // that end time.
                String encTime = ApiFactoryProvider.getCryptoAPI().encrypt(Long.toString(getExtendedTime(days)), 9);
                // The flag is written only when absent, so a "false" left by disableARWGracePeriod
                // is never flipped back here; getARWEndDateMillis reads the stored time only while
                // this flag is "true".
                if (isFirstEnable && null == EDRParamHandler.getInstance().getEDRParam("isFirstEnable")) {
                    EDRParamHandler.getInstance().addOrUpdateEDRParams("isFirstEnable", "true");
                }
                EDRParamHandler.getInstance().addOrUpdateEDRParams("EDR_ARW_GRACE_START_TIME", encTime);
            }
        }
        catch (Exception exception) {
            // The exception object is not passed to the logger, so only this message is recorded.
            logger.log(Level.SEVERE, "Exception in enabling Grace period");
        }
    }

    /**
     * Ends the grace period in three ways: eligibility off makes isArwOnGracePeriod false,
     * isFirstEnable "false" switches getARWEndDateMillis to the util API expiry, and a stored time
     * stops enableARWGracePeriod from starting again.
     */
    public void disableARWGracePeriod() {
        try {
            EDRParamHandler.getInstance().addOrUpdateEDRParams("EDR_ARW_GRACE_ELIGIBLE", "false");
            EDRParamHandler.getInstance().addOrUpdateEDRParams("isFirstEnable", "false");
            String encTime = ApiFactoryProvider.getCryptoAPI().encrypt(Long.toString(getExtendedTime(0)), 9);
            EDRParamHandler.getInstance().addOrUpdateEDRParams("EDR_ARW_GRACE_START_TIME", encTime);
        }
        catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception in disabling Grace period");
        }
    }

    public long getExtendedTime(int days) {
        // The cast makes the multiplication long; in int arithmetic 86400000 * 25 = 2,160,000,000
        // would pass Integer.MAX_VALUE (2,147,483,647) and wrap. Example: days = 3 gives now +
        // 259,200,000 ms, and days = 0 gives now.
        return (long) 86400000 * days + SyMUtil.getCurrentTime();
    }

    /**
     * Checks if the Customer Is Eligible for using ARW; if not, ARW is turned off in the preferences.
     *
     * @return Boolean true if the customer is eligible
     */

    public Boolean enableOrDisableArw() {

        try {
            // An ineligible customer has ARW switched off in preferences before FALSE is returned;
            // an exception from either step also yields FALSE.
            if (!isArwEligibleCustomer()) {
                EDRPreferenceHandler.getInstance().modifyArwStatus(Boolean.FALSE);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        catch (Exception exception) {
            return Boolean.FALSE;
        }
    }

    /**
     * Checks if the Customer Is Eligible for using ARW (trial/free, in grace period or licensed).
     *
     * @return Boolean true if the customer is eligible
     */

    public Boolean isArwEligibleCustomer() {

        // Order matters: trial/free is tested first, so the grace check, which can disable an
        // expired grace period, runs only for other license types, and the module-property lookup
        // runs only when both earlier tests fail.
        return isDCTrialOrFreeCustomer() || isArwOnGracePeriod() || isArwLicensedCustomer();
    }

    /**
     * Checks if the Customer Is in Grace period.
     *
     * @return Boolean true if the customer is in grace period
     */
    public Boolean isArwOnGracePeriod() {
        // Short-circuits, so the expiry check and its possible disabling run only while the
        // eligible flag is "true".
        return isArwGraceEligible() && isArwGraceTimeAvailable();
    }

    /**
     * Checks if the Customer Is Grace period eligible.
     *
     * @return Boolean true if the customer is grace period eligible
     */
    public Boolean isArwGraceEligible() {
        // A missing parameter gives null, which equalsIgnoreCase treats as no match.
        return ("true").equalsIgnoreCase(EDRParamHandler.getInstance().getEDRParam("EDR_ARW_GRACE_ELIGIBLE"));
    }

    /**
     * Checks if the Customer has left with valid grace period; disables the grace period once it has expired.
     *
     * @return Boolean true if grace time is still available
     */
    public Boolean isArwGraceTimeAvailable() {
        try {
            // Strict less-than: at exactly the end millisecond the grace time counts as used up.
            // An end time of 0, from a missing or unreadable value, is in the past, so that case
            // also disables grace.
            Boolean status = SyMUtil.getCurrentTime() < getARWEndDateMillis() ? true : false;
            if(!status){
                // Runs on every expired check, so each read of grace state after expiry rewrites
                // the same three parameters.
                disableARWGracePeriod();
            }
            return status;
        }
        catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception in finding Grace Expiry status");
            return Boolean.FALSE;
        }
    }

    /**
     * Retrieves the ARW end date in milliseconds based on whether
     * it's the first enabling of ARW or not.
     * If it's the first enabling of ARW, it fetches the start time from
     * EDR parameters and decrypts it to get the actual end date.
     * If it's not the first enabling, it uses the grace expiry from the EDR util API.
     * The method ensures that nulls are handled appropriately, defaulting to zero if necessary,
     * and returns the end date in milliseconds.
     *
     * @return The ARW end date in milliseconds.
     */
    public Long getARWEndDateMillis() {
        Long endDateMillis = 0L;
        try{
            if ("true".equalsIgnoreCase(EDRParamHandler.getInstance().getEDRParam("isFirstEnable"))) {
                String graceEndMillis = EDRParamHandler.getInstance().getEDRParam("EDR_ARW_GRACE_START_TIME");
                // A missing stored value becomes "0", so the end time is the epoch and the grace
                // period reads as expired.
                String decryptTime = graceEndMillis == null ? "0" : ApiFactoryProvider.getCryptoAPI().decrypt(graceEndMillis, 9);
                endDateMillis = Long.parseLong(decryptTime);
            }
            else {
                // The API may return null; the return statement maps that to 0.
                endDateMillis =    EDRApiFactoryProvider.getEDRUtilAPI().getARWGraceExpiry();
            }
        }
        catch (Exception exception) {
            // A decrypt or parse failure leaves endDateMillis at 0, so errors also read as
            // expired.
            logger.log(Level.SEVERE, "Exception in finding getARWEndDateMillis");
        }

        return endDateMillis == null ? 0 : endDateMillis;
    }

    /**
     * Calculates the number of days remaining in the grace period for ARW.
     * It fetches the end date of the grace period via getARWEndDateMillis,
     * then calculates the remaining days by subtracting the current time from the end date,
     * then converting the result to days.
     * Returns the number of remaining days. If an exception occurs during this calculation,
     * it logs the error message and returns 0.
     *
     * @return The number of days remaining in the grace period.
     */

    public Long getGracePeriodDays() {
        long gracePeriodDays = 0;
        try {
            long endDateMillis = getARWEndDateMillis();
            // Integer division truncates, so partial days are dropped: 36 hours left gives 1, 23
            // hours gives 0, and a past end time gives a negative value that Math.max lifts to 0.
            gracePeriodDays = Math.max( 0, (endDateMillis - SyMUtil.getCurrentTime()) / (1000 * 60 * 60 * 24));
        }
        catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception in finding Grace period remaining days");
        }
        return gracePeriodDays;
    }

    /*
     * isArwLicensedCustomer() - To check if the customer is using the Professional ARW edition
     * */
    public Boolean isArwLicensedCustomer() {
        Properties edrLicenseProp;
        try {
            edrLicenseProp = LicenseProvider.getInstance().getModuleProperties("ARW");
            // A missing Edition property defaults to "false", which never matches "Professional";
            // null properties also give false.
            return (edrLicenseProp != null && "Professional".equalsIgnoreCase(edrLicenseProp.getProperty("Edition", "false")));
        }
        catch(Exception exception){
            logger.log(Level.SEVERE, "Exception in isArwLicensedCustomer", exception);
        }return Boolean.FALSE;
    }

    public Integer getArwLicenseResourceCount(){
        Integer count = null;
        try{
            Properties edrLicenseProp = LicenseProvider.getInstance().getModuleProperties("ARW");
            // The result stays null for missing properties and for "unlimited"; an absent or
            // non-numeric property makes parseInt throw, and the catch also keeps null.
            if(edrLicenseProp != null && !"unlimited".equalsIgnoreCase(edrLicenseProp.getProperty("security-computer-count"))){
                count = Integer.parseInt(edrLicenseProp.getProperty("security-computer-count"));
            }
        }
        catch(Exception exception){
            logger.log(Level.SEVERE,"Exception in getArwLicenseResourceCount");
        }
        return count;
    }

    /**
     * isDCTrialOrFreeCustomer() to check if the customer is of trial or free edition
     * */
    public Boolean isDCTrialOrFreeCustomer() {

        return isTrialCustomer() || isFreeCustomer();
    }

    private boolean isFreeCustomer() {
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        // The type is dereferenced directly, so a null license type throws NullPointerException
        // out of this method.
        return licenseType.equalsIgnoreCase("F");
    }

    private Boolean isTrialCustomer(){
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        return licenseType.equalsIgnoreCase("T");
    }

    public Boolean isRegisteredCustomer(){
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        return licenseType.equalsIgnoreCase("R");
    }

    public Long getGracePeriodRemainingDays(){
        // Reports 0 when not on grace; the grace check may itself end an expired grace period
        // before getGracePeriodDays is reached.
        return isArwOnGracePeriod() == true ? getGracePeriodDays() : 0L;
    }

    private String getARWUnmanagedCount() throws Exception {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        int managedCount = EDRSummaryHandler.getInstance().getEDRManagedComponentsCount(customerID);
        // Managed minus licensed, floored at 0: 120 managed with 100 licensed gives "20", and 80
        // managed gives "0".
        return Integer.toString(Math.max(0,managedCount - getArwLicenseResourceCount()));
    }

    public Boolean isLicenseLimitExceeded(){

        try{
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            int addonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID);
            // Exceeded when addon status is 1 and the licensed seats fall short of DC managed
            // computers, or when managed EDR components outnumber the licensed count; the second
            // test runs for any status.
            return (addonStatus == 1 && isARWCountShortFall() ) || isManagedComponentShortFall();
        }
        catch(Exception exception){
            logger.log(Level.SEVERE,"Exception in selectiveEnableEnforce");
        }
        // Reached only after an exception, so failures count as exceeded.
        return Boolean.TRUE;
    }

    public Integer getDCManagedCount(){
        Integer dcManagedCount= null;
        try{
            String count = LicenseProvider.getInstance().getNoOfComutersManaged();
            if(count != null && !"unlimited".equalsIgnoreCase(count)){
                dcManagedCount = Integer.parseInt(count);
            }
        }
        catch (Exception exception){
            logger.log(Level.SEVERE,"Exception in getDCManagedCount");
        }
        return dcManagedCount;
    }

    public Boolean isARWCountShortFall() throws Exception {
        // A null count, unlimited or unknown, never counts as a shortfall. Example: 50 licensed
        // against 60 DC managed computers gives true, and 60 against 60 gives false.
        return getArwLicenseResourceCount() != null ? getArwLicenseResourceCount() < EDRSummaryHandler.getInstance().getDCManagedComputersCount() : false;
    }

    public Boolean isManagedComponentShortFall() throws Exception {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        int managedComponentsCount = EDRSummaryHandler.getInstance().getEDRManagedComponentsCount(customerID);
        // Strictly greater: a managed count equal to the licensed count is not a shortfall.
        return managedComponentsCount > getArwLicenseResourceCount();
    }

    public EDRARWLicenseDetails getARWLicenseDetails(Long customerID) throws Exception {
        EDRARWLicenseDetails edrarwLicenseDetails = new EDRARWLicenseDetails();

        // The licensed branch is tested first, so grace days are filled only when
        // isRegisteredCustomer holds and no Professional edition is present.
        if (isArwLicensedCustomer()) {
            edrarwLicenseDetails.setLicensePurchased(getArwLicenseResourceCount().toString());
            edrarwLicenseDetails.setLicenseStatus("ACTIVE");
            // The expiry string is read as year, month and day separated by spaces; any other
            // shape passes through formatDate unchanged.
            edrarwLicenseDetails.setLicenseExpiryDate(formatDate(LicenseProvider.getInstance().getProductExpiryDate()," "));
            edrarwLicenseDetails.setActivatedBy(EDRParamHandler.getInstance().getEDRParam("ARW_ADDON_ENABLED_BY"));
            // Holds epoch milliseconds as text; a missing or empty value leaves activatedOn unset,
            // and a non-numeric one throws out of this method.
            String licenseApplied = EDRParamHandler.getInstance().getEDRParam("LICENSED_APPLIED_ON");
            if(licenseApplied != null && !licenseApplied.isEmpty()) {
                long licenseAppliedDateInMillis = Long.parseLong(licenseApplied);
                edrarwLicenseDetails.setActivatedOn(formatDate(new Date(licenseAppliedDateInMillis)));
            }
        } else if (isRegisteredCustomer() && isArwOnGracePeriod()){
            edrarwLicenseDetails.setGracePendingDays(Long.toString(getGracePeriodRemainingDays()));
        }

        // getEDRManagedComponents never returns null, so this field is filled whenever the method
        // returns normally.
        Integer managedComponentsCount = getEDRManagedComponents(customerID);
        if (managedComponentsCount != null) {
            edrarwLicenseDetails.setManagedComponentsCount(Integer.toString(managedComponentsCount));
        }
        return edrarwLicenseDetails;
    }

    private Integer getEDRManagedComponents(Long customerID) throws Exception {

        // Status 1 reports all DC managed computers, status 2 the EDR managed component count, and
        // any other status 0; the DC count is fetched for every status.
        int addonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID);
        int dcWindowsMachinesCount = EDRSummaryHandler.getInstance().getDCManagedComputersCount();
        Integer managedComponentsCount = 0;
        if (addonStatus == 1){
            managedComponentsCount =  dcWindowsMachinesCount;
        }
        else if(addonStatus == 2){
            managedComponentsCount = EDRSummaryHandler.getInstance().getEDRManagedComponentsCount(customerID);
        }
        return managedComponentsCount;
    }

    public EDRProductMetaBean populateLicenseType(EDRProductMetaBean edrProductMetaBean) throws Exception {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        EDRPreferencesBean edrPreferencesBean = EDRPreferenceHandler.getInstance().getEDRPolicy(customerID);
        // Defaults set before the checks: NGAV off and ARW on; ARW is switched off only in the
        // final else branch.
        edrProductMetaBean.getModules().put("ngavStatus",Boolean.FALSE);
        edrProductMetaBean.getModules().put("arwStatus",Boolean.TRUE);
        // NGAV counts as on when either the ML engine or the behaviour engine policy status is
        // true.
        if(edrPreferencesBean.getMlEnginePolicyBean().getStatus() || edrPreferencesBean.getBehaviourEnginePolicy().getStatus()){
            edrProductMetaBean.getModules().put("ngavStatus",Boolean.TRUE);
        }
        // Branch order sets precedence: trial/free first (free gives EDR_LICENSE_004, trial
        // EDR_LICENSE_003), then a registered customer on grace (EDR_LICENSE_001) even if also
        // licensed, then a Professional ARW edition (EDR_LICENSE_002), else EDR_LICENSE_000.
        if(isDCTrialOrFreeCustomer()){
            edrProductMetaBean.setLicenseType(isFreeCustomer()? "EDR_LICENSE_004" : "EDR_LICENSE_003");
        }
        else if(isRegisteredCustomer() && isArwOnGracePeriod()){
            edrProductMetaBean.setLicenseType("EDR_LICENSE_001");
        }
        else if(isArwLicensedCustomer()){
            edrProductMetaBean.setLicenseType("EDR_LICENSE_002");
        }
        else{
            edrProductMetaBean.setLicenseType("EDR_LICENSE_000");
            edrProductMetaBean.getModules().put("arwStatus",Boolean.FALSE);
        }
        return edrProductMetaBean;
    }

    public Map populateArwLicenseAddon(Map addOnMap) throws Exception {
        // Add all the ADDON Status that can be consumed currently
        List<String> enableEligibleStatus = new ArrayList<String>();
        enableEligibleStatus.add("2");
        enableEligibleStatus.add("1");
        // Changes and returns the caller's map, replacing any earlier selectionFor entry with the
        // status codes "2" and "1" in that order.
        addOnMap.put("selectionFor",enableEligibleStatus);
        return addOnMap;
    }

    private String formatDate(Date inputDate){
        String formattedDate = new String();
        try{
            // kk is the 1-24 hour field and z the zone name; the default locale decides the month
            // and zone text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, kk:mm:ss z, yyyy", Locale.getDefault());
            formattedDate = dateFormat.format(inputDate);
        }catch (Exception exp){
            // A null date or formatting error is logged and the empty string is returned.
            logger.log(Level.SEVERE, "Exception while formatting date in formatDate method.  Exception is ", exp);
        }
        return formattedDate;
    }

    /*
     * obtain ARW add-on License details (title, link and device counts)
     */

    public Map<String, Object> getArwLicenseDetails(){

        Map<String,Object> arwLicenseDetails = new HashMap<>();
        Map<String,Object> devices = new HashMap<>();
        try{
            boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
            boolean isARWRegistered = isArwLicensedCustomer() || isDCTrialOrFreeCustomer();
            boolean  isEDRTaskAllowed = EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed();
            long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // All three must hold: EDR tasks allowed, a Professional ARW edition or trial/free
            // license, and a non-MSP customer; otherwise only IS_ENABLED=false is put.
            if(isEDRTaskAllowed && isARWRegistered && !isMSP){
                arwLicenseDetails.put(EDRLicensePage.TITLE.toString(),"Anti Ransomware - Add on");
                arwLicenseDetails.put(EDRLicensePage.ADD_ON_DETAILS_URL.toString(),"https://www.product-vendor.example/products/anti-ransomware.html");
                arwLicenseDetails.put(EDRLicensePage.IS_ENABLED.toString(),Boolean.TRUE);
                Integer managedCount = getEDRManagedComponents(customerID);
                Integer licensed  = getArwLicenseResourceCount();
                String licenseType = LicenseProvider.getInstance().getLicenseType();
                // Trial and free licenses omit the purchased entry; for others the value may be
                // null when the license is unlimited or unreadable.
                if(!licenseType.equalsIgnoreCase("T") && !licenseType.equalsIgnoreCase("F")) {
                    devices.put(EDRLicensePage.PURCHASED.toString(), licensed);
                }
                devices.put(EDRLicensePage.MANAGED.toString(),managedCount);
                arwLicenseDetails.put(EDRLicensePage.DEVICES.toString(),devices);
                return arwLicenseDetails;
            }
            arwLicenseDetails.put(EDRLicensePage.IS_ENABLED.toString(),Boolean.FALSE);
        }
        catch (Exception e){
            // An exception keeps whatever entries were already added, possibly none, so callers
            // may find IS_ENABLED absent.
            logger.log(Level.SEVERE, "Exception occurred while getting ARW Addon LicenseDetails", e);
        }
        return arwLicenseDetails;
    }

    public String formatDate(String date, String token) {
        Calendar cal = Calendar.getInstance();
        StringTokenizer stt = new StringTokenizer(date, token);
        // Only input with exactly three tokens is reformatted; any other shape is returned as
        // given. Parsing is outside the try, so a non-numeric token throws NumberFormatException
        // to the caller.
        if(stt.countTokens() == 3){
            int yyyy = Integer.parseInt(stt.nextToken());
            int mm = Integer.parseInt(stt.nextToken());
            int dd = Integer.parseInt(stt.nextToken());
            try {
                // Calendar months are 0-based, hence mm - 1; the time-of-day fields keep the
                // current time, but the output pattern drops them.
                cal.set(yyyy, mm - 1, dd);
                // With three y letters SimpleDateFormat prints the full year, since only exactly
                // two letters truncate it.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyy");
                date = sdf.format(cal.getTime());
            } catch (Exception exception) {
                logger.log(Level.SEVERE, "Exception while changing the product expiry date to simple date format", exception);
            }
        }
        return date;
    }
}
