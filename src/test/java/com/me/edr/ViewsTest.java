package com.me.edr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The web-client views and the incident graph, rendered by the host's view servlet for a signed-in user. */
class ViewsTest {

    private static final String READER = "views11-reader";
    private static long firstAlert;
    private static long secondAlert;
    private static long unresolvedIncident;
    private static long resolvedIncident;

    @BeforeAll
    static void data() throws Exception {
        EDRServer.start();
        long first = EDRServer.activate(1101);
        long second = EDRServer.activate(1102);
        EDRServer.addComputer(1103, "PC-1103");
        EDRServer.addComputer(1104, "PC-1104");
        EDRServer.execute("UPDATE Resource SET DOMAIN_NETBIOS_NAME = 'VIEWS11' WHERE RESOURCE_ID BETWEEN 1101 AND 1104");
        EDRServer.execute("UPDATE Computer SET OS_VERSION = CASE WHEN RESOURCE_ID = 1104 THEN '6.1.7601' ELSE '10.0.19045' END"
                + " WHERE RESOURCE_ID BETWEEN 1101 AND 1104");
        EDRServer.execute("INSERT INTO ManagedEDRComponentToErrCode (COMPONENT_ID, ERROR_CODE) VALUES (" + first + ", 35)");
        EDRServer.execute("INSERT INTO EDRDeviceIsolation (COMPONENT_ID, ISOLATION_STATUS) VALUES (" + second + ", 1)");
        long process = insert("INSERT INTO EDRProcessInfo (CUSTOMER_ID, SHA256, PRODUCT) VALUES (1, 'views11', 'Evil Product')");
        long firstEvent = insert("INSERT INTO EDRProcessEvent (COMPONENT_ID, IMAGE_PATH, PROCESS_ID, EVENT_TIME) VALUES ("
                + first + ", 'C:\\evil.exe', " + process + ", 1000)");
        long secondEvent = insert("INSERT INTO EDRProcessEvent (COMPONENT_ID, IMAGE_PATH, EVENT_TIME) VALUES (" + second + ", 'C:\\bad.exe', 1500)");
        firstAlert = alert(first, firstEvent, 2, 4);
        long thirdAlert = alert(first, firstEvent, 1, 1);
        secondAlert = alert(second, secondEvent, 3, 0);
        unresolvedIncident = insert("INSERT INTO MEEDRIncident (CUSTOMER_ID, NAME, INCIDENT_STATUS, MULTIPLE_DETECTION_SOURCE, PROCESS_ID,"
                + " LAST_OCCURRENCE_TIME) VALUES (1, 'views11 open', 1, '1,2', " + process + ", " + System.currentTimeMillis() + ")");
        resolvedIncident = insert("INSERT INTO MEEDRIncident (CUSTOMER_ID, NAME, INCIDENT_STATUS, MULTIPLE_DETECTION_SOURCE, PROCESS_ID,"
                + " LAST_OCCURRENCE_TIME) VALUES (1, 'views11 closed', 3, '3', " + process + ", " + System.currentTimeMillis() + ")");
        EDRServer.execute("INSERT INTO EDRIncidentAlertMapping (INCIDENT_ID, ALERT_ID) VALUES (" + unresolvedIncident + ", " + firstAlert
                + "), (" + unresolvedIncident + ", " + thirdAlert + "), (" + resolvedIncident + ", " + secondAlert + ")");
        long config = insert("INSERT INTO EdrConfig (CUSTOMER_ID, CONFIG_TYPE_ID, FILEPATH) VALUES (1, 70005, 'views11')");
        long group = insert("INSERT INTO EdrExclusionGroup (EDR_CONFIG_ID, CUSTOMER_ID) VALUES (" + config + ", 1)");
        for (String exclusion : new String[] {"1, 'views11 Signer', 1", "4, 'C:\\\\views11\\\\**', 0"}) {
            long id = insert("INSERT INTO Exclusion (EXCLUSION_TYPE, \"VALUE\", DETECTION_SOURCE) VALUES (" + exclusion + ")");
            EDRServer.execute("INSERT INTO EdrExclusionGroupToExclusion VALUES (" + group + ", " + id + ")");
        }
        // a user holding EDR_Read only, who may see computer 1101 only
        EDRServer.execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1100, 'reader')");
        EDRServer.execute("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1100, 1100, '" + READER + "')");
        EDRServer.execute("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1100, 1100)");
        EDRServer.execute("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 1100, ROLE_ID FROM AaaRole WHERE NAME = 'EDR_Read'");
        EDRServer.execute("INSERT INTO UserResourceMapping (LOGIN_ID, RESOURCE_ID) VALUES (1100, 1101)");
    }

    @Test
    void alertsOfAnIncident() throws Exception {
        List<JSONObject> rows = rows("EDRThreatView?incident_id=" + unresolvedIncident, "admin");
        assertEquals(2, rows.size());
        JSONObject alert = find(rows, "EDRSuspiciousEvent.SUP_EVENT_ID", "Alert_id " + firstAlert);
        assertEquals(firstAlert, alert.getJSONObject("checkbox").getLong("VALUE"));
        assertEquals("PC-1101", value(alert, "Resource.NAME"));
        assertEquals("dc.common.KILLED", value(alert, "EDRSuspiciousEvent.AGENT_ACTION"));
        assertEquals("C:\\evil.exe", alert.getJSONObject("EDRProcessEvent.IMAGE_PATH").getJSONObject("PAYLOAD").get("processName"));
    }

    @Test
    void incidentsOfAStatus() throws Exception {
        List<JSONObject> resolved = rows("EDRIncidentView?incident_status=3", "admin");
        assertFalse(contains(resolved, "MEEDRIncident.NAME", "views11 open"));
        JSONObject incident = find(resolved, "MEEDRIncident.NAME", "views11 closed");
        assertEquals("dc.admin.helpdeskserver.sdpresolved", value(incident, "MEEDRIncident.INCIDENT_STATUS"));
        assertEquals("dc.edr.common.ML_PROCESS", value(incident, "MEEDRIncident.MULTIPLE_DETECTION_SOURCE"));
        JSONObject open = find(rows("EDRIncidentView", "admin"), "MEEDRIncident.NAME", "views11 open");
        assertEquals("dc.edr.common.ANTI-RANSOMWARE, dc.edr.common.BEHAVIOURS", value(open, "MEEDRIncident.MULTIPLE_DETECTION_SOURCE"));
        assertEquals(1, value(open, "INFECTED_DEVICES_COUNT"));
        assertEquals(2, value(open, "MEEDRIncident.STORY_VIEW_COUNT"));
    }

    @Test
    void devicesOfAnIncident() throws Exception {
        List<JSONObject> rows = rows("EDRIncidentDevicesView?incident_id=" + unresolvedIncident, "admin");
        assertEquals(1, rows.size());
        assertEquals("PC-1101", value(rows.get(0), "Resource.NAME"));
        assertEquals(2, value(rows.get(0), "ALERT_COUNT"));
        assertEquals(1000L, ((Number) value(rows.get(0), "PROCESS_STARTED_TIME")).longValue());
        assertEquals("dc.admin.fos.success", value(rows.get(0), "RECOVERY_STATUS"));
    }

    @Test
    void computersOfADomain() throws Exception {
        List<JSONObject> rows = rows("EDRComponentView?domain=views11", "admin");
        assertEquals(3, rows.size());
        JSONObject failed = find(rows, "Resource.NAME", "PC-1101");
        assertEquals("dc.edr.SERVER_OS_ERR", value(failed, "ManagedEDRComponent.REMARKS"));
        JSONObject isolated = find(rows, "Resource.NAME", "PC-1102");
        assertEquals("2", value(isolated, "ManagedEDRComponent.COMPONENT_STATUS"));
        assertEquals(1, isolated.getJSONObject("Resource.NAME").getJSONObject("PAYLOAD").getInt("isolationStatus"));
        JSONObject bare = find(rows, "Resource.NAME", "PC-1103");
        assertEquals("dc.edr.component_yet_to_enable", value(bare, "ManagedEDRComponent.REMARKS"));
        assertTrue(bare.getJSONObject("checkbox").getJSONObject("PAYLOAD").getBoolean("isDisabled"));
    }

    @Test
    void processesOfAnAlert() throws Exception {
        List<JSONObject> rows = rows("EDRProcessEventView?eventId=" + firstAlert, "admin");
        assertEquals(1, rows.size());
        assertEquals("C:\\evil.exe", value(rows.get(0), "EDRProcessEvent.IMAGE_PATH"));
        assertEquals("Evil Product", rows.get(0).getJSONObject("EDRProcessInfo.PRODUCT").getJSONObject("PAYLOAD").get("processName"));
    }

    @Test
    void exclusionsNewestFirst() throws Exception {
        List<JSONObject> rows = mine(rows("EDRWhiteListView", "admin"), "Exclusion.VALUE");
        assertEquals(2, rows.size());
        assertEquals("C:\\views11\\**", value(rows.get(0), "Exclusion.VALUE"));
        assertEquals("dc.edr.common.GLOB", value(rows.get(0), "Exclusion.EXCLUSION_TYPE"));
        assertEquals("dc.edr.common.ALL_ENGINES", value(rows.get(0), "Exclusion.DETECTION_SOURCE"));
        assertEquals("dc.edr.common.SIGNER", value(rows.get(1), "Exclusion.EXCLUSION_TYPE"));
        assertEquals("dc.edr.common.RANSOMWARE_ENGINE", value(rows.get(1), "Exclusion.DETECTION_SOURCE"));
        List<JSONObject> typed = mine(rows("EDRWhiteListView?type=1", "admin"), "Exclusion.VALUE");
        assertEquals(1, typed.size());
        assertEquals("views11 Signer", value(typed.get(0), "Exclusion.VALUE"));
    }

    @Test
    void incidentGraphCountsForReadOnlyUsersOnly() throws Exception {
        JSONObject values = graph(READER);
        assertEquals(1, values.getLong("Unresolved Incidents"));
        assertTrue(values.getLong("Resolved Incidents") >= 1);
        assertTrue(graph("admin").isEmpty());
    }

    @Test
    void readOnlyUserSeesNoIdsNorSelectionAndOnlyItsComputers() throws Exception {
        List<JSONObject> alerts = rows("EDRThreatView", READER);
        assertFalse(contains(alerts, "Resource.NAME", "PC-1102"));
        assertEquals("", value(find(alerts, "EDRSuspiciousEvent.SUP_EVENT_ID", "Alert_id " + firstAlert), "checkbox"));
        List<JSONObject> incidents = rows("EDRIncidentView", READER);
        assertFalse(contains(incidents, "MEEDRIncident.NAME", "views11 closed"));
        assertFalse(find(incidents, "MEEDRIncident.NAME", "views11 open").has("MEEDRIncident.INCIDENT_ID"));
        List<JSONObject> exclusions = mine(rows("EDRWhiteListView", READER), "Exclusion.VALUE");
        assertFalse(exclusions.get(0).has("Exclusion.EXCLUSION_ID"));
        assertTrue(exclusions.get(0).has("checkbox"));
        assertEquals(List.of("PC-1101"), names(rows("EDRComponentView?domain=views11", READER)));
    }

    @Test
    void exportLeavesOutSelectionAndIds() throws Exception {
        JSONObject exclusion = mine(rows("EDRWhiteListView?isExport=true", "admin"), "Exclusion.VALUE").get(0);
        assertFalse(exclusion.has("checkbox") || exclusion.has("Exclusion.EXCLUSION_ID"));
        JSONObject incident = find(rows("EDRIncidentView?isExport=true", "admin"), "MEEDRIncident.NAME", "views11 open");
        assertFalse(incident.has("checkbox") || incident.has("MEEDRIncident.INCIDENT_ID"));
        JSONObject device = rows("EDRIncidentDevicesView?isExport=true&incident_id=" + unresolvedIncident, "admin").get(0);
        assertFalse(device.has("checkbox") || device.has("Incident.INCIDENT_ID"));
    }

    @Test
    void computersByComponentStatusAndSelectiveEnable() throws Exception {
        assertEquals(List.of("PC-1103"), names(rows("EDRComponentView?domain=views11&status=0", "admin")));
        assertEquals(List.of("PC-1101", "PC-1102"), names(rows("EDRComponentView?domain=views11&status=1", "admin")));
        // add-on enabled for selected computers (status 2): only computers with a component
        EDRServer.execute("MERGE INTO EDRAddonStatus (CUSTOMER_ID, ADDON_STATUS) KEY (CUSTOMER_ID) VALUES (1, 2)");
        try {
            assertEquals(List.of("PC-1101", "PC-1102"), names(rows("EDRComponentView?domain=views11", "admin")));
        } finally {
            EDRServer.execute("DELETE FROM EDRAddonStatus WHERE CUSTOMER_ID = 1");
        }
    }

    private static long alert(long component, long processEvent, int agentAction, int restoreStatus) throws Exception {
        long alert = insert("INSERT INTO EDRSuspiciousEvent (COMPONENT_ID, CUSTOMER_ID, EVENT_UUID, ATTACK_STATUS, AGENT_ACTION, SUSP_REASON,"
                + " PROCESS_EVENT_ID, DETECTION_TIME, RESTORE_STATUS) VALUES (" + component + ", 1, RANDOM_UUID(), 1, " + agentAction
                + ", 'views11', " + processEvent + ", " + System.currentTimeMillis() + ", " + restoreStatus + ")");
        EDRServer.execute("INSERT INTO ProcessEventToSusEvent (PROCESS_EVENT_ID, SUP_EVENT_ID) VALUES (" + processEvent + ", " + alert + ")");
        return alert;
    }

    private static long insert(String sql) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    private static List<JSONObject> rows(String view, String login) throws Exception {
        HttpResponse<String> response = EDRServer.send("GET", "/host/view/" + view, null, login);
        assertEquals(200, response.statusCode(), response.body());
        List<JSONObject> rows = new ArrayList<>();
        new JSONObject(response.body()).getJSONArray("rows").forEach(row -> rows.add((JSONObject) row));
        return rows;
    }

    private static JSONObject graph(String login) throws Exception {
        HttpResponse<String> response = EDRServer.send("GET", "/host/graph/EDRIncidentGraph", null, login);
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body()).getJSONObject("values");
    }

    private static Object value(JSONObject row, String alias) {
        return row.getJSONObject(alias).get("VALUE");
    }

    private static boolean contains(List<JSONObject> rows, String alias, Object value) {
        return rows.stream().anyMatch(row -> value.equals(value(row, alias)));
    }

    private static JSONObject find(List<JSONObject> rows, String alias, Object value) {
        return rows.stream().filter(row -> value.equals(value(row, alias))).findFirst()
                .orElseThrow(() -> new AssertionError("no row with " + alias + " " + value + " in " + new JSONArray(rows)));
    }

    /** The rows of this test's data: those whose value under the alias names views11. */
    private static List<JSONObject> mine(List<JSONObject> rows, String alias) {
        rows.removeIf(row -> !String.valueOf(value(row, alias)).contains("views11"));
        return rows;
    }

    private static List<String> names(List<JSONObject> rows) {
        List<String> names = new ArrayList<>();
        rows.forEach(row -> names.add((String) value(row, "Resource.NAME")));
        names.sort(null);
        return names;
    }
}
