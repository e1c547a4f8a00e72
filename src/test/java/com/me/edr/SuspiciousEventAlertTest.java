package com.me.edr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.me.edr.core.detection.proto.EDREvents;
import com.me.edr.core.detection.proto.IocEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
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
    }

    @Test
    void alertMailAndPushLandInTheOutboxButMailOnlyWithAMailServer() throws Exception {
        component(7203);
        component(7204);
        System.setProperty("edr.mail.configured", "true");
        try {
            assertEquals(204, EDRServer.rest("PUT", "suspiciousEvent/settings", notificationSettings(true)).statusCode());
            long first = sendAlert(7203, "a7b-mail-v1", "wiper7203.exe", 0);
            long second = sendAlert(7203, "a7b-mail-v2", "miner7203.exe", 1);
            EDRServer.await(() -> outbox("mail-", "PC-7203").size() == 2);
            assertTrue(outbox("mail-", "/incidents/" + incidentOf(first) + "/summary").get(0).contains("X-Alert-Type: 30002"));
            String ransomwareMail = outbox("mail-", "/incidents/" + incidentOf(second) + "/summary").get(0);
            assertTrue(ransomwareMail.contains("X-Alert-Type: 30003") && ransomwareMail.contains("$image_path$: C:\\Users\\bob\\miner7203.exe"));
            EDRServer.await(() -> outbox("push-", "PC-7203").size() == 2);

            System.clearProperty("edr.mail.configured");
            sendAlert(7204, "a7b-mail-off", "wiper7204.exe", 0);
            EDRServer.await(() -> outbox("push-", "PC-7204").size() == 1);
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
        Path wakeUp = Paths.get(EDRServer.home(), "webapps", "DesktopCentral", "client-data", "1", "edr", "components", component + ".json");
        String storyView = "SELECT * FROM EDRCommands WHERE COMMAND_UUID = 'ProcessEvents:SuspId=" + alert + "'";
        EDRServer.await(() -> count(storyView) == 1);
        long storyViewAdded = ((Number) row(storyView).get("ADDED_TIME")).longValue();
        EDRServer.await(() -> wakeUpTime(wakeUp) == storyViewAdded);

        assertEquals(400, EDRServer.rest("PUT", path, ticket("3", true)).statusCode());
        assertEquals(1, row("SELECT * FROM MEEDRIncident WHERE INCIDENT_ID = " + incident).get("TICKET_STATUS"));

        assertEquals(204, EDRServer.rest("PUT", path, ticket("3", false)).statusCode());
        String remediate = "SELECT * FROM EDRCommands WHERE COMMAND_UUID = 'RemediateFiles:SuspId=" + alert + "'";
        EDRServer.await(() -> count(remediate) == 1);
        Map<String, Object> event = row("SELECT * FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = " + alert);
        assertEquals(List.of(3, 1), List.of(event.get("TICKET_STATUS"), event.get("RESTORE_STATUS")));
        long added = ((Number) row(remediate).get("ADDED_TIME")).longValue();
        EDRServer.await(() -> wakeUpTime(wakeUp) == added);

        JSONObject command = EDRServer.agent("checkin", new JSONObject().put("ComponentId", component).put("Status", "Idle"));
        assertEquals("RemediateFiles", command.getString("CommandType"));
        JSONObject subAction = command.getJSONObject("Command").getJSONObject("subAction");
        assertEquals(List.of(1, 0, 0, 1), List.of(subAction.getInt("kill"), subAction.getInt("cleanUp"), subAction.getInt("restore"), subAction.getInt("quarantine")));
        assertEquals("a7b-tp", command.getJSONObject("Command").getString("SuspEventUUID"));
    }

    @Test
    void ticketsWithoutActionsQueueFalsePositiveOrRestoreCommands() throws Exception {
        long falseAlert = sendAlert(7207, "a7b-fp", "tool7207.exe", 0);
        long plainAlert = sendAlert(7207, "a7b-tp-plain", "worm7207.exe", 0);

        EDRServer.rest("PUT", "incident/" + incidentOf(falseAlert) + "/ticketStatus", new JSONObject().put("ticketStatus", "2").put("incidentStatus", "3"));
        EDRServer.rest("PUT", "incident/" + incidentOf(plainAlert) + "/ticketStatus", new JSONObject().put("ticketStatus", "3").put("incidentStatus", "2"));

        EDRServer.await(() -> count("SELECT * FROM EDRCommands WHERE COMMAND_UUID = 'FalsePositive:SuspId=" + falseAlert + "'") == 1
                && count("SELECT * FROM EDRCommands WHERE COMMAND_UUID = 'RestoreFiles:SuspId=" + plainAlert + "'") == 1);
        Map<String, Object> falseEvent = row("SELECT * FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = " + falseAlert);
        assertEquals(List.of(2, 5), List.of(falseEvent.get("TICKET_STATUS"), falseEvent.get("RESTORE_STATUS")));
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

    /**
     * Sends a suspicious-event alert of the agent of the computer through the alert servlet (as an agent does, queued)
     * and waits until it is stored; returns its EDRSuspiciousEvent.SUP_EVENT_ID. The computer is added and its EDR
     * component activated first when needed (see component). detectionSource 0 sends a version 1 alert; 1 ransomware,
     * 2 behaviour, 3 ML or 4 third-party AV send a version 2 alert of that source. The suspicious process runs the image
     * C:\Users\bob\{image} (SHA-256 of the image name) under C:\Windows\explorer.exe: alerts of the same image join one
     * incident. eventUUID must be new for the component.
     */
    static long sendAlert(long resourceId, String eventUUID, String image, int detectionSource) throws Exception {
        long component = component(resourceId);
        EDRServer.agent("alert", alert(component, eventUUID, image, detectionSource, "BasicLevel"));
        String stored = "SELECT S.SUP_EVENT_ID FROM EDRSuspiciousEvent S JOIN EDRIncidentAlertMapping M ON M.ALERT_ID = S.SUP_EVENT_ID"
                + " WHERE S.COMPONENT_ID = " + component + " AND S.EVENT_UUID = '" + eventUUID + "'";
        EDRServer.await(() -> count(stored) == 1);
        return ((Number) row(stored).get("SUP_EVENT_ID")).longValue();
    }

    /** The id of the incident the alert (SUP_EVENT_ID) belongs to. */
    static long incidentOf(long alert) throws Exception {
        return ((Number) row("SELECT INCIDENT_ID FROM EDRIncidentAlertMapping WHERE ALERT_ID = " + alert).get("INCIDENT_ID")).longValue();
    }

    /** The EDR component of the computer; adds the computer (with the agent status and IP the host keeps) and activates it when needed. */
    static long component(long resourceId) throws Exception {
        List<Map<String, Object>> rows = EDRServer.query("SELECT COMPONENT_ID FROM ManagedEDRComponent WHERE RESOURCE_ID = " + resourceId);
        if (!rows.isEmpty()) {
            return ((Number) rows.get(0).get("COMPONENT_ID")).longValue();
        }
        long component = EDRServer.activate(resourceId);
        EDRServer.execute("UPDATE ManagedComputer SET AGENT_STATUS = 1, AGENT_VERSION = '11.3.0' WHERE RESOURCE_ID = " + resourceId);
        EDRServer.execute("INSERT INTO ResourceMACIP (RESOURCE_ID, IP_ADDRESS, IP_ADDRESS_ALL) VALUES (" + resourceId + ", '127.0.0.2', '127.0.0.2')");
        return component;
    }

    /** The agent's alert message: see sendAlert. dataLevel is "BasicLevel" (a new alert) or "StoryViewLevel" (the answer to ProcessEvents). */
    static JSONObject alert(long componentId, String eventUUID, String image, int detectionSource, String dataLevel) throws Exception {
        long now = System.currentTimeMillis();
        String sha = sha256(image);
        String parentSha = sha256("explorer.exe");
        JSONObject images = new JSONObject()
                .put(sha, encode(IocEvent.ProcessImageDetails.newBuilder().setSHA256Buffer(sha).setOrgfilename(image).setCompany("Unknown")
                        .setDescription(ByteString.copyFromUtf8(image)).setSigntype(0).setStatus("Success").build()))
                .put(parentSha, encode(IocEvent.ProcessImageDetails.newBuilder().setSHA256Buffer(parentSha).setOrgfilename("explorer.exe")
                        .setPublisher("Microsoft Windows").setSigntype(1).setStatus("Success").build()));
        JSONObject processes = new JSONObject()
                .put("100", encode(IocEvent.ProcessData.newBuilder().setSha256(parentSha).setImagePath("C:\\Windows\\explorer.exe")
                        .setCommandLine("explorer.exe").setLocalProcessId(4000).setCreatedTime(now - 60000).build()))
                .put("101", encode(IocEvent.ProcessData.newBuilder().setSha256(sha).setImagePath("C:\\Users\\bob\\" + image)
                        .setCommandLine(image + " /run").setLocalProcessId(4242).setParentProcessUUID(100).setCreatedTime(now - 30000).build()));
        JSONObject message = new JSONObject().put("SuspProcessUUID", eventUUID + "-child").put("SuspEventUUID", eventUUID)
                .put("DataLevel", dataLevel).put("Status", 1).put("Priority", 2).put("DetectedTime", now - 1000).put("ReportingTime", now)
                .put("ActionTaken", 1).put("LastRestorePoint", now - 3600000).put("RecordedTime", now - 500)
                .put("ProcessImageDetails", images).put("Process", processes)
                .put("ProcessUUIDtoString", new JSONObject().put("100", eventUUID + "-parent").put("101", eventUUID + "-child"));
        JSONObject envelope = new JSONObject().put("MessageType", "SuspiciousEventAlert").put("ComponentId", componentId).put("Status", "success");
        if (detectionSource == 0) {
            JSONArray events = new JSONArray();
            for (long process : new long[]{100, 101}) {
                events.put(encode(IocEvent.AlertEvents.newBuilder().setEventType(0).setEventTime(now - 20000)
                        .setEventData(IocEvent.EventData.newBuilder().setProcessUUID(process)).build()));
            }
            return envelope.put("Message", message.put("SuspReason", new JSONArray().put(0).put(5)).put("Events", events));
        }
        JSONObject events = new JSONObject()
                .put("1", encode(EDREvents.Event.newBuilder().setEventType(EDREvents.EventType.PROCESS_EVENT).setEventTime(now - 60000)
                        .setProcessRecord(EDREvents.ProcessRecord.newBuilder().setProcessuuid("100").setIsCreate(true)).build()))
                .put("2", encode(EDREvents.Event.newBuilder().setEventType(EDREvents.EventType.PROCESS_EVENT).setEventTime(now - 30000)
                        .setProcessRecord(EDREvents.ProcessRecord.newBuilder().setProcessuuid("101").setIsCreate(true)).build()))
                .put("3", encode(EDREvents.Event.newBuilder().setEventType(EDREvents.EventType.FILE_EVENT).setEventTime(now - 20000)
                        .setFileRecord(EDREvents.FileRecord.newBuilder().setProcessuuid("101").setOperation(EDREvents.FileOperation.RENAME)
                                .setFilePath(ByteString.copyFromUtf8("C:\\Users\\bob\\report.docx"))
                                .setNewFilePath(ByteString.copyFromUtf8("C:\\Users\\bob\\report.docx.locked"))).build()))
                .put("4", encode(EDREvents.Event.newBuilder().setEventType(EDREvents.EventType.REGISTRY_EVENT).setEventTime(now - 10000)
                        .setRegistryRecord(EDREvents.RegistryRecord.newBuilder().setProcessuuid("101")
                                .setNotifyClass(EDREvents.RegistryNotifyClass.regNtPostSetValueKey).setValueName(ByteString.copyFromUtf8("updater"))
                                .setCompletePath(ByteString.copyFromUtf8("HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"))).build()));
        JSONObject behaviour = new JSONObject().put("101", new JSONObject().put("BehaviourList", new JSONArray()
                .put(new JSONObject().put("BehaviourId", "7001").put("TelemetryEventId", new JSONArray().put("3").put("4")))));
        JSONObject alertData = new JSONObject().put("DetectionSource", detectionSource);
        switch (detectionSource) {
            case 1 -> alertData.put("RansomwareAlertData", new JSONObject().put("SuspMode", new JSONArray().put(0).put(5))
                    .put("TotalEncryptedFiles", 12).put("Confidence", 0.9));
            case 2 -> alertData.put("BehaviourAlertData", new JSONObject().put("AlertRuleId", 7001).put("RuleVersion", 3));
            case 3 -> alertData.put("MLAlertData", new JSONObject().put("ModelVersion", 5).put("Confidence", 0.8));
            case 4 -> alertData.put("ThirdPartyAVAlertData", new JSONObject().put("ThirdPartyAV", 1).put("AVDetectionTime", now)
                    .put("ThreatName", "Trojan:Win32/Dropper").put("PriorActionTaken", "Quarantine").put("FilePath", "C:\\Users\\bob\\" + image)
                    .put("DefenderAlertData", new JSONObject().put("DetectionId", "{7A1B}").put("DetectionType", "Concrete")
                            .put("DetectionUser", "bob").put("ThreatCategory", "Trojan").put("ThreatSource", "User").put("Origin", "Local")));
            default -> { }
        }
        message.put("Severity", 1).put("Events", events).put("ProcessBehaviourData", behaviour).put("AlertData", alertData);
        return envelope.put("AlertVersion", 2).put("Message", message);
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
        return new JSONObject().put("admin_mail_status", on).put("email_address", on ? List.of("soc@example.com") : List.of())
                .put("end_user_notify", false).put("mobile_user_notify", on).put("push_notify_users", on ? List.of(1) : List.of());
    }

    /** Contents of the outbox files whose name starts with the prefix and whose text contains the given text. */
    private static List<String> outbox(String prefix, String text) {
        Path outbox = Paths.get(EDRServer.home(), "outbox");
        if (!Files.isDirectory(outbox)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(outbox)) {
            return files.filter(file -> file.getFileName().toString().startsWith(prefix)).map(SuspiciousEventAlertTest::read)
                    .filter(content -> content.contains(text)).toList();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }

    /** The time in the agent's wake-up file, or -1 while it is missing or being written. */
    private static long wakeUpTime(Path file) {
        try {
            return new JSONObject(Files.readString(file)).getLong("commandWakeUpTime");
        } catch (Exception e) {
            return -1;
        }
    }

    private static Map<String, Object> row(String sql) throws Exception {
        return EDRServer.query(sql).get(0);
    }

    private static int count(String sql) {
        try {
            return EDRServer.query(sql).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(MessageLite message) {
        return Base64.getEncoder().encodeToString(message.toByteArray());
    }

    private static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
