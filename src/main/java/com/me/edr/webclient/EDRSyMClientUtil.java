/*
 * Fills the JSON payload for a resource-action table cell from the row's associated properties:
 * live status, sync times, OS platform, OS flavor, domain and customer. Each value is tried under
 * several column aliases in a fixed order, so the same method works for queries that alias the
 * tables differently. The displayed time is the later of the global and the individual sync time.
 * The payload is then stored under PAYLOAD in the column properties.
 */
package com.me.edr.webclient;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class EDRSyMClientUtil extends SyMUtil {

    /**
     * data must be the computer name as a String. resourceId is parsed with Long.parseLong only
     * when neither customer alias is set, and a non-numeric id then throws to the caller.
     */
    public static void renderResourceActionEmber(TransformerContext tableContext, HashMap columnProperties, Object data, String resourceId, JSONObject payload) throws Exception {
        String compName = (String) data;
        Object status = null;
        Object lastIndivSyncTime = null;
        Object lastGlobalSyncTime = null;
        if (tableContext.getAssociatedPropertyValue("LiveStatusSettings.LAST_SYNC_TIME") != null) {
            lastGlobalSyncTime = tableContext.getAssociatedPropertyValue("LiveStatusSettings.LAST_SYNC_TIME");
        } else {
            // Falls back to the lss alias when the LiveStatusSettings column is absent or null.
            lastGlobalSyncTime = tableContext.getAssociatedPropertyValue("lss.LAST_SYNC_TIME");
        }
        if (tableContext.getAssociatedPropertyValue("ResourceLiveStatus.STATUS") != null) {
            status = tableContext.getAssociatedPropertyValue("ResourceLiveStatus.STATUS");
        } else {
            // Without a ResourceLiveStatus status, a non-null EDR component status overrides
            // mcls.STATUS. A value of 1 is kept, and any other value becomes 2. For example,
            // COMPONENT_STATUS 5 gives status 2.
            status = tableContext.getAssociatedPropertyValue("mcls.STATUS");
            Integer edrStatus = (Integer) tableContext.getAssociatedPropertyValue("ManagedEDRComponent.COMPONENT_STATUS");
            if (edrStatus != null) {
                if (edrStatus.intValue() == 1) {
                    status = edrStatus;
                } else {
                    status = 2;
                }
            }
        }
        if (tableContext.getAssociatedPropertyValue("ResourceLiveStatus.STATUS_UPDATE_TIME") != null) {
            lastIndivSyncTime = tableContext.getAssociatedPropertyValue("ResourceLiveStatus.STATUS_UPDATE_TIME");
        } else {
            lastIndivSyncTime = tableContext.getAssociatedPropertyValue("mcls.STATUS_UPDATE_TIME");
            // Only in SAS mode, and only when it is non-null, does the EDR component's update time
            // replace the mcls time.
            if (CustomerInfoUtil.isSAS()) {
                Object edrLastContactTime = tableContext.getAssociatedPropertyValue("ManagedEDRComponent.STATUS_UPDATE_TIME");
                if (edrLastContactTime != null) {
                    lastIndivSyncTime = (edrLastContactTime);
                }
            }
        }
        Integer platFormId;
        // The first non-null of three aliases wins. If all three are null, platFormId stays null,
        // and org.json's put then leaves that key out of the payload.
        if (tableContext.getAssociatedPropertyValue("Computer.OS_PLATFORM") != null) {
            platFormId = (Integer) tableContext.getAssociatedPropertyValue("Computer.OS_PLATFORM");
        } else if (tableContext.getAssociatedPropertyValue("com.OS_PLATFORM") != null) {
            platFormId = (Integer) tableContext.getAssociatedPropertyValue("com.OS_PLATFORM");
        } else {
            platFormId = (Integer) tableContext.getAssociatedPropertyValue("computer.os_platform");
        }
        String domain;
        // Domain is taken from the first non-null of five aliases, checked in this order.
        if (tableContext.getAssociatedPropertyValue("Resource.DOMAIN_NETBIOS_NAME") != null) {
            domain = (String) tableContext.getAssociatedPropertyValue("Resource.DOMAIN_NETBIOS_NAME");
        } else if (tableContext.getAssociatedPropertyValue("res.DOMAIN_NETBIOS_NAME") != null) {
            domain = (String) tableContext.getAssociatedPropertyValue("res.DOMAIN_NETBIOS_NAME");
        } else if (tableContext.getAssociatedPropertyValue("resource.domain_netbios_name") != null) {
            domain = (String) tableContext.getAssociatedPropertyValue("resource.domain_netbios_name");
        } else if (tableContext.getAssociatedPropertyValue("domain_netbios_name") != null) {
            domain = (String) tableContext.getAssociatedPropertyValue("domain_netbios_name");
        } else {
            domain = (String) tableContext.getAssociatedPropertyValue("r.DOMAIN_NETBIOS_NAME");
        }
        Long customerID = (Long) tableContext.getAssociatedPropertyValue("Resource.CUSTOMER_ID");
        if (customerID == null) {
            customerID = (Long) tableContext.getAssociatedPropertyValue("r.CUSTOMER_ID");
        }
        // The per-resource customer lookup runs only when both customer aliases are null.
        customerID = (customerID == null) ? CustomerInfoUtil.getInstance().getCustomerIDForResID(Long.parseLong(resourceId)) : customerID;
        /* Missing sync times default to 0. */
        if (lastIndivSyncTime == null) {
            // Missing times count as 0.
            lastIndivSyncTime = new Long(0);
        } else {
            // Going through toString turns any numeric column type into a Long. For example, an
            // Integer 1700 becomes Long 1700. A non-numeric string would throw
            // NumberFormatException.
            lastIndivSyncTime = new Long(lastIndivSyncTime.toString());
        }
        if (lastGlobalSyncTime == null) {

            lastGlobalSyncTime = new Long(0);
        } else {
            lastGlobalSyncTime = new Long(lastGlobalSyncTime.toString());
        }
        // statusVal stays 3 when no status was found. Otherwise it is parsed from the status's
        // string form.
        int statusVal = 3;
        if (status != null) {
            statusVal = Integer.parseInt(status.toString());
        }
        long osflavorId = 0;
        if (tableContext.getAssociatedPropertyValue("OSFamily.OSFLAVOR_ID") != null) {
            // The (long) cast on an Object needs the value to be a Long. Any other type throws
            // ClassCastException.
            osflavorId = (long) tableContext.getAssociatedPropertyValue("OSFamily.OSFLAVOR_ID");
        }
        Date date;
        // Picks the later time. For example, a global time of 2000 and an individual time of 1500
        // give 2000. Equal times use the individual one, and two zeros give epoch 0.
        if ((long) lastGlobalSyncTime > (long) lastIndivSyncTime) {
            date = new Date((long) lastGlobalSyncTime);
        } else {
            date = new Date((long) lastIndivSyncTime);
        }
        String shownTime = Utils.getEventTime(date.getTime());
        // The login id comes from the auth API, not from the table's request.
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        payload.put("compName", compName);
        payload.put("shownTime", shownTime);
        payload.put("statusVal", statusVal);
        payload.put("platFormId", platFormId);
        payload.put("domain", domain);
        payload.put("osflavorId", osflavorId);
        payload.put("loginID", loginID);
        payload.put("resourceId", resourceId);
        payload.put("customerID", customerID);
        // The caller's payload object itself is filled and stored, so later changes to it show in
        // the cell.
        columnProperties.put("PAYLOAD", payload);
    }

}
