package com.me.edr;

import static com.me.edr.EDRServer.edrFolder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExclusionTest {

    @BeforeAll
    static void start() throws Exception {
        EDRServer.start();
    }

    @Test
    void legacyExclusionsKeepACollectionAndTrashItOnTheLastDelete() throws Exception {
        HttpResponse<String> added = EDRServer.rest("POST", "exclusion", new JSONObject().put("data", new JSONArray()
                .put(exclusion(2, "r9-legacy-sha").put("allowed_path", new JSONArray().put(path("C:\\Tools"))))
                .put(legacy(1, "R9 Legacy Signer"))));
        assertEquals(204, added.statusCode(), added.body());
        long sha = exclusionId("r9-legacy-sha");
        long signer = exclusionId("R9 Legacy Signer");
        long collection = (Long) EDRServer.query("SELECT C.COLLECTION_ID FROM ExclusionGroupToExclusion X"
                + " JOIN ExclusionGroup G ON G.EXCLUSION_GROUP_ID = X.EXCLUSION_GROUP_ID"
                + " JOIN ConfigDataItem I ON I.CONFIG_DATA_ITEM_ID = G.CONFIG_DATA_ITEM_ID"
                + " JOIN CfgDataToCollection C ON C.CONFIG_DATA_ID = I.CONFIG_DATA_ID WHERE X.EXCLUSION_ID = " + sha).get(0).get("COLLECTION_ID");
        Path folder = edrFolder().resolve("collection/" + collection);
        assertTrue(Files.exists(folder.resolve("collection.xml")));
        assertTrue(Files.readString(edrFolder().resolve("collection/edr_computer.xml")).contains("collection_id=\"" + collection + "\""));
        JSONArray data = new JSONObject(Files.readString(folder.resolve("edr-exclusion.json"))).getJSONArray("exclusionData");
        assertEquals("C:\\\\Tools", data.getJSONObject(0).getJSONArray("allowedPath").getString(0));
        assertEquals("n/a", data.getJSONObject(1).getJSONArray("allowedPath").getString(0));

        HttpResponse<String> edited = EDRServer.rest("PUT", "exclusion/" + sha, new JSONObject().put("data", new JSONArray()
                .put(exclusion(2, "r9-legacy-sha2").put("allowed_path", new JSONArray().put(path("D:\\Apps"))))));
        assertEquals(204, edited.statusCode(), edited.body());
        assertEquals("[{\"value\":\"D:\\\\Apps\"}]", EDRServer.rest("GET", "exclusion/allowedPath/" + sha, null).body());
        assertTrue(Files.readString(folder.resolve("edr-exclusion.json")).contains("r9-legacy-sha2"));

        assertEquals(204, EDRServer.rest("DELETE", "exclusion/" + sha, null).statusCode());
        assertFalse(Files.readString(folder.resolve("edr-exclusion.json")).contains("r9-legacy-sha2"));
        assertEquals(204, EDRServer.rest("DELETE", "exclusion/" + signer, null).statusCode());
        assertEquals(Boolean.TRUE, EDRServer.query("SELECT IS_DELETED FROM \"COLLECTION\" WHERE COLLECTION_ID = " + collection).get(0).get("IS_DELETED"));
        assertFalse(Files.exists(folder));
        assertTrue(Files.readString(edrFolder().resolve("collection/trash.xml")).contains("collection_id=\"" + collection + "\""));
        assertEquals(1, EDRServer.query("SELECT * FROM EDRMetaData WHERE FILE_KEY = 'EDRTrashMetaData' AND CUSTOMER_ID = 1").size());
    }

    @Test
    void duplicateLegacyExclusionIsRefused() throws Exception {
        EDRServer.rest("POST", "exclusion", new JSONObject().put("data", new JSONArray()
                .put(legacy(2, "r9-legacy-one")).put(legacy(2, "r9-legacy-two"))));
        try {
            HttpResponse<String> again = EDRServer.rest("POST", "exclusion", new JSONObject().put("data", new JSONArray().put(legacy(2, "r9-legacy-one"))));
            HttpResponse<String> clash = EDRServer.rest("PUT", "exclusion/" + exclusionId("r9-legacy-two"),
                    new JSONObject().put("data", new JSONArray().put(legacy(2, "r9-legacy-one"))));
            assertEquals("EDREX0001", new JSONObject(again.body()).getString("code"));
            assertEquals("EDREX0001", new JSONObject(clash.body()).getString("code"));
        } finally {
            EDRServer.rest("DELETE", "exclusion/" + exclusionId("r9-legacy-one"), null);
            EDRServer.rest("DELETE", "exclusion/" + exclusionId("r9-legacy-two"), null);
        }
    }

    @Test
    void exclusionIsKeptInItsConfigFileWithPathsAndAlerts() throws Exception {
        HttpResponse<String> added = EDRServer.rest("POST", "exclusionCfg", new JSONObject().put("data", exclusion(2, "r9-cfg-sha")
                .put("detection_source", 0).put("allowed_path", new JSONArray().put(path("C:\\Work"))).put("behaviour_id", new JSONArray().put(7).put(8))));
        assertEquals(204, added.statusCode(), added.body());
        long id = exclusionId("r9-cfg-sha");
        long config = configOf(id);
        JSONObject entry = entry(config, "r9-cfg-sha");
        assertEquals("[\"C:\\\\\\\\Work\"]", entry.getJSONArray("path").toString());
        assertEquals("[\"7\",\"8\"]", entry.getJSONArray("alert").toString());
        assertTrue(configIds("exclusion/exclusion-change.json").contains(config));
        assertEquals(1, EDRServer.query("SELECT * FROM EDRMetaData WHERE FILE_KEY = 'Exclusion_Modified' AND CUSTOMER_ID = 1").size());

        HttpResponse<String> edited = EDRServer.rest("PUT", "exclusionCfg/" + id, new JSONObject().put("data", exclusion(2, "r9-cfg-sha")
                .put("detection_source", 0).put("allowed_path", new JSONArray().put(path("E:\\Other"))).put("behaviour_id", new JSONArray().put(8).put(9))));
        assertEquals(204, edited.statusCode(), edited.body());
        JSONObject details = new JSONObject(EDRServer.rest("GET", "exclusionCfg/" + id, null).body());
        assertEquals("[\"8\",\"9\"]", details.getJSONArray("behaviour_id").toString());
        assertEquals("E:\\Other", details.getJSONArray("allowed_path").getJSONObject(0).getString("value"));
        assertEquals("[{\"value\":\"E:\\\\Other\"}]", EDRServer.rest("GET", "exclusionCfg/allowedPath/" + id, null).body());
        assertEquals("[\"8\",\"9\"]", entry(config, "r9-cfg-sha").getJSONArray("alert").toString());

        assertEquals(204, EDRServer.rest("DELETE", "exclusionCfg/" + id, null).statusCode());
        assertTrue(EDRServer.query("SELECT * FROM Exclusion WHERE EXCLUSION_ID = " + id).isEmpty());
        assertEquals(1, EDRServer.query("SELECT * FROM EventLog WHERE EVENT_ID = 472 AND EVENT_REMARKS_ARGS LIKE 'r9-cfg-sha@@@%'").size());
    }

    @Test
    void ransomwareOnlyExclusionGetsTheAnyPathAndNoAlerts() throws Exception {
        EDRServer.rest("POST", "exclusionCfg", new JSONObject().put("data", exclusion(4, "C:\\r9\\tool.exe").put("detection_source", 1)));
        long id = exclusionId("C:\\\\r9\\\\tool.exe");
        try {
            JSONObject entry = entry(configOf(id), "C:\\\\r9\\\\tool.exe");
            assertEquals("[\"**\"]", entry.getJSONArray("path").toString());
            assertFalse(entry.has("alert"));
            assertEquals("C:\\r9\\tool.exe", new JSONObject(EDRServer.rest("GET", "exclusionCfg/" + id, null).body()).getString("exclusion_value"));
        } finally {
            EDRServer.rest("DELETE", "exclusionCfg/" + id, null);
        }
    }

    @Test
    void duplicateIsRefusedWithinTheSameDetectionSourceOrAll() throws Exception {
        EDRServer.rest("POST", "exclusionCfg", new JSONObject().put("data", exclusion(2, "r9-dup-all").put("detection_source", 0)));
        EDRServer.rest("POST", "exclusionCfg", new JSONObject().put("data", exclusion(2, "r9-dup-arw").put("detection_source", 1)));
        try {
            assertEquals("EDREX0001", code(EDRServer.rest("POST", "exclusionCfg", new JSONObject().put("data", exclusion(2, "r9-dup-all").put("detection_source", 2)))));
            assertEquals("EDREX0001", code(EDRServer.rest("PUT", "exclusionCfg/" + exclusionId("r9-dup-arw"),
                    new JSONObject().put("data", exclusion(2, "r9-dup-all").put("detection_source", 1)))));
            HttpResponse<String> otherSource = EDRServer.rest("POST", "exclusionCfg", new JSONObject().put("data", exclusion(2, "r9-dup-arw").put("detection_source", 2)));
            assertEquals(204, otherSource.statusCode(), otherSource.body());
        } finally {
            for (Map<String, Object> row : EDRServer.query("SELECT EXCLUSION_ID FROM Exclusion WHERE \"VALUE\" LIKE 'r9-dup-%'")) {
                EDRServer.rest("DELETE", "exclusionCfg/" + row.get("EXCLUSION_ID"), null);
            }
        }
    }

    @Test
    void exclusionsFillConfigsOfFiftyAndAnEmptiedConfigGoesToTrash() throws Exception {
        List<Long> ids = new ArrayList<>();
        for (int index = 0; index < 51; index++) {
            EDRServer.rest("POST", "exclusionCfg", new JSONObject().put("data", exclusion(2, "r9-bulk-" + index).put("detection_source", 1)));
            ids.add(exclusionId("r9-bulk-" + index));
        }
        List<Map<String, Object>> groups = EDRServer.query("SELECT G.EDR_CONFIG_ID, COUNT(*) AS MEMBERS FROM EdrExclusionGroupToExclusion X"
                + " JOIN EdrExclusionGroup G ON G.EXCLUSION_GROUP_ID = X.EXCLUSION_GROUP_ID GROUP BY G.EDR_CONFIG_ID");
        assertTrue(groups.stream().allMatch(group -> ((Number) group.get("MEMBERS")).intValue() <= 50), groups.toString());
        long last = configOf(ids.get(50));
        assertTrue(configOf(ids.get(0)) != last);
        assertNotNull(entry(last, "r9-bulk-50"));

        for (long id : ids) {
            EDRServer.rest("DELETE", "exclusionCfg/" + id, null);
        }
        assertEquals(Boolean.TRUE, EDRServer.query("SELECT IS_DELETED FROM EdrConfig WHERE EDR_CONFIG_ID = " + last).get(0).get("IS_DELETED"));
        assertFalse(Files.exists(edrFolder().resolve("exclusion/" + last)));
        assertTrue(configIds("trash.json").contains(last));
        assertFalse(configIds("exclusion/exclusion-change.json").contains(last));
    }

    @Test
    void exclusionDetailsNeedTheWriteOrAdminRole() throws Exception {
        EDRServer.execute("MERGE INTO AaaUser (USER_ID, FIRST_NAME) KEY (USER_ID) VALUES (9090, 'r9reader')");
        EDRServer.execute("MERGE INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) KEY (LOGIN_ID) VALUES (9090, 9090, 'r9reader', '-')");
        EDRServer.execute("MERGE INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) KEY (ACCOUNT_ID) VALUES (9090, 9090)");
        EDRServer.execute("MERGE INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) KEY (ACCOUNT_ID, ROLE_ID) SELECT 9090, ROLE_ID FROM AaaRole WHERE NAME = 'EDR_Read'");
        EDRServer.execute("MERGE INTO EDRIOA (AGENT_BEHAVIOUR_ID, BEHAVIOUR_TYPE, BEHAVIOR_NAME, DESCRIPTION) KEY (AGENT_BEHAVIOUR_ID) VALUES (9090, 2, 'R9 behaviour', 'r9')");
        EDRServer.rest("POST", "exclusionCfg", new JSONObject().put("data", exclusion(2, "r9-role").put("detection_source", 0)
                .put("allowed_path", new JSONArray().put(path("C:\\R9")))));
        long id = exclusionId("r9-role");
        try {
            assertEquals("r9-role", new JSONObject(EDRServer.rest("GET", "exclusionCfg/" + id, null).body()).getString("exclusion_value"));
            assertTrue(EDRServer.rest("GET", "exclusionCfg/behaviorAlerts", null).body().contains("\"id\":\"9090\""));
            assertFalse(new JSONObject(asReader("exclusionCfg/" + id)).has("exclusion_value"));
            assertEquals("[]", asReader("exclusionCfg/allowedPath/" + id));
            assertEquals("[]", asReader("exclusion/allowedPath/" + id));
            assertEquals("[]", asReader("exclusionCfg/behaviorAlerts"));
        } finally {
            EDRServer.rest("DELETE", "exclusionCfg/" + id, null);
        }
    }

    private static String asReader(String path) throws Exception {
        return EDRServer.send("GET", "/api/v1/edr/" + path, null, "r9reader").body();
    }

    private static JSONObject exclusion(int type, String value) {
        return new JSONObject().put("exclusion_type", type).put("exclusion_value", value);
    }

    @Test
    void eachCustomerOfAnMspServerFillsOnlyItsOwnExclusionGroups() throws Exception {
        System.setProperty("edr.msp", "true");
        try {
            EDRServer.execute("INSERT INTO CustomerInfo (CUSTOMER_ID, CUSTOMER_NAME) VALUES (2, 'Second customer')");
            for (long customer : new long[]{1, 2}) {
                HttpResponse<String> added = asCustomer(customer, "exclusionCfg", new JSONObject().put("data", exclusion(2, "r9-msp-" + customer)
                        .put("detection_source", 1)));
                assertEquals(204, added.statusCode(), added.body());
                added = asCustomer(customer, "exclusion", new JSONObject().put("data", new JSONArray().put(legacy(2, "r9-msp-legacy-" + customer))));
                assertEquals(204, added.statusCode(), added.body());
            }
            for (long customer : new long[]{1, 2}) {
                assertEquals(customer, EDRServer.single("SELECT G.CUSTOMER_ID FROM EdrExclusionGroupToExclusion X JOIN EdrExclusionGroup G"
                        + " ON G.EXCLUSION_GROUP_ID = X.EXCLUSION_GROUP_ID WHERE X.EXCLUSION_ID = " + exclusionId("r9-msp-" + customer)));
                assertEquals(customer, EDRServer.single("SELECT G.CUSTOMER_ID FROM ExclusionGroupToExclusion X JOIN ExclusionGroup G"
                        + " ON G.EXCLUSION_GROUP_ID = X.EXCLUSION_GROUP_ID WHERE X.EXCLUSION_ID = " + exclusionId("r9-msp-legacy-" + customer)));
            }
        } finally {
            System.clearProperty("edr.msp");
            EDRServer.rest("DELETE", "exclusionCfg/" + exclusionId("r9-msp-1"), null);
            EDRServer.rest("DELETE", "exclusion/" + exclusionId("r9-msp-legacy-1"), null);
            EDRServer.execute("DELETE FROM CustomerInfo WHERE CUSTOMER_ID = 2");
        }
    }

    /** A POST of the admin user for the customer an MSP server is told in the X-Customer header. */
    private static HttpResponse<String> asCustomer(long customer, String path, JSONObject body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(EDRServer.rest("GET", "addonStatus", null).uri().resolve(path))
                .header("Content-Type", "application/json").header("Accept", "application/json").header("X-Login-Name", "admin")
                .header("X-Customer", String.valueOf(customer)).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** A legacy exclusion: the legacy handler needs the allowed_path list, empty for any path. */
    private static JSONObject legacy(int type, String value) {
        return exclusion(type, value).put("allowed_path", new JSONArray());
    }

    private static JSONObject path(String value) {
        return new JSONObject().put("value", value);
    }

    private static String code(HttpResponse<String> response) {
        return new JSONObject(response.body()).getString("code");
    }

    private static long exclusionId(String storedValue) throws Exception {
        return (Long) EDRServer.query("SELECT EXCLUSION_ID FROM Exclusion WHERE \"VALUE\" = '" + storedValue + "'").get(0).get("EXCLUSION_ID");
    }

    private static long configOf(long exclusionId) throws Exception {
        return (Long) EDRServer.query("SELECT G.EDR_CONFIG_ID FROM EdrExclusionGroupToExclusion X JOIN EdrExclusionGroup G"
                + " ON G.EXCLUSION_GROUP_ID = X.EXCLUSION_GROUP_ID WHERE X.EXCLUSION_ID = " + exclusionId).get(0).get("EDR_CONFIG_ID");
    }

    /** The entry of one exclusion value in edr-exclusion.json of a config (null when absent). */
    private static JSONObject entry(long config, String value) throws Exception {
        JSONArray entries = new JSONArray(Files.readString(edrFolder().resolve("exclusion/" + config + "/edr-exclusion.json")));
        for (int index = 0; index < entries.length(); index++) {
            if (entries.getJSONObject(index).getString("value").equals(value)) {
                return entries.getJSONObject(index);
            }
        }
        return null;
    }

    /** The edr_config_id values listed in a change or trash file (Do2Json of EdrConfig rows). */
    private static List<Long> configIds(String file) throws Exception {
        List<Long> ids = new ArrayList<>();
        JSONArray rows = new JSONObject(Files.readString(edrFolder().resolve(file))).optJSONArray("edrconfig");
        for (int index = 0; rows != null && index < rows.length(); index++) {
            ids.add(rows.getJSONObject(index).getLong("edr_config_id"));
        }
        return ids;
    }
}
