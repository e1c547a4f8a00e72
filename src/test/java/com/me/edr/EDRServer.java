package com.me.edr;

import com.adventnet.db.api.RelationalAPI;
import host.HostServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

    /** POSTs an agent message to one of the agent servlets (registration, checkin, health, eventdata, alert). */
    public static JSONObject agent(String servlet, JSONObject message) throws Exception {
        HttpResponse<String> response = send("POST", "/edr/agent/" + servlet + "?CustomerId=1", message.toString(), null);
        return new JSONObject(response.body().isEmpty() ? "{}" : response.body());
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
