/* Stand-in for the host server's AddOnsApplicationHandler: the hooks the host's add-on manager calls on a module's
 * add-on handler around enabling or disabling the add-on. */
package com.me.devicemanagement.framework.addons;

import java.util.Set;

import org.json.JSONObject;

public interface AddOnsApplicationHandler {

    boolean addOnStatusUpdated(int addonStatus, JSONObject addonDetails);

    boolean addOnPreHandling(int addonStatus, JSONObject addonDetails);

    boolean addOnPostHandling(int addonStatus, JSONObject addonDetails);

    void addOnPreHandlingRevert(int addonStatus, JSONObject addonDetails);

    void addOnPostHandlingRevert(int addonStatus, JSONObject addonDetails);

    void addOrModifyAddonsForBulkResources(JSONObject resources);

    boolean isResourceApplicableForAddon(Long resourceId);

    boolean isGroupApplicableForAddon(Long groupId);

    void addAddonForResource(Long resourceId);

    void removeAddonForResource(Long resourceId);

    int getLicensedResourceCountForAddon();

    void addOnResourceLimitExceedHandling();

    String getAddonApplicationName();

    String[] getListOfApplicationRolesToBeHandled();

    void generateAddonMetaFile();

    void rolesUpdated();

    Set<Long> getViewIdListToBeHandled();
}
