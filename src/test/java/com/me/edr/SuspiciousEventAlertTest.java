package com.me.edr;

import static com.me.edr.EDRServer.alert;
import static com.me.edr.EDRServer.component;
import static com.me.edr.EDRServer.count;
import static com.me.edr.EDRServer.incidentOf;
import static com.me.edr.EDRServer.outbox;
import static com.me.edr.EDRServer.row;
import static com.me.edr.EDRServer.sendAlert;
import static com.me.edr.EDRServer.sha256;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.edr.core.detection.beanHandler.EDRSuspEventSettingHandler;
import com.me.edr.core.detection.proto.EDREvents;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Suspicious-event alerts, file-recovery reports and incident tickets, as the agent and the administrator send them. */
class SuspiciousEventAlertTest {

    @BeforeAll
    static void start() throws Exception {
        EDRServer.start();
    }

    @Test
    void versionOneAlertStoresProcessesIncidentAndQueuesTheStoryView() throws Exception {
        long component = component(7201);
        long alert = sendAlert(7201, "a7b-v1", "locker7201.exe", 0);

        Map<String, Object> event = row("SELECT * FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = " + alert);
        assertEquals(component, ((Number) event.get("COMPONENT_ID")).longValue());
        assertEquals("[0,5]", event.get("SUSP_REASON"));
        assertEquals(1, event.get("TICKET_STATUS"));
        List<Map<String, Object>> processes = EDRServer.query("SELECT P.* FROM EDRProcessEvent P JOIN ProcessEventToSusEvent M"
                + " ON M.PROCESS_EVENT_ID = P.PROCESS_EVENT_ID WHERE M.SUP_EVENT_ID = " + alert + " ORDER BY P.PROCESS_EVENT_ID");
        assertEquals(2, processes.size());
        assertEquals(processes.get(0).get("PROCESS_EVENT_ID"), processes.get(1).get("PARENT_PROCESS_EVENT_ID"));
        assertEquals(processes.get(1).get("PROCESS_EVENT_ID"), event.get("PROCESS_EVENT_ID"));
        Map<String, Object> image = row("SELECT * FROM EDRProcessInfo WHERE PROCESS_ID = " + processes.get(1).get("PROCESS_ID"));
        assertEquals(sha256("locker7201.exe"), image.get("SHA256"));
        assertEquals(Boolean.FALSE, image.get("IS_SIGNED"));
        Map<String, Object> incident = row("SELECT * FROM MEEDRIncident WHERE INCIDENT_ID = " + incidentOf(alert));
        assertEquals("locker7201.exe", incident.get("NAME"));
        assertEquals(image.get("PROCESS_ID"), incident.get("PROCESS_ID"));
        EDRServer.await(() -> count("SELECT * FROM EDRCommands WHERE COMMAND_UUID = 'ProcessEvents:SuspId=" + alert + "'") == 1);
        assertEquals(2, row("SELECT AVAILABLE_DATA FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = " + alert).get("AVAILABLE_DATA"));
    }

