package com.me.edr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dashboard summaries, components, domains, users, isolation, suspicious-event settings and the evaluation tracker through REST. */
class DashboardApiTest {

    @BeforeAll
    static void start() throws Exception {
        EDRServer.start();
    }

    @Test
    void summariesFollowAnAlertAndItsTicket() throws Exception {
        long component = EDRServer.component(8050);
        JSONObject threats = get("detections/summary");
        JSONObject components = get("components/summary");
        assertEquals(EDRServer.count("SELECT * FROM ManagedEDRComponent WHERE CUSTOMER_ID = 1 AND COMPONENT_STATUS = 1"), components.getInt("managed_components_count"));

        long alert = EDRServer.sendAlert(8050, "rest8-dash-1", "rest8dash.exe", 0);
        JSONObject alerted = get("detections/summary");
        assertEquals(threats.getInt("total_threats") + 1, alerted.getInt("total_threats"));
        assertEquals(threats.getInt("active_threats") + 1, alerted.getInt("active_threats"));
        assertEquals(threats.getInt("un_resolved_threats") + 1, alerted.getInt("un_resolved_threats"));
        assertEquals(components.getInt("infected_components_count") + 1, get("components/summary").getInt("infected_components_count"));

        long incident = EDRServer.incidentOf(alert);
        EDRServer.rest("PUT", "incident/" + incident + "/ticketStatus", new JSONObject().put("ticketStatus", "3").put("incidentStatus", "2"));
        EDRServer.await(() -> EDRServer.count("SELECT * FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = " + alert + " AND TICKET_STATUS = 3") == 1);
        JSONObject resolved = get("detections/summary");
        assertEquals(threats.getInt("resolved_threats") + 1, resolved.getInt("resolved_threats"));
        assertEquals(threats.getInt("un_resolved_threats"), resolved.getInt("un_resolved_threats"));
        assertEquals(components.getInt("infected_components_count"), get("components/summary").getInt("infected_components_count"));
    }

    @Test
    void riskyComponentsAreTheFiveWithMostAlerts() throws Exception {
        long component = EDRServer.component(8051);
        EDRServer.sendAlert(8051, "rest8-risk-0", "rest8risk.exe", 0);
        long most = ((Number) EDRServer.single("SELECT MAX(ALERTS) FROM (SELECT COUNT(*) AS ALERTS FROM EDRSuspiciousEvent"
                + " WHERE CUSTOMER_ID = 1 GROUP BY COMPONENT_ID)")).longValue();
        EDRServer.execute("INSERT INTO EDRSuspiciousEvent (COMPONENT_ID, CUSTOMER_ID, EVENT_UUID) SELECT " + component
                + ", 1, CONCAT('rest8-risk-more-', X) FROM SYSTEM_RANGE(1, " + most + ")");
        JSONArray risky = get("riskyComponents").getJSONArray("riskyComponentsList");
        assertEquals(Math.min(5, EDRServer.count("SELECT DISTINCT COMPONENT_ID FROM EDRSuspiciousEvent WHERE CUSTOMER_ID = 1")), risky.length());
        assertEquals(component, risky.getJSONObject(0).getLong("componentID"));
        assertEquals(most + 1, risky.getJSONObject(0).getInt("detectionsCount"));
        for (int i = 1; i < risky.length(); i++) {
            assertTrue(risky.getJSONObject(i - 1).getInt("detectionsCount") >= risky.getJSONObject(i).getInt("detectionsCount"));
        }
    }

    @Test
    void domainsListOnlyManagedWindowsWorkstationsOfSupportedVersions() throws Exception {
        addComputer(8052, "REST8DOM", "10.0.22631", false);
        addComputer(8053, "REST8SRV", "10.0.20348", true);
        addComputer(8054, "REST8OLD", "6.1.7601", false);
        List<Object> domains = get("domains").getJSONArray("domainlist").toList();
        assertTrue(domains.contains("REST8DOM"));
        assertFalse(domains.contains("REST8SRV"));
        assertFalse(domains.contains("REST8OLD"));
    }

    @Test
    void userListHasTheAdminHoldingEdrRoles() throws Exception {
        JSONArray users = new JSONArray(EDRServer.rest("GET", "user", null).body());
        JSONObject admin = null;
        for (int i = 0; i < users.length(); i++) {
            if ("1".equals(users.getJSONObject(i).getString("user_id"))) {
                admin = users.getJSONObject(i);
            }
        }
        assertEquals("admin", admin.getString("user_name"));
        assertEquals("1", admin.getString("user_status"));
    }

