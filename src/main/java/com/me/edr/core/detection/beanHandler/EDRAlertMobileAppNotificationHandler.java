/*
 * Builds a push notification when a suspicious event is detected on a managed component, and sends
 * it to the mobile-app users stored per customer. sendNotification resolves the customer and the
 * component details. It then sets the title and message by detection source and attaches a warning
 * payload that carries a summary map and the EDR module id. Finally it pushes the notification to
 * the users listed in EDRSuspEventMobNotificationSetting for that customer. The same table is
 * rewritten by deleteAndUpdateMobNotificationSettings, and its DAYS_SPAN column is set by
 * updateSusEventMobNotificationCleanUpSetting. Every method logs and swallows its exceptions
 * instead of propagating them.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.pushnotification.PushNotificationUtil;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomNotificationPayload;
import com.me.devicemanagement.framework.server.pushnotification.message.CustomPayload;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.component.EDRManagedComponentDetailsBean;
import com.me.edr.core.alertmail.EDRSuspEventAlertBean;
import com.me.edr.core.alertmail.EDRSuspEventAlertMail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRAlertMobileAppNotificationHandler {

    private static Logger logger = Logger.getLogger("EDRCommonLogger");
    public static EDRAlertMobileAppNotificationHandler handler;
    /**
     * Sent as the NType of every payload. The field is public and mutable on the shared instance,
     * so changing it affects all later notifications.
     */
    public String n_type = "prod";

    /**
     * Created on the first call and reused afterwards.
     */
    public static EDRAlertMobileAppNotificationHandler getInstance() {
        if (handler == null) {
            handler = new EDRAlertMobileAppNotificationHandler();
        }
        return handler;
    }

    /**
     * Chooses message keys by detection source, with the component name as the message argument.
     * Source 1 uses the arw keys, 2 the behavior keys and 3 the ml keys. Any other value leaves
     * the builder with no title or message. An exception is logged and the builder is left as far
     * as it was filled.
     */
    private void setNotificationTitleAndMessage(EDRManagedComponentDetailsBean componentBean, EDRSuspEventAlertBean edrSuspEventAlertBean, CustomNotificationPayload.Builder notificationBuilder) {
        try {
            int detectionSource = edrSuspEventAlertBean.getDetectionSourceValue();
            String componentName = componentBean.getComponent_name();
            if (detectionSource == 1) {
                notificationBuilder.withTitle(I18N.getMsg("dc.edr.arw.notification.TITLE"));
                notificationBuilder.withMessage(I18N.getMsg("dc.edr.arw.notification.MESSAGE", new Object[]{componentName}));
            } else if (detectionSource == 2) {
                notificationBuilder.withTitle(I18N.getMsg("dc.edr.behavior.notification.TITLE"));
                notificationBuilder.withMessage(I18N.getMsg("dc.edr.behavior.notification.MESSAGE", new Object[]{componentName}));
            } else if (detectionSource == 3) {
                notificationBuilder.withTitle(I18N.getMsg("dc.edr.ml.notification.TITLE"));
                notificationBuilder.withMessage(I18N.getMsg("dc.edr.ml.notification.MESSAGE", new Object[]{componentName}));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while setNotificationTitleAndMessage", ex);
        }
    }

    /**
     * Order matters: the component bean must be loaded before the title, message and summary can
     * be built from it. The recipients are computed last. Any failure along the way is logged and
     * no notification is sent.
     */
    public void sendNotification(Long componentId, EDRSuspEventAlertBean edrSuspEventAlertBean) {
        try {
            EDRSuspEventAlertMail alertMailHandler = EDRSuspEventAlertMail.getInstance();
            Long customerId = alertMailHandler.getcustomerId(componentId);
            EDRManagedComponentDetailsBean componentBean = EDRComponentDetailsHandler.getInstance().getComponentDetails(componentId, customerId, null);
            CustomNotificationPayload.Builder notificationBuilder = new CustomNotificationPayload.Builder();
            setNotificationTitleAndMessage(componentBean, edrSuspEventAlertBean, notificationBuilder);
            Map message = getNotificationAlertDetails(componentBean, edrSuspEventAlertBean);
            CustomPayload customPayload = buildCustomPayLoad(message);
            notificationBuilder.withPayload(customPayload);
            Long customerID = EDRSuspEventAlertMail.getInstance().getcustomerId(componentId);
            // Recipients are exactly the USER_ID rows stored for this customer. An empty list is
            // passed to the push utility unchanged.
            List<Long> usersList = getMobNotificationApplicableUsersList(customerID);
            PushNotificationUtil.getInstance().sendPushNotificationWithCustomPayload(usersList, notificationBuilder.build());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while send alert mobile Notification", ex);
        }
    }

    private CustomPayload buildCustomPayLoad(Map message) {
        CustomPayload.NotificationType notificationType = CustomPayload.NotificationType.WARNING;
        CustomPayload.Builder build = new CustomPayload.Builder(notificationType);
        // getEDRModuleID returns null when no module row is found or the query fails. Then
        // intValue throws, and the exception reaches sendNotification's catch, so nothing is sent.
        build.withModuleId(getEDRModuleID().intValue());
        build.withNType(n_type);
        build.withSummary(message);
        return build.build();
    }

    /**
     * Queries DCModule on every call for the row whose MODULE_NAME matches "dc.edr.EDR", and
     * returns its MODULE_ID. It returns null when no row matches or the query fails.
     */
    private Long getEDRModuleID() {
        Long moduleID = null;
        try {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("DCModule"));
            sQuery.addSelectColumn(new Column("DCModule", "*"));
            sQuery.setCriteria(new Criteria(new Column("DCModule", "MODULE_NAME"), "dc.edr.EDR", 0));
            DataObject DO = SyMUtil.getPersistence().get(sQuery);
            if (!DO.isEmpty()) {
                moduleID = (Long) DO.getRow("DCModule").get("MODULE_ID");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while gettingEDRModuleID", ex);
        }
        return moduleID;
    }

    /**
     * Builds the summary map keyed by localized labels: device name, domain, detection time as a
     * string, detection source and image path. For example, source 2 stores "Behavior Detection
     * Engine" under the detection-source label, and an unknown source leaves that entry out. If an
     * exception occurs, the entries added before it are still returned.
     */
    private Map getNotificationAlertDetails(EDRManagedComponentDetailsBean componentBean, EDRSuspEventAlertBean edrSuspEventAlertBean) {
        Map incidentMap = new HashMap();
        try {
            int detectionSource = edrSuspEventAlertBean.getDetectionSourceValue();
            incidentMap.put(I18N.getMsg("dc.edr.notification.DEVICE_NAME"), componentBean.getComponent_name());
            incidentMap.put(I18N.getMsg("dc.edr.notification.DOMAIN_NAME"), componentBean.getDomain_name());
            incidentMap.put(I18N.getMsg("dc.edr.notification.DETECTION_TIME"), EDRSuspEventAlertMail.getInstance().getTime(edrSuspEventAlertBean.getDetection_time()).toString());
            if (detectionSource == 1) {
                incidentMap.put(I18N.getMsg("dc.edr.notification.DETECTION_SOURCE"), "Ransomware Detection Engine");
            } else if (detectionSource == 2) {
                incidentMap.put(I18N.getMsg("dc.edr.notification.DETECTION_SOURCE"), "Behavior Detection Engine");
            } else if (detectionSource == 3) {
                incidentMap.put(I18N.getMsg("dc.edr.notification.DETECTION_SOURCE"), "DeepAV Engine");
            }
            incidentMap.put(I18N.getMsg("dc.edr.notification.IMAGE_PATH"), edrSuspEventAlertBean.getImagePath());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getNotificationAlertDetails", ex);
        }
        return incidentMap;
    }

    /**
     * Replaces the customer's recipient set. It first deletes and commits every existing row for
     * the customer, then inserts one row per user id when mobile_user_notify is true and
     * push_notify_users is non-empty. If notification is off or the list is empty, the customer
     * ends with no recipients. An exception after the delete leaves the old rows removed.
     */
    public void deleteAndUpdateMobNotificationSettings(Map notificationSettingsMap, Long customerID) {
        try {
            Criteria susEventNotificationCriteria = new Criteria(new Column("EDRSuspEventMobNotificationSetting", "CUSTOMER_ID"), customerID, 0);
            DataObject DO = SyMUtil.getPersistence().get("EDRSuspEventMobNotificationSetting", susEventNotificationCriteria);
            if (!DO.isEmpty()) {
                Iterator notificationSettingsIt = DO.getRows("EDRSuspEventMobNotificationSetting", susEventNotificationCriteria);
                while (notificationSettingsIt.hasNext()) {
                    Row usersRow = (Row) notificationSettingsIt.next();
                    DO.deleteRow(usersRow);
                }
                SyMUtil.getPersistence().update(DO);
            }
            // The map must hold an ArrayList under "push_notify_users" and a Boolean under
            // "mobile_user_notify". Other types or missing keys throw, and the error is caught
            // below after the delete has been committed.
            ArrayList usersArray = (ArrayList) notificationSettingsMap.get("push_notify_users");
            boolean userNotifyStatus = (Boolean) notificationSettingsMap.get("mobile_user_notify");
            if (userNotifyStatus == Boolean.TRUE && usersArray.size() > 0) {
                for (int i = 0; i < usersArray.size(); i++) {
                    // Only CUSTOMER_ID and USER_ID are set here, so a DAYS_SPAN set earlier by
                    // updateSusEventMobNotificationCleanUpSetting is not carried over to the new
                    // rows.
                    Row notificationSettingRow = new Row("EDRSuspEventMobNotificationSetting");
                    notificationSettingRow.set("CUSTOMER_ID", customerID);
                    notificationSettingRow.set("USER_ID", usersArray.get(i));
                    DO.addRow(notificationSettingRow);
                }
                SyMUtil.getPersistence().add(DO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleteAndUpdate the mobNotification settings", ex);
        }
    }

    /**
     * Collects the USER_ID of every setting row for the customer. The result is never null: it is
     * empty when there are no rows or the query fails.
     */
    public List getMobNotificationApplicableUsersList(Long customerID) {
        List usersList = new ArrayList();
        try {
            SelectQuery sQuery = new SelectQueryImpl(new Table("EDRSuspEventMobNotificationSetting"));
            sQuery.addSelectColumn(new Column("EDRSuspEventMobNotificationSetting", "*"));
            Criteria customerIdCri = new Criteria(new Column("EDRSuspEventMobNotificationSetting", "CUSTOMER_ID"), customerID, 0);
            sQuery.setCriteria(customerIdCri);

            DataObject DO = SyMUtil.getPersistence().get(sQuery);
            if (!DO.isEmpty()) {
                Iterator notificationSettingsIt = DO.getRows("EDRSuspEventMobNotificationSetting");
                while (notificationSettingsIt.hasNext()) {
                    Long userID = (Long) ((Row) notificationSettingsIt.next()).get("USER_ID");
                    usersList.add(userID);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting mobNotification users list", ex);
        }
        return usersList;
    }

    /**
     * Writes cleanUpSpan into DAYS_SPAN on every setting row of the customer. The span is stored
     * per user row, so it applies only to users enrolled at the time of the call. With no rows,
     * the update changes nothing.
     */
    public void updateSusEventMobNotificationCleanUpSetting(Integer cleanUpSpan, Long customerId) {
        try {
            Criteria customerIdCriteria = new Criteria(new Column("EDRSuspEventMobNotificationSetting", "CUSTOMER_ID"), customerId, 0);
            DataObject DO = SyMUtil.getPersistence().get("EDRSuspEventMobNotificationSetting", customerIdCriteria);
            Iterator userDetailsIt = DO.getRows("EDRSuspEventMobNotificationSetting");
            while (userDetailsIt.hasNext()) {
                Row userDetailsRow = (Row) userDetailsIt.next();
                userDetailsRow.set("DAYS_SPAN", cleanUpSpan);
                DO.updateRow(userDetailsRow);
            }
            SyMUtil.getPersistence().update(DO);
        } catch (Exception exp) {
            logger.log(Level.SEVERE, " Exception in updating SusEvent mob-notification daysSpan ", exp);
        }
    }
}
