package com.me.edr;

import static com.me.edr.EDRServer.checkIn;
import static com.me.edr.EDRServer.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.edr.core.util.EDRConfHandler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What an endpoint agent sends: registration messages, check-in, health reports and event data (resource ids 7100-7199). */
class AgentMessagesTest {

    @BeforeAll
    static void start() throws Exception {
        EDRServer.start();
    }

    // ---- one test per job ----

    @Test
    void registrationMessagesFollowTheComponentThroughItsLife() throws Exception {
        long id = EDRServer.activate(7101);
        assertEquals("success", register(id, "ComponentUpdate", "success", new JSONObject().put("component_version", "1.1.0")).getString("Status"));
        assertEquals("1.1.0", component(id).get("COMPONENT_VERSION"));
        assertEquals(1, events(id, 443));
        assertEquals("success", register(id, "HealthUpdate", "success", new JSONObject().put("AvgCPUConsumption", "3")).getString("Status"));
        assertEquals("success", register(id, "ComponentInfoLogger", "success", new JSONObject().put("info", "hello")).getString("Status"));

        register(id, "RefreshMaintenanceToken", "success", new JSONObject().put("initialVector", "seed-new").put("hashCount", 9));
        Map<String, Object> token = EDRServer.query("SELECT * FROM EDRServerToken WHERE COMPONENT_ID = " + id).get(0);
        assertEquals("seed-new", token.get("AGENT_MESSAGE"));
        assertEquals(9, token.get("MAX_HASH_COUNT"));

        register(id, "ComponentStalled", "success", new JSONObject().put("remarks", "crashed").put("ErrorCode", "5001").put("CrashStatus", "dump"));
        assertEquals(10, component(id).get("COMPONENT_STATUS"));
        assertEquals("dump", errorCode(id).get("ERROR_EXTENDED_DATA"));

        register(id, "ComponentDeactivate", "success", new JSONObject());
        assertEquals("ComponentDeactivated", component(id).get("REMARKS"));
        assertEquals(1, events(id, 442));
        register(id, "ComponentUninstalled", "success", new JSONObject());
        assertEquals(3, component(id).get("COMPONENT_STATUS"));
    }

    @Test
    void isolationIsHandedOutAtCheckInAndTheAnswerCompletesIt() throws Exception {
        long id = EDRServer.activate(7110);
        assertEquals(200, EDRServer.rest("POST", "devices/" + id + "/isolation",
                new JSONObject().put("isIsolation", true).put("allowedIP", new JSONArray().put("10.0.0.5")).put("remarks", "contain")).statusCode());
        assertEquals(1, isolationStatus(id));
        assertTrue(Files.exists(EDRServer.edrFolder().resolve("components/" + id + ".json")));

        JSONObject command = checkIn(id, "Idle", null);
        assertEquals("DeviceIsolate", command.getString("CommandType"));
        assertEquals(167772165L, command.getJSONObject("Command").getJSONArray("allowedIP").getLong(0));
        assertEquals(2, commandStatus("DeviceIsolate:compId=" + id));

        assertEquals("{}", checkIn(id, "success", command).toString());
        assertEquals(3, isolationStatus(id));
        assertEquals(0, EDRServer.query("SELECT * FROM EDRCommands WHERE COMPONENT_ID = " + id).size());
        assertEquals(1, events(id, 451));
        assertEquals(1, events(id, 447));

        EDRServer.rest("POST", "devices/" + id + "/isolation", new JSONObject().put("isIsolation", false).put("remarks", "release"));
        checkIn(id, "success", checkIn(id, "Idle", null));
        assertEquals(6, isolationStatus(id));
        assertEquals(1, events(id, 448));
    }

