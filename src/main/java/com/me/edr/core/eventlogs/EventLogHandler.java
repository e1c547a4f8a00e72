/*
 * Builds EventLogBin records for event logging and maps EDR message types to failure-remark
 * message keys. getInstance lazily creates one shared handler kept in a static field.
 * setEventLogVariables copies its arguments into a new bin and, when CustomerInfoUtil.isSAS()
 * holds, swaps the remark key for its I18N text. getFailureMessageRemarks is a pure lookup with no
 * shared state.
 */
package com.me.edr.core.eventlogs;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLogHandler
{
    private static Logger logger = Logger.getLogger("EDREventLogLogger");

    /**
     * Protected and non-final, so subclasses can read or replace the shared instance; getInstance
     * only fills it while it is null.
     */
    protected static EventLogHandler edreventloghandler;

    public static EventLogHandler getInstance()
    {
        if(edreventloghandler == null)
        {
            edreventloghandler = new EventLogHandler();
        }
        return edreventloghandler;
    }

    public EventLogBin setEventLogVariables(Long customerId, Long componentId, Long userId, int event_type, int eventId, String remarks, String remarks_args)
    {
        EventLogBin eventLogBin = new EventLogBin();
        eventLogBin.customerId = customerId;
        eventLogBin.componentId = componentId;
        eventLogBin.eventType = event_type;
        eventLogBin.eventId = eventId;
        eventLogBin.userId = userId;
        eventLogBin.remarks = remarks;
        eventLogBin.remarksArgs = remarks_args;

        // Only on SAS is the remark resolved here; otherwise the bin keeps the raw key, with
        // remarksArgs stored beside it.
        if(CustomerInfoUtil.isSAS())
        {
            try
            {
                // The whole remarks_args string is the single element of the argument array, so it
                // fills only the first argument slot and is not split; args "a,b" arrive as one
                // value.
                eventLogBin.remarks = I18N.getMsg(remarks, new Object[]{remarks_args});
            }
            catch (Exception exp)
            {
                // On failure the bin is still returned, with remarks left as the untranslated key.
                logger.log(Level.SEVERE,"Exception occurred in EventLogs I18N", exp);
            }
        }
        return eventLogBin;
    }

    public String getFailureMessageRemarks(String messageType)
    {
        // Returned for any messageType not listed below, e.g. "Foo".
        String messageRemarks = "eventlogs invalid";
        // Switching on a null String throws NullPointerException, so callers must pass a non-null
        // type; matching is case-sensitive.
        switch (messageType)
        {
            case "ComponentActivation":
                messageRemarks = "dc.edr.component.component.activation.request.failure.remarks_new";
                break;
            case "ComponentUpdate":
                messageRemarks = "dc.edr.component.component.update.request.failure.remarks_new";
                break;
            case "HealthUpdate":
                messageRemarks = "dc.edr.component.component.health.update.request.failure.remarks_new";
                break;
            case "SuspiciousEventAlert":
                messageRemarks = "dc.edr.component.suspicious_event_alert.request.failure.remarks_new";
                break;
            case "FileRecovery":
                messageRemarks = "dc.edr.component.suspicious_recovery_report.request.failure.remarks_new";
                break;
            case "HealthTracking":
                messageRemarks = "dc.edr.component.component.health.tracking.request.failure.remarks_new";
                break;
            case "RefreshMaintenanceToken":
                messageRemarks = "dc.edr.component.refresh_maintenance_token.request.failure.remarks_new";
                break;
        }
        return messageRemarks;
    }
}
