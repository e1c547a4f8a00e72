package com.me.edr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Incidents, suspicious events, processes and commands through REST, on alerts sent through the agent servlet (EDRServer.sendAlert). */
class DetectionApiTest {

    private static long componentA;
    private static long componentB;

    @BeforeAll
    static void start() throws Exception {
        EDRServer.start();
        componentA = EDRServer.component(8010);
        componentB = EDRServer.component(8011);
    }

    @Test
    void incidentEndpointsDescribeTheAlertedIncident() throws Exception {
        JSONObject before = json(EDRServer.rest("GET", "incident/summaryDetails", null));
        long alert = EDRServer.sendAlert(8010, "rest8-inc-1", "rest8inc.exe", 0);
        long incident = EDRServer.incidentOf(alert);

        JSONObject summary = json(EDRServer.rest("GET", "incident/summaryDetails", null));
        for (String key : new String[]{"totalIncidentsCount", "newIncidentsCount", "unresolvedIncidentsCount"}) {
            assertEquals(before.getInt(key) + 1, summary.getInt(key), key);
        }
        JSONObject detail = json(EDRServer.rest("GET", "incident/" + incident + "/detail", null));
        assertEquals("rest8inc.exe", detail.getString("incidentName"));
        assertEquals("PC-8010", detail.getString("firstInfectedDevice"));
        assertEquals("rest8inc.exe", detail.getString("fileOriginalName"));
        assertEquals(1, detail.getInt("alertsCount"));
        JSONObject summaryCount = json(EDRServer.rest("GET", "incident/" + incident + "/summaryCount", null));
        assertEquals(1, summaryCount.getInt("alertCount"));
        assertEquals(1, summaryCount.getInt("infectedDeviceCount"));
        JSONArray alerts = json(EDRServer.rest("GET", "incident/" + incident + "/alertsList/" + componentA, null)).getJSONArray("deviceAlertsList");
        assertEquals(alert, alerts.getJSONObject(0).getLong("alert_id"));
        JSONObject alertDetails = new JSONArray(EDRServer.rest("GET", "incident/" + incident + "/alertDetails", null).body()).getJSONObject(0);
        assertEquals("PC-8010", alertDetails.getString("deviceName"));
        assertEquals(String.valueOf(alert), alertDetails.getString("alertId"));
    }

    @Test
    void alertListsPageByStartIndexAndCount() throws Exception {
        long first = EDRServer.sendAlert(8011, "rest8-page-1", "rest8page.exe", 0);
        long second = EDRServer.sendAlert(8011, "rest8-page-2", "rest8page.exe", 0);
        long incident = EDRServer.incidentOf(first);
        assertEquals(incident, EDRServer.incidentOf(second));
        String list = "incident/" + incident + "/alertsList/" + componentB;

        assertEquals(2, json(EDRServer.rest("GET", list, null)).getJSONArray("deviceAlertsList").length());
        assertEquals(1, json(EDRServer.rest("GET", list + "?pageIndex=0&limitCount=1", null)).getJSONArray("deviceAlertsList").length());
        assertEquals(1, json(EDRServer.rest("GET", list + "?pageIndex=2&limitCount=10", null)).getJSONArray("deviceAlertsList").length());
        Set<String> paged = new HashSet<>();
        for (int start = 1; start < 3; start++) {
            JSONArray page = new JSONArray(EDRServer.rest("POST", "incident/" + incident + "/alertDetails",
                    new JSONObject().put("rangeIndex", start).put("limit", 1)).body());
            for (int i = 0; i < page.length(); i++) {
                paged.add(page.getJSONObject(i).getString("alertId"));
            }
        }
        assertEquals(Set.of(String.valueOf(first), String.valueOf(second)), paged);
    }