    @Test
    void healthReportOfTheNewFormatFillsTheHealthTables() throws Exception {
        long id = EDRServer.activate(7120);
        EDRServer.agent("health", healthReport(id, 1700000100000L, 0, true, newHealth()));
        EDRServer.await(() -> count("SELECT * FROM EDRNextGenAVMetrics WHERE COMPONENT_ID = " + id) == 1);
        assertEquals(2, count("SELECT * FROM EDRComponentEngineHealth WHERE COMPONENT_ID = " + id));
        assertEquals(2, count("SELECT * FROM EDRComponentQueueHealth WHERE COMPONENT_ID = " + id));
        assertEquals(45.5, EDRServer.query("SELECT DB_SPACE FROM EDRComponentTelemetry WHERE COMPONENT_ID = " + id).get(0).get("DB_SPACE"));
        assertEquals(1700000100000L, EDRServer.query("SELECT LAST_CONTACT_TIME FROM EDRComponentHealthTrackingInfo WHERE COMPONENT_ID = " + id).get(0).get("LAST_CONTACT_TIME"));
    }

    @Test
    void eventDataIsQueuedAndOnlyEntriesWithASha256ReachTheLog() throws Exception {
        JSONObject reply = EDRServer.agent("eventdata", eventData(new JSONArray().put(new JSONObject().put("sha256", "queued-7130"))
                .put(new JSONObject().put("path", "C:\\nosha-7130.exe"))));
        assertEquals("success", reply.getString("status"));
        EDRServer.await(() -> eventLog().contains("queued-7130"));
        assertTrue(eventLog().contains("\"version\":1.5"));
        assertTrue(!eventLog().contains("nosha-7130"));
    }

    // ---- registration rules ----

    @Test
    void failedMessagesStoreTheErrorCodeAndLogEvent446() throws Exception {
        long id = EDRServer.activate(7102);
        register(id, "ComponentStalled", "success", new JSONObject().put("ErrorCode", "5001").put("CrashStatus", "dump"));
        JSONObject reply = register(id, "ComponentUpdate", "failed", new JSONObject().put("ErrorCode", 9));
        assertEquals("success", reply.getString("Status"));
        assertEquals(7, component(id).get("COMPONENT_STATUS"));
        assertEquals("dc.edr.REGISTRY_DELETE_FAILED", component(id).get("REMARKS"));
        assertEquals(9, errorCode(id).get("ERROR_CODE"));
        assertEquals(1, count("SELECT * FROM EDREventLogs WHERE COMPONENT_ID = " + id
                + " AND EVENT_REMARKS_ARGS = 'updation@@@PC-7102@@@dc.edr.REGISTRY_DELETE_FAILED'"));

        EDRServer.addComputer(7103, "PC-7103");
        EDRServer.agent("registration", new JSONObject().put("MessageType", "ComponentActivation").put("Status", "failed")
                .put("Message", new JSONObject().put("resource_id", 7103).put("ErrorCode", 2)));
        Map<String, Object> failed = EDRServer.query("SELECT * FROM ManagedEDRComponent WHERE RESOURCE_ID = 7103").get(0);
        assertEquals(5, failed.get("COMPONENT_STATUS"));
        assertEquals("dc.edr.SERVICE_INSTALLATION_FAILED", failed.get("REMARKS"));
    }

    @Test
    void unknownMessageTypeAndUnknownComponentAnswerFailed() throws Exception {
        JSONObject unknown = register(EDRServer.activate(7104), "Bogus", "success", new JSONObject());
        assertEquals("failed", unknown.getString("Status"));
        assertEquals("Not supported message type", unknown.getJSONObject("MessageResponse").getString("ErrorMessage"));
        JSONObject missing = register(7199999, "ComponentDeactivate", "success", new JSONObject());
        assertEquals("No component found", missing.getJSONObject("MessageResponse").getString("ErrorMessage"));
    }

    @Test
    void resourceIdChangeIsRefusedWhenAnotherComponentHoldsTheResource() throws Exception {
        long id = EDRServer.activate(7105);
        EDRServer.activate(7106);
        assertEquals("failed", register(id, "ComponentResourceIdChanged", "success", new JSONObject().put("resource_id", 7106)).getString("Status"));
        assertEquals(7105L, component(id).get("RESOURCE_ID"));
        EDRServer.addComputer(7107, "PC-7107");
        assertEquals("success", register(id, "ComponentResourceIdChanged", "success", new JSONObject().put("resource_id", 7107)).getString("Status"));
        assertEquals(7107L, component(id).get("RESOURCE_ID"));
    }

