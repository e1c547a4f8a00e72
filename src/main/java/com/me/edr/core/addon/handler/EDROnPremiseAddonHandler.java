package com.me.edr.core.addon.handler;

import com.me.edr.core.addon.service.EDRAddonService;
import com.me.edr.core.license.EDRPromoLicenseHandler;
import com.me.edr.core.license.arw.EDRARWLicenseUtil;
import com.me.edr.core.util.EDRParamHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** EDR_ADDON_API on premise: the add-on status kept by EDRCoreAddonHandler (0 off, 1 all computers, 2 selected ones). */
public class EDROnPremiseAddonHandler implements EDRAddonInterface {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");

    @Override
    public boolean getEDRAddonStatus(Long customerID) throws Exception {
        return getEDRAddonStatusValue(customerID) > 0;
    }

    @Override
    public Integer getEDRAddonStatusAsInt(Long customerID) throws Exception {
        return getEDRAddonStatusValue(customerID);
    }

    @Override
    public int getEDRAddonStatusValue(Long customerID) throws Exception {
        Integer status = EDRCoreAddonHandler.getInstance().getEDRAddonStatusLocal(customerID);
        return status == null ? 0 : status;
    }

    @Override
    public Map getAddonStatus(Long customerID) throws Exception {
        Map statusMap = new HashMap();
        statusMap.put(EDRAddonService.EDR_ADDON_STATUS, EDRCoreAddonHandler.getInstance().getAddonStatusAsString(getEDRAddonStatusValue(customerID)));
        return statusMap;
    }

    @Override
    public void enableAddon(Long customerID, int status) throws Exception {
        if (status != 1 && status != 2) {
            throw new IllegalArgumentException("EDR add-on status to enable must be 1 or 2, not " + status);
        }
        invokePreEnableHandling(customerID);
        EDRCoreAddonHandler.getInstance().addOrUpdateEDRAddonStatus(customerID, status);
        invokePostEnableHandling(customerID);
    }

    @Override
    public void disableAddon(Long customerID, int status) throws Exception {
        invokePreDisableHandling(customerID);
        EDRCoreAddonHandler.getInstance().addOrUpdateEDRAddonStatus(customerID, 0);
        invokePostDisableHandling(customerID);
    }

    @Override
    public void invokePreEnableHandling(Long customerID) {
        checkProduct("enable");
    }

    /** Default policy, roles and files; ARW is turned off again at once when the licence does not allow it. */
    @Override
    public void invokePostEnableHandling(Long customerID) {
        EDRCoreAddonHandler.getInstance().invokePostEnableTasks(customerID);
        EDRARWLicenseUtil.getInstance().enableOrDisableArw();
        EDRParamHandler.getInstance().addOrUpdateEDRParams(EDRPromoLicenseHandler.PROMO_ONE_TIME_CHECK, "true");
        logger.log(Level.INFO, "EDR add-on enabled for customer {0}", customerID);
    }

    @Override
    public void invokePreDisableHandling(Long customerID) {
        checkProduct("disable");
    }

    @Override
    public void invokePostDisableHandling(Long customerID) {
        EDRCoreAddonHandler.getInstance().invokePostDisableTasks(customerID);
        logger.log(Level.INFO, "EDR add-on disabled for customer {0}", customerID);
    }

    private void checkProduct(String action) {
        if (!EDRCoreAddonHandler.getInstance().addonPreHandlingChecks()) {
            throw new IllegalStateException("The EDR add-on cannot be " + action + "d on this product");
        }
    }
}