    @Test
    void versionTwoAlertsOfEachDetectionSourceJoinOneIncident() throws Exception {
        long ransomware = sendAlert(7202, "a7b-v2-arw", "dropper7202.exe", 1);
        long behaviour = sendAlert(7202, "a7b-v2-ioa", "dropper7202.exe", 2);
        long ml = sendAlert(7202, "a7b-v2-ml", "dropper7202.exe", 3);
        long antivirus = sendAlert(7202, "a7b-v2-av", "dropper7202.exe", 4);

        long incident = incidentOf(ransomware);
        assertEquals(List.of(incident, incident, incident), List.of(incidentOf(behaviour), incidentOf(ml), incidentOf(antivirus)));
        assertEquals("1,2,3,4", row("SELECT * FROM MEEDRIncident WHERE INCIDENT_ID = " + incident).get("MULTIPLE_DETECTION_SOURCE"));
        assertEquals(12, row("SELECT * FROM EDRRansomwareAlert WHERE SUSP_EVENT_ID = " + ransomware).get("TOTAL_FILES_ENCRYPTED"));
        assertEquals(7001, row("SELECT * FROM EDRBehaviourAlert WHERE SUSP_EVENT_ID = " + behaviour).get("ALERT_RULE_ID"));
        assertEquals(5L, row("SELECT * FROM EDRMLAlert WHERE SUSP_EVENT_ID = " + ml).get("MODEL_VERSION"));
        assertEquals("Trojan:Win32/Dropper", row("SELECT * FROM EDRThirdPartyAVAlert WHERE SUSP_EVENT_ID = " + antivirus).get("THREAT_NAME"));
        Object child = row("SELECT PROCESS_EVENT_ID FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = " + ransomware).get("PROCESS_EVENT_ID");
        Map<String, Object> file = row("SELECT * FROM EDRFileEvent WHERE PROCESS_EVENT_ID = " + child);
        assertEquals("C:\\Users\\bob\\report.docx.locked", file.get("NEW_FILE_PATH"));
        assertEquals(EDREvents.FileOperation.RENAME_VALUE, file.get("FILE_OPERATION"));
        Map<String, Object> registry = row("SELECT * FROM EDRRegistryEvent WHERE PROCESS_EVENT_ID = " + child);
        assertEquals("HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", registry.get("COMPLETE_PATH"));
        assertEquals(List.of(file.get("FILE_EVENT_ID"), registry.get("REGISTRY_EVENT_ID")), EDRServer.query("SELECT EVENT_ID FROM EDRProcessBehaviour"
                + " WHERE PROCESS_EVENT_ID = " + child + " AND PROCESS_BEHAVIOUR_ID = 7001 ORDER BY EVENT_TYPE DESC").stream().map(r -> r.get("EVENT_ID")).toList());

        // The story view of a stored version 2 alert finds its mapped processes and completes the alert.
        EDRServer.agent("alert", alert(component(7202), "a7b-v2-arw", "dropper7202.exe", 1, "StoryViewLevel"));
        EDRServer.await(() -> count("SELECT * FROM EDRSuspiciousEvent WHERE AVAILABLE_DATA = 3 AND SUP_EVENT_ID = " + ransomware) == 1);
        assertEquals(2, count("SELECT * FROM ProcessEventToSusEvent WHERE SUP_EVENT_ID = " + ransomware));
    }

    @Test
    void alertIsMailedToEachAddressAndPushedToTheChosenUsersButMailedOnlyWithAMailServerAndAdminMailOn() throws Exception {
        component(7203);
        component(7204);
        System.setProperty("edr.mail.configured", "true");
        try {
            // Without the customer's settings row (written when the add-on is enabled) the settings are not stored, nor taken.
            EDRServer.execute("DELETE FROM EDRSuspEventSetting WHERE CUSTOMER_ID = 1");
            assertEquals(204, EDRServer.rest("PUT", "suspiciousEvent/settings", notificationSettings(true)).statusCode());
            sendAlert(7203, "a7b-mail-unset", "reader7203.exe", 1);
            EDRSuspEventSettingHandler.getInstance().populateDefaultSuspEventSetting(1L);
            assertEquals(204, EDRServer.rest("PUT", "suspiciousEvent/settings", notificationSettings(true)).statusCode());
            long first = sendAlert(7203, "a7b-mail-v1", "wiper7203.exe", 0);
            long second = sendAlert(7203, "a7b-mail-v2", "miner7203.exe", 1);
            sendAlert(7203, "a7b-mail-av", "dropper7203.exe", 4);
            EDRServer.await(() -> outbox("mail-", "PC-7203").size() == 6);
            assertEquals(0, outbox("mail-", "reader7203.exe").size());
            assertEquals(2, outbox("mail-", "dropper7203.exe").size());
            assertEquals(3, outbox("mail-", "PC-7203").stream().filter(text -> text.startsWith("To: lead@example.com")).count());
            assertTrue(outbox("mail-", "/incidents/" + incidentOf(first) + "/summary").get(0).contains("X-Alert-Type: 30002"));
            String ransomwareMail = outbox("mail-", "/incidents/" + incidentOf(second) + "/summary").get(0);
            assertTrue(ransomwareMail.contains("X-Alert-Type: 30003") && ransomwareMail.contains("$image_path$: C:\\Users\\bob\\miner7203.exe"));
            EDRServer.await(() -> outbox("push-", "PC-7203").size() == 4);
            assertEquals("[1]", new JSONObject(outbox("push-", "PC-7203").get(0)).getJSONArray("users").toString());

            assertEquals(204, EDRServer.rest("PUT", "suspiciousEvent/settings", notificationSettings(true).put("admin_mail_status", false)).statusCode());
            sendAlert(7204, "a7b-mail-admin-off", "eraser7204.exe", 0);
            EDRServer.await(() -> outbox("push-", "PC-7204").size() == 1);
            EDRServer.rest("PUT", "suspiciousEvent/settings", notificationSettings(true));
            System.clearProperty("edr.mail.configured");
            sendAlert(7204, "a7b-mail-off", "wiper7204.exe", 0);
            EDRServer.await(() -> outbox("push-", "PC-7204").size() == 2);
            assertEquals(0, outbox("mail-", "PC-7204").size());
        } finally {
            System.clearProperty("edr.mail.configured");
            EDRServer.rest("PUT", "suspiciousEvent/settings", notificationSettings(false));
        }
    }