    // ---- check-in rules ----

    @Test
    void highestPriorityCommandGoesFirstAndAFailedIsolationIsRecorded() throws Exception {
        long id = EDRServer.activate(7111);
        EDRServer.execute("INSERT INTO EDRSuspiciousEvent (SUP_EVENT_ID, COMPONENT_ID, CUSTOMER_ID, EVENT_UUID) VALUES (7111, " + id + ", 1, 'event-7111')");
        EDRServer.execute("INSERT INTO EDRProcessInfo (PROCESS_ID, CUSTOMER_ID, SHA256) VALUES (7111, 1, 'sha-7111')");
        EDRServer.execute("INSERT INTO MEEDRIncident (INCIDENT_ID, CUSTOMER_ID, NAME, PROCESS_ID, LAST_OCCURRENCE_TIME) VALUES (7111, 1, 'incident-7111', 7111, "
                + System.currentTimeMillis() + ")");
        EDRServer.execute("INSERT INTO EDRIncidentAlertMapping (INCIDENT_ID, ALERT_ID) VALUES (7111, 7111)");
        EDRServer.rest("POST", "suspiciousEvent/7111/command", new JSONObject().put("command_type", 3));
        EDRServer.rest("POST", "devices/" + id + "/isolation", new JSONObject().put("isIsolation", true).put("remarks", "later but first"));

        JSONObject isolate = checkIn(id, "Idle", null);
        assertEquals("DeviceIsolate", isolate.getString("CommandType"));
        assertEquals(1, commandStatus("SuspEventStatus:SuspId=7111"));
        JSONObject next = checkIn(id, "failed", isolate);
        assertEquals(2, isolationStatus(id));
        assertEquals(1, events(id, 449));
        assertEquals("SuspEventStatus:SuspId=7111", next.getString("CommandUDID"));
        assertEquals("event-7111", next.getJSONObject("Command").getString("SuspEventUUID"));
        assertEquals("{}", checkIn(id, "success", next).toString());
    }

    @Test
    void isolationLeavesOutComponentsOutsideTheUsersScope() throws Exception {
        long outside = EDRServer.activate(7112);
        long inside = EDRServer.activate(7113);
        EDRServer.execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (7101, 'tech7101')");
        EDRServer.execute("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (7101, 7101, 'tech7101')");
        EDRServer.execute("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (7101, 7101)");
        EDRServer.execute("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (7101, 1), (7101, 2), (7101, 3)");
        EDRServer.execute("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (7101, 7113)");
        String isolate = new JSONObject().put("isIsolation", true).toString();
        EDRServer.send("POST", "/api/v1/edr/devices/" + outside + "/isolation", isolate, "tech7101");
        EDRServer.send("POST", "/api/v1/edr/devices/" + inside + "/isolation", isolate, "tech7101");
        assertEquals(0, count("SELECT * FROM EDRCommands WHERE COMPONENT_ID = " + outside));
        assertEquals("{}", checkIn(outside, "Idle", null).toString());
        assertEquals("DeviceIsolate", checkIn(inside, "Idle", null).getString("CommandType"));
    }

    // ---- health rules ----

    @Test
    void legacyHealthIsKeptOnlyUntilTheFirstNewFormatReport() throws Exception {
        // A server that has not yet seen the new format (as after install) takes the legacy report.
        EDRServer.execute("DELETE FROM EDRParam WHERE PARAM_NAME = 'HEALTHTRACKING_CODE'");
        long id = EDRServer.activate(7121);
        EDRServer.agent("health", healthReport(id, 1700000000000L, 0, true, null).put("Message", legacyHealth("2.5")));
        EDRServer.await(() -> count("SELECT * FROM EDRComponentHealth WHERE COMPONENT_ID = " + id) == 1);
        assertEquals(1, EDRServer.query("SELECT BSOD_COUNT FROM EDRComponentHealth WHERE COMPONENT_ID = " + id).get(0).get("BSOD_COUNT"));

        EDRServer.agent("health", healthReport(id, 1700000100000L, 0, true, newHealth()));
        EDRServer.await(() -> count("SELECT * FROM EDRNextGenAVMetrics WHERE COMPONENT_ID = " + id) == 1);
        EDRServer.agent("health", healthReport(id, 0, 0, true, null).put("Message", legacyHealth("99")));
        EDRServer.agent("health", healthReport(id, 1700000200000L, 0, true, newHealth()));
        EDRServer.await(() -> lastContact(id) == 1700000200000L);
        assertEquals(2.5, EDRServer.query("SELECT AVG_CPU_USAGE FROM EDRComponentHealth WHERE COMPONENT_ID = " + id).get(0).get("AVG_CPU_USAGE"));
    }

