package com.me.edr;

import com.adventnet.db.api.RelationalAPI;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.me.edr.core.detection.proto.EDREvents;
import com.me.edr.core.detection.proto.IocEvent;
import host.HostServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/** The server as a user starts it (fresh server.home, a free port), once per test run, and the ways tests reach it. */
public final class EDRServer {

    private static final HttpClient client = HttpClient.newHttpClient();
    private static int port;

    private EDRServer() {
    }

    public static synchronized void start() throws Exception {
        if (port == 0) {
            System.setProperty("server.home", Files.createTempDirectory("edr-home").toString());
            System.setProperty("edr.port", "0");
            port = HostServer.start();
        }
    }

    public static String home() {
        return System.getProperty("server.home");
    }

    /** The customer's EDR folder of the client data (policies, exclusions, components' wake-up files). */
    public static Path edrFolder() {
        return Path.of(home(), "webapps", "DesktopCentral", "client-data", "1", "edr");
    }

    /** Contents of the outbox files (mail-, push-) whose name starts with the prefix and whose text contains the given text. */
    public static List<String> outbox(String prefix, String text) {
        Path outbox = Path.of(home(), "outbox");
        if (!Files.isDirectory(outbox)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(outbox)) {
            return files.filter(file -> file.getFileName().toString().startsWith(prefix)).map(file -> {
                try {
                    return Files.readString(file);
                } catch (Exception e) {
                    return "";
                }
            }).filter(content -> content.contains(text)).toList();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** POSTs an agent message to one of the agent servlets (registration, checkin, health, eventdata, alert). */
    public static JSONObject agent(String servlet, JSONObject message) throws Exception {
        HttpResponse<String> response = send("POST", "/edr/agent/" + servlet + "?CustomerId=1", message.toString(), null);
        return new JSONObject(response.body().isEmpty() ? "{}" : response.body());
    }

    /** A check-in of the component; with the command of the last check-in it reports that command's status. Returns the next command. */
    public static JSONObject checkIn(long componentId, String status, JSONObject command) throws Exception {
        JSONObject request = new JSONObject().put("ComponentId", componentId).put("Status", status);
        if (command != null) {
            request.put("CommandType", command.getString("CommandType")).put("CommandUDID", command.getString("CommandUDID"));
        }
        return agent("checkin", request);
    }

    /** A REST call of the admin user; returns the response. */
    public static HttpResponse<String> rest(String method, String path, Object body) throws Exception {
        return send(method, "/api/v1/edr/" + path, body == null ? null : body.toString(), "admin");
    }

    public static HttpResponse<String> send(String method, String path, String body, String loginName) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (loginName != null) {
            request.header("X-Login-Name", loginName);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static List<Map<String, Object>> query(String sql) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int column = 1; column <= meta.getColumnCount(); column++) {
                    row.put(meta.getColumnLabel(column), resultSet.getObject(column));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static Map<String, Object> row(String sql) throws Exception {
        return query(sql).get(0);
    }

    /** The first column of the first row. */
    public static Object single(String sql) throws Exception {
        return row(sql).values().iterator().next();
    }

    public static int count(String sql) {
        try {
            return query(sql).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String param(String name) throws Exception {
        return (String) single("SELECT PARAM_VALUE FROM EDRParam WHERE PARAM_NAME = '" + name + "'");
    }

    public static void execute(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** Adds a managed Windows computer to the host inventory, as the host does when its agent is installed. */
    public static void addComputer(long resourceId, String name) throws Exception {
        execute("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ("
                + resourceId + ", '" + name + "', 'WORKGROUP', 1, 1)");
        execute("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM, OS_NAME) VALUES (" + resourceId + ", 1, 'Windows 11')");
        execute("INSERT INTO ManagedComputer (RESOURCE_ID, FULL_NAME, MANAGED_STATUS) VALUES (" + resourceId + ", '" + name + "', 61)");
    }

    /** Adds a computer and activates its EDR component through the registration servlet; returns the component id. */
    public static long activate(long resourceId) throws Exception {
        addComputer(resourceId, "PC-" + resourceId);
        JSONObject reply = agent("registration", new JSONObject().put("MessageType", "ComponentActivation").put("Status", "success")
                .put("Message", new JSONObject().put("resource_id", resourceId).put("component_version", "1.0.0")
                        .put("initialVector", "seed-" + resourceId).put("hashCount", 3)));
        return reply.getJSONObject("MessageResponse").getLong("ComponentId");
    }

    /**
     * Sends a suspicious-event alert of the agent of the computer through the alert servlet (as an agent does, queued)
     * and waits until it is stored; returns its EDRSuspiciousEvent.SUP_EVENT_ID. The computer is added and its EDR
     * component activated first when needed (see component). detectionSource 0 sends a version 1 alert; 1 ransomware,
     * 2 behaviour, 3 ML or 4 third-party AV send a version 2 alert of that source. The suspicious process runs the image
     * C:\Users\bob\{image} (SHA-256 of the image name) under C:\Windows\explorer.exe: alerts of the same image join one
     * incident. eventUUID must be new for the component.
     */
    public static long sendAlert(long resourceId, String eventUUID, String image, int detectionSource) throws Exception {
        long component = component(resourceId);
        agent("alert", alert(component, eventUUID, image, detectionSource, "BasicLevel"));
        String stored = "SELECT S.SUP_EVENT_ID FROM EDRSuspiciousEvent S JOIN EDRIncidentAlertMapping M ON M.ALERT_ID = S.SUP_EVENT_ID"
                + " WHERE S.COMPONENT_ID = " + component + " AND S.EVENT_UUID = '" + eventUUID + "'";
        await(() -> count(stored) == 1);
        return ((Number) row(stored).get("SUP_EVENT_ID")).longValue();
    }

    /** The id of the incident the alert (SUP_EVENT_ID) belongs to. */
    public static long incidentOf(long alert) throws Exception {
        return ((Number) row("SELECT INCIDENT_ID FROM EDRIncidentAlertMapping WHERE ALERT_ID = " + alert).get("INCIDENT_ID")).longValue();
    }

    /** The EDR component of the computer; adds the computer (with the agent status and IP the host keeps) and activates it when needed. */
    public static long component(long resourceId) throws Exception {
        List<Map<String, Object>> rows = query("SELECT COMPONENT_ID FROM ManagedEDRComponent WHERE RESOURCE_ID = " + resourceId);
        if (!rows.isEmpty()) {
            return ((Number) rows.get(0).get("COMPONENT_ID")).longValue();
        }
        long component = activate(resourceId);
        execute("UPDATE ManagedComputer SET AGENT_STATUS = 1, AGENT_VERSION = '11.3.0' WHERE RESOURCE_ID = " + resourceId);
        execute("INSERT INTO ResourceMACIP (RESOURCE_ID, IP_ADDRESS, IP_ADDRESS_ALL) VALUES (" + resourceId + ", '127.0.0.2', '127.0.0.2')");
        return component;
    }

    /** The agent's alert message: see sendAlert. dataLevel is "BasicLevel" (a new alert) or "StoryViewLevel" (the answer to ProcessEvents). */
    public static JSONObject alert(long componentId, String eventUUID, String image, int detectionSource, String dataLevel) throws Exception {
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

    private static String encode(MessageLite message) {
        return Base64.getEncoder().encodeToString(message.toByteArray());
    }

    public static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Waits up to ten seconds for work a queue or a schedule does in the background. */
    public static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not done within ten seconds");
            }
            Thread.sleep(100);
        }
    }
}