    @Test
    void bulkIsolationCoversEachKnownComponentAndSkipsUnknownOnes() throws Exception {
        long first = EDRServer.activate(8055);
        long second = EDRServer.activate(8056);

        HttpResponse<String> bulk = EDRServer.rest("POST", "devices/bulkIsolation", new JSONObject()
                .put("componentIds", new JSONArray().put(first).put(second).put(99999999L)).put("isIsolation", true)
                .put("allowedIP", new JSONArray().put("192.168.1.10")).put("remarks", "rest8"));
        assertEquals(200, bulk.statusCode());
        assertEquals(2, EDRServer.count("SELECT * FROM EDRDeviceIsolation WHERE COMPONENT_ID IN (" + first + ", " + second + ") AND ISOLATION_STATUS = 1 AND REMARKS = 'rest8'"));
        assertEquals(0, EDRServer.count("SELECT * FROM EDRDeviceIsolation WHERE COMPONENT_ID = 99999999"));
        for (long component : new long[]{first, second}) {
            String data = String.valueOf(EDRServer.query("SELECT COMMAND_DATA FROM EDRCommands WHERE COMMAND_TYPE = 7 AND COMPONENT_ID = " + component).get(0).get("COMMAND_DATA"));
            assertEquals(3232235786L, new JSONObject(data).getJSONArray("allowedIP").getLong(0));
        }
        assertEquals(2, EDRServer.count("SELECT * FROM EventLog WHERE EVENT_ID = 451 AND RESOURCE_ID IN (8055, 8056)"));
    }

    @Test
    void settingsKeepMailOnlyWithAMailServerAndCleanUpStaysWithinRange() throws Exception {
        // the default row that enabling the add-on writes (EDRSuspEventSettingHandler.populateDefaultSuspEventSetting)
        EDRServer.execute("INSERT INTO EDRSuspEventSetting (CUSTOMER_ID, DAYS_SPAN, EMAIL_ADDRESS, ADMIN_MAIL_STATUS, USER_MAIL_STATUS)"
                + " SELECT 1, 60, '', FALSE, FALSE WHERE NOT EXISTS (SELECT 1 FROM EDRSuspEventSetting WHERE CUSTOMER_ID = 1)");
        int daysSpan = get("suspiciousEvent/settings").getInt("days_span");
        JSONObject notify = new JSONObject().put("email_address", new JSONArray().put("a@example.com").put("a@example.com").put("b@example.com"))
                .put("admin_mail_status", true).put("end_user_notify", true).put("mobile_user_notify", true).put("push_notify_users", new JSONArray().put(1));
        try {
            HttpResponse<String> noServer = EDRServer.rest("PUT", "suspiciousEvent/settings", notify);
            assertEquals(400, noServer.statusCode());
            assertEquals("EDRSETTING002", new JSONObject(noServer.body()).getString("code"));
            System.setProperty("edr.mail.configured", "true");
            assertEquals(204, EDRServer.rest("PUT", "suspiciousEvent/settings", notify).statusCode());
            JSONObject settings = get("suspiciousEvent/settings");
            assertEquals(List.of("a@example.com", "b@example.com"), settings.getJSONArray("email_address").toList());
            assertTrue(settings.getBoolean("end_user_notify"));
            assertEquals(List.of(1), settings.getJSONArray("push_notify_users").toList());

            assertEquals(204, EDRServer.rest("PUT", "suspiciousEvent/settings/cleanUp", new JSONObject().put("cleanup_days_span", 45)).statusCode());
            assertEquals(45, get("suspiciousEvent/settings").getInt("days_span"));
            assertEquals(1, EDRServer.count("SELECT * FROM EventLog WHERE EVENT_ID = 474 AND EVENT_REMARKS_ARGS = '45'"));
            for (int outside : new int[]{29, 301}) {
                HttpResponse<String> refused = EDRServer.rest("PUT", "suspiciousEvent/settings/cleanUp", new JSONObject().put("cleanup_days_span", outside));
                assertEquals(400, refused.statusCode());
                assertEquals("EDRSETTING001", new JSONObject(refused.body()).getString("code"));
            }
            assertEquals(45, get("suspiciousEvent/settings").getInt("days_span"));
        } finally {
            System.clearProperty("edr.mail.configured");
            EDRServer.rest("PUT", "suspiciousEvent/settings", new JSONObject().put("email_address", new JSONArray()).put("admin_mail_status", false)
                    .put("end_user_notify", false).put("mobile_user_notify", false).put("push_notify_users", new JSONArray()));
            EDRServer.rest("PUT", "suspiciousEvent/settings/cleanUp", new JSONObject().put("cleanup_days_span", daysSpan));
        }
    }

    @Test
    void evalTrackerCountsEachView() throws Exception {
        JSONObject view = new JSONObject().put("param_name", "rest8_view");
        assertEquals("1", new JSONObject(EDRServer.rest("POST", "evalTracker", view).body()).getString("param_value"));
        assertEquals("2", new JSONObject(EDRServer.rest("POST", "evalTracker", view).body()).getString("param_value"));
        assertEquals("2", EDRServer.param("rest8_view"));
    }

    private static void addComputer(long resourceId, String domain, String osVersion, boolean server) throws Exception {
        EDRServer.addComputer(resourceId, "PC-" + resourceId);
        EDRServer.execute("UPDATE Resource SET DOMAIN_NETBIOS_NAME = '" + domain + "' WHERE RESOURCE_ID = " + resourceId);
        EDRServer.execute("UPDATE Computer SET OS_VERSION = '" + osVersion + "', IS_SERVER_OS = " + server + " WHERE RESOURCE_ID = " + resourceId);
    }

    private static JSONObject get(String path) throws Exception {
        return new JSONObject(EDRServer.rest("GET", path, null).body());
    }
}