    @Test
    void healthErrorCodeSetsTheStatusByProtection() throws Exception {
        long id = EDRServer.activate(7122);
        EDRServer.agent("health", healthReport(id, 1, 49, false, new JSONObject().put("Driver", new JSONObject().put("DriverCrashAddress", 4096))));
        EDRServer.await(() -> count("SELECT * FROM EDRComponentTelemetry WHERE DRIVER_CRASH_ADDRESS = 4096 AND COMPONENT_ID = " + id) == 1
                && count("SELECT * FROM ManagedEDRComponentToErrCode WHERE ERROR_CODE = 49 AND COMPONENT_ID = " + id) == 1
                && count("SELECT * FROM ManagedEDRComponent WHERE COMPONENT_STATUS = 4 AND COMPONENT_ID = " + id) == 1);

        EDRServer.agent("health", healthReport(id, 1, 38, true, null));
        EDRServer.await(() -> "38".equals(String.valueOf(errorCodeOrNull(id)))
                && count("SELECT * FROM ManagedEDRComponent WHERE COMPONENT_STATUS = 1 AND COMPONENT_ID = " + id) == 1);

        // The first full report after the crash report updates the telemetry row that one left.
        EDRServer.agent("health", healthReport(id, 1700000300000L, 0, true, newHealth()));
        EDRServer.await(() -> count("SELECT * FROM EDRComponentEngineHealth WHERE COMPONENT_ID = " + id) == 2);
        assertEquals(Arrays.asList(45.5, null), new ArrayList<>(EDRServer.row("SELECT DB_SPACE, DRIVER_CRASH_ADDRESS FROM EDRComponentTelemetry WHERE COMPONENT_ID = " + id).values()));
    }

    // ---- event data rules ----

    @Test
    void eventDataIsLoggedInlineWhenTheQueueIsDisabled() throws Exception {
        Files.createDirectories(Paths.get(EDRServer.home(), "conf", "EDR"));
        EDRConfHandler.getInstance().updateKeyValue("edrEventDataQueue.enable", "false");
        try {
            JSONObject reply = EDRServer.agent("eventdata", eventData(new JSONArray().put(new JSONObject().put("sha256", "inline-7131"))));
            assertEquals("success", reply.getString("status"));
            assertTrue(eventLog().contains("inline-7131"));
            assertEquals("failure", EDRServer.agent("eventdata", new JSONObject().put("Message", new JSONObject())).getString("status"));
        } finally {
            EDRConfHandler.getInstance().updateKeyValue("edrEventDataQueue.enable", "true");
        }
        assertEquals("success", EDRServer.agent("eventdata", new JSONObject().put("Message", new JSONObject())).getString("status"));
    }

    // ---- helpers ----

    private static JSONObject register(long componentId, String type, String status, JSONObject message) throws Exception {
        return EDRServer.agent("registration", new JSONObject().put("ComponentId", componentId).put("MessageType", type)
                .put("Status", status).put("Message", message));
    }

    private static JSONObject healthReport(long componentId, long reportingTime, int errorCode, boolean protection, JSONObject health) {
        JSONObject message = new JSONObject().put("ReportingTime", reportingTime).put("ErrorCode", errorCode).put("ProtectionStatus", protection);
        if (health != null) {
            message.put("Health", health);
        }
        return new JSONObject().put("ComponentId", componentId).put("MessageType", "HealthTracking").put("Status", "success").put("Message", message);
    }