    @Test
    void fileRecoveryReportSetsTheRestoreStatusAndAnUnknownAlertFails() throws Exception {
        long component = component(7205);
        long alert = sendAlert(7205, "a7b-restore", "crypt7205.exe", 0);

        JSONObject partial = EDRServer.agent("registration", recovery(component, "A7B-RESTORE", "FileRestoreStatus", 2, 3));
        assertEquals("success", partial.getString("Status"));
        Map<String, Object> event = row("SELECT * FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = " + alert);
        assertEquals(List.of(3, 3), List.of(event.get("RESTORE_STATUS"), event.get("ERROR_STATUS")));
        EDRServer.agent("registration", recovery(component, "a7b-restore", "RemediateStatus", 1, 0));
        assertEquals(4, row("SELECT * FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = " + alert).get("RESTORE_STATUS"));

        JSONObject unknown = EDRServer.agent("registration", recovery(component, "a7b-no-such-alert", "FileRestoreStatus", 1, 0));
        assertEquals("failed", unknown.getString("Status"));
        assertEquals("No Component with the specified SuspEventUUID found", unknown.getJSONObject("MessageResponse").getString("ErrorMessage"));
    }

    @Test
    void truePositiveTicketQueuesRemediationThatTheAgentGetsAtCheckIn() throws Exception {
        long component = component(7206);
        long alert = sendAlert(7206, "a7b-tp", "ransom7206.exe", 0);
        long incident = incidentOf(alert);
        String path = "incident/" + incident + "/ticketStatus";
        Path wakeUp = EDRServer.edrFolder().resolve("components/" + component + ".json");
        String storyView = "SELECT * FROM EDRCommands WHERE COMMAND_UUID = 'ProcessEvents:SuspId=" + alert + "'";
        EDRServer.await(() -> count(storyView) == 1);
        long storyViewAdded = ((Number) row(storyView).get("ADDED_TIME")).longValue();
        EDRServer.await(() -> wakeUpTime(wakeUp) == storyViewAdded);

        HttpResponse<String> restore = EDRServer.rest("PUT", path, ticket("3", true));
        assertEquals(400, restore.statusCode());
        assertEquals("EDRSETTING003", new JSONObject(restore.body()).getString("code"));
        HttpResponse<String> numeric = EDRServer.rest("PUT", path, new JSONObject().put("ticketStatus", 3).put("incidentStatus", "2"));
        assertEquals("EDRCOMMON001", new JSONObject(numeric.body()).getString("code"));
        assertEquals(1, row("SELECT * FROM MEEDRIncident WHERE INCIDENT_ID = " + incident).get("TICKET_STATUS"));

        assertEquals(204, EDRServer.rest("PUT", path, ticket("3", false)).statusCode());
        assertEquals(Map.of("TICKET_STATUS", 3, "INCIDENT_STATUS", 2), row("SELECT TICKET_STATUS, INCIDENT_STATUS FROM MEEDRIncident WHERE INCIDENT_ID = " + incident));
        assertEquals(Map.of("KILL", 1, "CLEAN_UP", 0, "RESTORE", 0, "QUARANTINE", 1),
                row("SELECT KILL, CLEAN_UP, RESTORE, QUARANTINE FROM EDRIncidentMitigation WHERE INCIDENT_ID = " + incident));
        assertEquals(1, count("SELECT * FROM EventLog WHERE EVENT_ID = 482 AND EVENT_REMARKS = 'dc.edr.incident.true_positive.ticket.change.remarks'"
                + " AND EVENT_REMARKS_ARGS = 'ransom7206.exe'"));
        String remediate = "SELECT * FROM EDRCommands WHERE COMMAND_UUID = 'RemediateFiles:SuspId=" + alert + "'";
        EDRServer.await(() -> count(remediate) == 1);
        Map<String, Object> event = row("SELECT * FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = " + alert);
        assertEquals(List.of(3, 1), List.of(event.get("TICKET_STATUS"), event.get("RESTORE_STATUS")));
        long added = ((Number) row(remediate).get("ADDED_TIME")).longValue();
        EDRServer.await(() -> wakeUpTime(wakeUp) == added);

        JSONObject command = EDRServer.checkIn(component, "Idle", null);
        assertEquals("RemediateFiles", command.getString("CommandType"));
        JSONObject subAction = command.getJSONObject("Command").getJSONObject("subAction");
        assertEquals(List.of(1, 0, 0, 1), List.of(subAction.getInt("kill"), subAction.getInt("cleanUp"), subAction.getInt("restore"), subAction.getInt("quarantine")));
        assertEquals("a7b-tp", command.getJSONObject("Command").getString("SuspEventUUID"));
    }