    @Test
    void processEndpointsShowTheAlertedProcessAndItsParent() throws Exception {
        long alert = EDRServer.sendAlert(8010, "rest8-proc-1", "rest8proc.exe", 1);
        long mainEvent = single("SELECT PROCESS_EVENT_ID FROM EDRSuspiciousEvent WHERE SUP_EVENT_ID = " + alert);
        long mainProcess = single("SELECT PROCESS_ID FROM EDRProcessEvent WHERE PROCESS_EVENT_ID = " + mainEvent);
        long parentEvent = single("SELECT PARENT_PROCESS_EVENT_ID FROM EDRProcessEvent WHERE PROCESS_EVENT_ID = " + mainEvent);
        long parentProcess = single("SELECT PROCESS_ID FROM EDRProcessEvent WHERE PROCESS_EVENT_ID = " + parentEvent);

        HttpResponse<String> main = EDRServer.rest("GET", "suspiciousEvent/" + alert + "/process/" + mainProcess, null);
        assertEquals("rest8proc.exe /run", json(main).getString("command_line"));
        assertEquals("rest8proc.exe", json(main).getJSONObject("process_info_details").getString("org_file_name"));
        assertEquals(main.body(), EDRServer.rest("GET", "suspiciousEvent/" + alert + "/process/" + mainProcess + "?fileEvent=true", null).body());
        JSONArray children = json(EDRServer.rest("GET", "suspiciousEvent/" + alert + "/process/" + parentProcess, null)).getJSONArray("child_process_details");
        assertEquals(mainEvent, children.getJSONObject(0).getLong("process_event_id"));

        int viewsBefore = treeViews();
        JSONObject tree = json(EDRServer.rest("GET", "suspiciousEvent/" + alert + "/process", null));
        assertEquals(parentEvent, tree.getLong("process_event_id"));
        JSONObject child = tree.getJSONArray("children").getJSONObject(0);
        assertEquals(mainEvent, child.getLong("process_event_id"));
        assertEquals("alertAble", child.getJSONObject("data").getString("type"));
        assertTrue(child.getJSONObject("data").getJSONArray("processInfo").toString().contains("\"behaviourEventType\":\"File Event\""));
        assertEquals(viewsBefore + 1, treeViews());

        JSONObject info = json(EDRServer.rest("GET", "suspiciousEvent/" + alert + "/processInfo/" + mainEvent, null));
        assertEquals("rest8proc.exe", info.getString("processName"));
        assertEquals("4242", info.getJSONObject("executionDetails").getString("processId"));
        JSONObject device = json(EDRServer.rest("GET", "deviceDetails/" + alert, null));
        assertEquals("PC-8010", device.getString("deviceName"));
        assertEquals(String.valueOf(componentA), device.getString("componentId"));
    }

    @Test
    void commandForAnAlertIsHandedToTheAgentAtItsNextCheckIn() throws Exception {
        long component = EDRServer.component(8012);
        long alert = EDRServer.sendAlert(8012, "rest8-cmd-1", "rest8cmd.exe", 0);

        assertEquals(1, json(EDRServer.rest("POST", "suspiciousEvent/" + alert + "/command", new JSONObject().put("command_type", 3))).getInt("status"));
        String uuid = "SuspEventStatus:SuspId=" + alert;
        assertEquals(1, EDRServer.count("SELECT * FROM EDRCommands WHERE COMPONENT_ID = " + component + " AND COMMAND_UUID = '" + uuid + "' AND COMMAND_STATUS = 1"));
        JSONObject delivered = EDRServer.checkIn(component, "Idle", null);
        for (int i = 0; i < 5 && !uuid.equals(delivered.optString("CommandUDID")); i++) {
            delivered = EDRServer.checkIn(component, "success", delivered);
        }
        assertEquals(uuid, delivered.getString("CommandUDID"));
        assertEquals("rest8-cmd-1", delivered.getJSONObject("Command").getString("SuspEventUUID"));

        HttpResponse<String> unknown = EDRServer.rest("POST", "suspiciousEvent/99999999/command", new JSONObject().put("command_type", 3));
        assertEquals(400, unknown.statusCode());
        assertEquals("EDRCOMMON001", json(unknown).getString("code"));
    }

    private static int treeViews() throws Exception {
        List<Map<String, Object>> rows = EDRServer.query("SELECT PARAM_VALUE FROM EDRParam WHERE PARAM_NAME = 'alert_tree_view'");
        return rows.isEmpty() ? 0 : Integer.parseInt(String.valueOf(rows.get(0).get("PARAM_VALUE")));
    }

    private static long single(String sql) throws Exception {
        return ((Number) EDRServer.single(sql)).longValue();
    }

    private static JSONObject json(HttpResponse<String> response) {
        return new JSONObject(response.body());
    }
}
