/*
 * Adapts the framework's add-on lifecycle callbacks to EDR by delegating to the
 * EDRCoreAddonHandler singleton. Pre-handling allows or blocks a status change based on the core
 * product-code check. Post-handling runs the enable or disable tasks for one customer, and the
 * application name and roles come from the core handler. The other callbacks do nothing or return
 * fixed values: false for resource and group applicability, zero licensed resources and null view
 * ids.
 */
package com.me.edr.core.addon.handler;

import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.Set;

import org.json.JSONObject;

public class EDRAddonHandler implements AddOnsApplicationHandler {
   
    @Override
    public boolean addOnStatusUpdated(int i, JSONObject jsonobject) {
        return true;
    }

    @Override
    public boolean addOnPreHandling(int i, JSONObject jsonobject) {
        // A false result comes from the core handler's product-code check, which passes only when
        // CustomerInfoUtil.isDC is true.
        return EDRCoreAddonHandler.getInstance().addonPreHandlingChecks();
    }

    @Override
    public boolean addOnPostHandling(int i, JSONObject jsonObject) {
        // The JSON customer_id is used when present; otherwise the current customer from
        // CustomerInfoUtil is used. The fallback is evaluated on every call because it is an
        // argument, even when the key exists.
        Long customerID = jsonObject.optLong("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
        // 0 means the addon has been disabled
        if (i == 0) {
            EDRCoreAddonHandler.getInstance().invokePostDisableTasks(customerID);
        } else {
            // Any nonzero status runs the enable tasks, including 2, which the core handler treats
            // as enabled for specific resources.
            EDRCoreAddonHandler.getInstance().invokePostEnableTasks(customerID);
        }
        // Returns true even when a task fails, because the core handler only logs the exceptions
        // thrown by its tasks.
        return true;
    }

    @Override
    public void addOnPreHandlingRevert(int i, JSONObject jsonobject) {

    }

    @Override
    public void addOnPostHandlingRevert(int i, JSONObject jsonobject) {

    }

    @Override
    public void addOrModifyAddonsForBulkResources(JSONObject jsonobject) {

    }

    @Override
    public boolean isResourceApplicableForAddon(Long aLong) {
        return false;
    }

    @Override
    public boolean isGroupApplicableForAddon(Long aLong) {
        return false;
    }

    @Override
    public void addAddonForResource(Long aLong) {

    }

    @Override
    public void removeAddonForResource(Long aLong) {

    }

    @Override
    public int getLicensedResourceCountForAddon() {
        return 0;
    }

    @Override
    public void addOnResourceLimitExceedHandling() {

    }

    @Override
    public String getAddonApplicationName() {
        return EDRCoreAddonHandler.getInstance().getAddonApplicationName();
    }

    @Override
    public String[] getListOfApplicationRolesToBeHandled() {
        // These are the same three role names that handleRoles adds or removes.
        return EDRCoreAddonHandler.getInstance().getEDRRoles();
    }

    @Override
    public void generateAddonMetaFile() {

    }

    @Override
    public void rolesUpdated() {

    }

    @Override
    public Set<Long> getViewIdListToBeHandled() {
        return null;
    }
}