    private static JSONObject legacyHealth(String avgCpu) {
        return new JSONObject().put("ReportingTime", 1700000000000L).put("ErrorCode", 0).put("ProtectionStatus", true).put("avgCPU", avgCpu)
                .put("maxCPU", "9").put("avgRAM", "120").put("maxRAM", "200").put("LocalDBSize", "33").put("bsodCount", 1).put("agentCrashCount", 2);
    }

    private static JSONObject newHealth() {
        JSONObject engine = new JSONObject().put("AvgCPU", "1.5").put("MaxCPU", "4").put("AvgRAM", "50").put("MaxRAM", "80")
                .put("Health", 1).put("DumpCount", "0").put("Version", "2.0");
        JSONObject queue = new JSONObject().put("FilesInDir", "3").put("AvgLag", "1.2").put("MaxLag", "5").put("Health", 1).put("Version", "2.0");
        return new JSONObject()
                .put("Performance", new JSONObject().put("MEEDRInferenceEngine", engine).put("MEEDRService", engine))
                .put("Queue", new JSONObject().put("DataCollectorQueue", queue).put("PersistentQueue", queue))
                .put("Telemetry", new JSONObject().put("AvgCleanUptimeTaken", 12).put("MaxCleanUptimeTaken", 30).put("DbUsedSpace", "45.5"))
                .put("NextGenAV", new JSONObject().put("MCStatus", 1).put("VersionModel", 7).put("ExeScannedMLCount", 100).put("MalwareNBCount", 2)
                        .put("clp_rule_version", 5).put("TotalNoOfBehavioursInserted", 40).put("NoOfBehavioursInsertedInLast24hrs", 4))
                .put("Driver", new JSONObject().put("DriverCrashAddress", 0));
    }

    private static JSONObject eventData(JSONArray data) {
        return new JSONObject().put("MessageType", "EventData").put("Message", new JSONObject().put("version", 1.5).put("data", data));
    }

    private static String eventLog() {
        try {
            Path log = Paths.get(EDRServer.home(), "logs", "edr-event-data.log");
            return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
        } catch (Exception exp) {
            throw new IllegalStateException(exp);
        }
    }

    private static Map<String, Object> component(long componentId) throws Exception {
        return EDRServer.query("SELECT * FROM ManagedEDRComponent WHERE COMPONENT_ID = " + componentId).get(0);
    }

    private static Map<String, Object> errorCode(long componentId) throws Exception {
        return EDRServer.query("SELECT * FROM ManagedEDRComponentToErrCode WHERE COMPONENT_ID = " + componentId).get(0);
    }

    private static Object errorCodeOrNull(long componentId) {
        try {
            List<Map<String, Object>> rows = EDRServer.query("SELECT ERROR_CODE FROM ManagedEDRComponentToErrCode WHERE COMPONENT_ID = " + componentId);
            return rows.isEmpty() ? null : rows.get(0).get("ERROR_CODE");
        } catch (Exception exp) {
            throw new IllegalStateException(exp);
        }
    }

    private static long lastContact(long componentId) {
        try {
            return ((Number) EDRServer.query("SELECT LAST_CONTACT_TIME FROM EDRComponentHealthTrackingInfo WHERE COMPONENT_ID = " + componentId)
                    .get(0).get("LAST_CONTACT_TIME")).longValue();
        } catch (Exception exp) {
            throw new IllegalStateException(exp);
        }
    }

    private static int isolationStatus(long componentId) throws Exception {
        return (Integer) EDRServer.query("SELECT ISOLATION_STATUS FROM EDRDeviceIsolation WHERE COMPONENT_ID = " + componentId).get(0).get("ISOLATION_STATUS");
    }

    private static int commandStatus(String commandUuid) throws Exception {
        return (Integer) EDRServer.query("SELECT COMMAND_STATUS FROM EDRCommands WHERE COMMAND_UUID = '" + commandUuid + "'").get(0).get("COMMAND_STATUS");
    }

    private static int events(long componentId, int eventId) throws Exception {
        return count("SELECT * FROM EventLog e JOIN ManagedEDRComponent c ON e.RESOURCE_ID = c.RESOURCE_ID WHERE c.COMPONENT_ID = "
                + componentId + " AND e.EVENT_ID = " + eventId);
    }
}