    @Test
    void ticketsWithoutActionsQueueFalsePositiveForEveryAlertOfTheIncidentOrRestoreCommands() throws Exception {
        long falseAlert = sendAlert(7207, "a7b-fp", "tool7207.exe", 0);
        long plainAlert = sendAlert(7207, "a7b-tp-plain", "worm7207.exe", 0);
        long falseIncident = incidentOf(falseAlert);
        EDRServer.execute("INSERT INTO EDRSuspiciousEvent (COMPONENT_ID, CUSTOMER_ID, EVENT_UUID) SELECT COMPONENT_ID, CUSTOMER_ID,"
                + " CONCAT('a7b-fp-more-', X) FROM EDRSuspiciousEvent, SYSTEM_RANGE(1, 54) WHERE SUP_EVENT_ID = " + falseAlert);
        EDRServer.execute("INSERT INTO EDRIncidentAlertMapping (INCIDENT_ID, ALERT_ID) SELECT " + falseIncident + ", SUP_EVENT_ID"
                + " FROM EDRSuspiciousEvent WHERE EVENT_UUID LIKE 'a7b-fp-more-%'");

        assertEquals(204, EDRServer.rest("PUT", "incident/" + falseIncident + "/ticketStatus", new JSONObject().put("ticketStatus", "2").put("incidentStatus", "3")).statusCode());
        EDRServer.rest("PUT", "incident/" + incidentOf(plainAlert) + "/ticketStatus", new JSONObject().put("ticketStatus", "3").put("incidentStatus", "2"));

        EDRServer.await(() -> count("SELECT * FROM EDRIncidentAlertMapping M JOIN EDRSuspiciousEvent S ON S.SUP_EVENT_ID = M.ALERT_ID"
                + " WHERE M.INCIDENT_ID = " + falseIncident + " AND S.TICKET_STATUS = 2 AND S.RESTORE_STATUS = 5") == 55
                && count("SELECT * FROM EDRCommands C JOIN EDRIncidentAlertMapping M ON C.COMMAND_UUID = CONCAT('FalsePositive:SuspId=', M.ALERT_ID)"
                + " WHERE M.INCIDENT_ID = " + falseIncident) == 55
                && count("SELECT * FROM EDRCommands WHERE COMMAND_UUID = 'RestoreFiles:SuspId=" + plainAlert + "'") == 1);
        assertEquals(Map.of("TICKET_STATUS", 2, "INCIDENT_STATUS", 3), row("SELECT TICKET_STATUS, INCIDENT_STATUS FROM MEEDRIncident WHERE INCIDENT_ID = " + falseIncident));
        assertEquals(0, count("SELECT * FROM EDRIncidentMitigation WHERE INCIDENT_ID = " + falseIncident));
        assertEquals(1, count("SELECT * FROM EventLog WHERE EVENT_ID = 482 AND EVENT_REMARKS = 'dc.edr.incident.false_positive.ticket.change.remarks'"
                + " AND EVENT_REMARKS_ARGS = 'tool7207.exe'"));
    }

