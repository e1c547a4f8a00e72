/*
 * Handles license change events by re-evaluating anti-ransomware enablement and recording the
 * outcome as an event log entry. For a licensed customer with EDR tasks allowed, it stores who
 * applied the license and when, ends the grace period, switches ARW and the EDR application on,
 * and registers roles before logging success. All steps share one try, so a failure partway leaves
 * the earlier steps applied.
 */
package com.me.edr.core.license.arw;

import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;
import com.me.devicemanagement.framework.server.roles.handler.RoleHandlerImpl;
import com.me.edr.core.addon.handler.EDRCoreAddonHandler;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.license.EDRLicenseConstants;
import com.me.edr.core.preferences.EDRPreferenceHandler;
import com.me.edr.core.util.EDRParamHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.Date;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRARWLicenseHandler implements LicenseListener
{
    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    private static String className = EDRARWLicenseHandler.class.getSimpleName();

    public void licenseChanged(LicenseEvent licenseEvent)
    {
        try {
            String methodName = "licenseChanged";
            logger.log(Level.INFO, "Entered in Class : {0} Method : {1}", new Object[] {className, methodName});
            // Runs before the licensed check, so enablement is recomputed on every change,
            // including changes that end up logging no license.
            EDRARWLicenseUtil.getInstance().enableOrDisableArw();
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            Long dcUserID = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
            if (EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed() && EDRARWLicenseUtil.getInstance().isArwLicensedCustomer()) {
                // Records the logged-in user as the one who enabled the add-on.
                String addonUpdatedBy = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                EDRParamHandler.getInstance().addOrUpdateEDRParams(EDRLicenseConstants.ARW_ADDON_ENABLED_BY, addonUpdatedBy);
                // Epoch milliseconds, stored as text through string concatenation.
                EDRParamHandler.getInstance().addOrUpdateEDRParams(EDRLicenseConstants.LICENSED_APPLIED_ON, (new Date().getTime() + ""));
                EDRARWLicenseUtil.getInstance().disableARWGracePeriod();
                EDRPreferenceHandler.getInstance().modifyArwStatus(Boolean.TRUE);
                DMApplicationHandler.updateDMApplicationStatus("EDR", Boolean.TRUE);
                RoleHandlerImpl.getInstance().populateRolesinAAAAuthorizedTable(EDRCoreAddonHandler.getInstance().getEDRRoles());
                // Both counts are fetched again for the comparison, and if either is null no
                // success event is written. Example: 40 managed and 40 licensed logs 80100, while
                // 40 managed and 25 licensed logs 80101.
                if (EDRARWLicenseUtil.getInstance().getDCManagedCount() != null && EDRARWLicenseUtil.getInstance().getArwLicenseResourceCount() != null) {
                    if (Objects.equals(EDRARWLicenseUtil.getInstance().getDCManagedCount(), EDRARWLicenseUtil.getInstance().getArwLicenseResourceCount())) {
                        EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, dcUserID, 8, 80100, "dc.edr.arw.license.success.remarks", null));
                    }
                    else {
                        EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, dcUserID, 8, 80101, "dc.edr.arw.limited.license.success.remarks", null));
                    }
                }
            }
            else {
                // Also reached when the customer is licensed but EDR tasks are not allowed, so
                // this event stands for either condition.
                EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, dcUserID, 8, 80102, "dc.edr.arw.no.license.remarks", null));
            }
        }
        catch (Exception exception) {
            // Caught here so no exception reaches the license framework that called the listener.
            logger.log(Level.SEVERE, "Exception In EDRARWLicenseHandler", exception);
        }
    }
}