    @Test
    void newAlertOnATicketedIncidentTakesTheTicketAndItsCommand() throws Exception {
        long first = sendAlert(7208, "a7b-again-1", "spread7208.exe", 0);
        EDRServer.rest("PUT", "incident/" + incidentOf(first) + "/ticketStatus", ticket("3", false));
        EDRServer.await(() -> count("SELECT * FROM EDRCommands WHERE COMMAND_UUID = 'RemediateFiles:SuspId=" + first + "'") == 1);

        long second = sendAlert(7208, "a7b-again-2", "spread7208.exe", 0);
        assertEquals(incidentOf(first), incidentOf(second));
        EDRServer.await(() -> count("SELECT * FROM EDRCommands WHERE COMMAND_UUID = 'RemediateFiles:SuspId=" + second + "'") == 1);
        assertEquals(3, row("SELECT * FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = " + second).get("TICKET_STATUS"));
    }

    @Test
    void storyViewIsRequestedForFiveAlertsOfAnIncidentAndItsAnswerEnrichesOnlyAKnownAlert() throws Exception {
        long[] alerts = new long[6];
        for (int i = 0; i < alerts.length; i++) {
            alerts[i] = sendAlert(7209, "a7b-story-" + i, "loader7209.exe", 0);
        }
        assertEquals(6, row("SELECT * FROM MEEDRIncident WHERE INCIDENT_ID = " + incidentOf(alerts[0])).get("STORY_VIEW_COUNT"));
        long component = component(7209);
        assertEquals(5, count("SELECT * FROM EDRCommands WHERE COMMAND_UUID LIKE 'ProcessEvents:SuspId=%' AND COMPONENT_ID = " + component));

        EDRServer.agent("alert", alert(component, "a7b-story-0", "loader7209.exe", 0, "StoryViewLevel"));
        EDRServer.agent("alert", alert(component, "a7b-story-unknown", "loader7209.exe", 0, "StoryViewLevel"));
        EDRServer.await(() -> count("SELECT * FROM EDRSuspiciousEvent WHERE AVAILABLE_DATA = 3 AND SUP_EVENT_ID = " + alerts[0]) == 1);
        sendAlert(7209, "a7b-story-sync", "loader7209.exe", 0);
        assertEquals(0, count("SELECT * FROM EDRSuspiciousEvent WHERE EVENT_UUID = 'a7b-story-unknown'"));
    }

    @Test
    void alertsThatCannotBeReadStoreNoEvent() throws Exception {
        long component = component(7210);
        JSONObject unmatched = alert(component, "a7b-bad-process", "bad7210.exe", 0, "BasicLevel");
        unmatched.getJSONObject("Message").put("SuspProcessUUID", "no-such-process");
        EDRServer.agent("alert", unmatched);
        EDRServer.agent("alert", alert(component, "a7b-bad-source", "bad7210.exe", 9, "BasicLevel"));

        sendAlert(7210, "a7b-good", "good7210.exe", 0);
        assertEquals(0, count("SELECT * FROM EDRSuspiciousEvent WHERE EVENT_UUID IN ('a7b-bad-process', 'a7b-bad-source')"));
        assertEquals(0, count("SELECT * FROM MEEDRIncident I JOIN EDRProcessInfo P ON P.PROCESS_ID = I.PROCESS_ID WHERE P.SHA256 = '"
                + sha256("bad7210.exe") + "'"));
    }

    private static JSONObject recovery(long component, String eventUUID, String statusName, int status, int errorStatus) {
        return new JSONObject().put("MessageType", "FileRecovery").put("ComponentId", component).put("Status", "success")
                .put("Message", new JSONObject().put("SuspEventUUID", eventUUID).put(statusName, status).put("Status", errorStatus));
    }

    private static JSONObject ticket(String ticketStatus, boolean restore) {
        return new JSONObject().put("ticketStatus", ticketStatus).put("incidentStatus", "2").put("action", new JSONObject()
                .put("kill", true).put("cleanUp", false).put("restore", restore).put("quarantine", true));
    }

    private static JSONObject notificationSettings(boolean on) {
        return new JSONObject().put("admin_mail_status", on).put("email_address", on ? List.of("soc@example.com", "lead@example.com") : List.of())
                .put("end_user_notify", false).put("mobile_user_notify", on).put("push_notify_users", on ? List.of(1) : List.of());
    }

    /** The time in the agent's wake-up file, or -1 while it is missing or being written. */
    private static long wakeUpTime(Path file) {
        try {
            return new JSONObject(Files.readString(file)).getLong("commandWakeUpTime");
        } catch (Exception e) {
            return -1;
        }
    }
}
