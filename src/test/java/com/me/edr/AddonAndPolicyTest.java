package com.me.edr;

import static com.me.edr.EDRServer.edrFolder;
import static com.me.edr.EDRServer.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AddonAndPolicyTest {

    @BeforeAll
    static void start() throws Exception {
        EDRServer.start();
        EDRServer.execute("MERGE INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME) KEY (BRANCH_OFFICE_ID) VALUES (9020, 'R9-Office')");
        computer(9020, "R9-PC-9020", "R9DOM", "Windows 11", "10.0.22631", false);
        computer(9021, "R9-PC-9021", "R9DOM", "Windows 10", "10.0.19045", false);
        computer(9022, "R9-PC-9022", "R9WG", "Windows 8.1", "6.3.9600", false);
        computer(9023, "R9-PC-9023", "R9WG", "Windows 11", "10.0.22631", false);
        computer(9024, "R9-SRV-9024", "R9WG", "Windows Server 2022", "10.0.20348", true);
        computer(9025, "R9-PC-9025", "R9WG", "Windows 7", "6.1.7601", false);
        customGroup(9060, "R9-CG-9060", 1, 9022, 9023);
        customGroup(9061, "R9-CG-9061", 5, 9023, 9024);
    }

    /** Puts the add-on back to never enabled (as the other test classes find it) and drops what it managed of ours. */
    @AfterEach
    void resetAddon() throws Exception {
        EDRServer.execute("DELETE FROM EDRManagedResources WHERE RESOURCE_ID BETWEEN 9000 AND 9099");
        EDRServer.execute("DELETE FROM ManagedEDRComponent WHERE RESOURCE_ID BETWEEN 9020 AND 9025");
        EDRServer.execute("DELETE FROM EDRAddonStatus WHERE CUSTOMER_ID = 1");
        EDRServer.execute("DELETE FROM EDRParam WHERE PARAM_NAME IN ('NGAV_STATUS', 'ngav_disable_remarks')");
    }

    @Test
    void selectiveEnableManagesTheChosenComputersAndGroupMembers() throws Exception {
        assertEquals(204, addon(new JSONObject().put("enable", 2).put("computer_list", List.of("9020")).put("cg_list", List.of("9060"))).statusCode());
        assertEquals("enabledSpecific", new JSONObject(EDRServer.rest("GET", "addonStatus", null).body()).getString("edrAddonStatus"));
        assertEquals("[9020, 9060]", ids("SELECT RESOURCE_ID AS ID FROM EDRManagedResources WHERE RESOURCE_ID BETWEEN 9000 AND 9099"));
        assertEquals("[9022, 9023]", ids("SELECT M.MEMBER_RESOURCE_ID AS ID FROM EDRCGMembers M JOIN EDRManagedResources R ON R.EDR_RES_ID = M.EDR_RES_ID WHERE R.RESOURCE_ID = 9060"));
        assertEquals("[9020, 9022, 9023]", ids("SELECT RESOURCE_ID AS ID FROM ManagedEDRComponent WHERE COMPONENT_STATUS = 50 AND REMARKS = 'ComponentYetToRegister' AND RESOURCE_ID BETWEEN 9020 AND 9025"));
        JSONObject resources = new JSONObject(Files.readString(edrFolder().resolve("edr-resources.json")));
        assertEquals("[9020]", resources.getJSONArray("0").toString());
        assertEquals("[9060]", resources.getJSONArray("1").toString());

        assertEquals(204, addon(new JSONObject().put("enable", 2).put("computer_list", List.of()).put("cg_list", List.of("9060", "9061"))).statusCode());
        assertEquals("[9060, 9061]", ids("SELECT RESOURCE_ID AS ID FROM EDRManagedResources WHERE RESOURCE_ID BETWEEN 9000 AND 9099"));
        assertEquals("[9022, 9023]", ids("SELECT RESOURCE_ID AS ID FROM ManagedEDRComponent WHERE RESOURCE_ID BETWEEN 9020 AND 9025"));
        assertEquals("[9061]", new JSONObject(Files.readString(edrFolder().resolve("edr-resources.json"))).getJSONArray("5").toString());
        assertEquals(1, EDRServer.query("SELECT * FROM EventLog WHERE EVENT_ID = 475 AND EVENT_REMARKS_ARGS = 'R9-CG-9061@@@R9-PC-9020'").size());
    }

    @Test
    void enablingForAllDropsTheSelectionAndDisablingKeepsTheReason() throws Exception {
        addon(new JSONObject().put("enable", 2).put("computer_list", List.of("9020")).put("cg_list", List.of()));
        assertEquals(204, addon(new JSONObject().put("enable", 1)).statusCode());
        assertEquals("enabled", new JSONObject(EDRServer.rest("GET", "addonStatus", null).body()).getString("edrAddonStatus"));
        assertEquals("[]", ids("SELECT RESOURCE_ID AS ID FROM EDRManagedResources WHERE CUSTOMER_ID = 1"));
        assertEquals("{\"isAddonEnableForAll\":\"1\"}", Files.readString(edrFolder().resolve("edr-glb-settings.json")));

        assertEquals(204, addon(new JSONObject().put("enable", 0).put("reason", "r9 no longer needed")).statusCode());
        assertEquals("disabled", new JSONObject(EDRServer.rest("GET", "addonStatus", null).body()).getString("edrAddonStatus"));
        assertEquals("r9 no longer needed", EDRServer.query("SELECT INFO_VALUE FROM EDRAddonStatus WHERE CUSTOMER_ID = 1").get(0).get("INFO_VALUE"));
        assertEquals("[]", ids("SELECT RESOURCE_ID AS ID FROM ManagedEDRComponent WHERE RESOURCE_ID BETWEEN 9020 AND 9025"));
        assertEquals("{\"isAddonEnableForAll\":\"0\"}", Files.readString(edrFolder().resolve("edr-glb-settings.json")));
        assertEquals(1, EDRServer.query("SELECT * FROM EDRMetaData WHERE FILE_KEY = 'EDRGlobalMeta' AND CUSTOMER_ID = 1").size());
    }

    @Test
    void selectiveEnableWithNothingSelectedIsRefused() throws Exception {
        HttpResponse<String> refused = addon(new JSONObject().put("enable", 2).put("computer_list", List.of()).put("cg_list", List.of()));
        assertEquals(400, refused.statusCode());
        assertEquals("No Resources selected to Manage", new JSONObject(refused.body()).getString("message"));
        assertEquals("disabled", new JSONObject(EDRServer.rest("GET", "addonStatus", null).body()).getString("edrAddonStatus"));
    }

    @Test
    void computersAndCustomGroupsAreSearchedFilteredAndPaged() throws Exception {
        assertEquals("[9020, 9021, 9022, 9023]", found("computers", new JSONObject().put("searchStr", "r9-"), "edrComputerInfo"));
        assertEquals("[9022, 9021]", found("computers", new JSONObject().put("searchStr", "r9-").put("sortOrder", "desc").put("rangeIndex", 2).put("limit", 2), "edrComputerInfo"));
        assertEquals("[9023]", found("computers", new JSONObject().put("domain", List.of("R9WG")).put("osName", List.of("windows 11")), "edrComputerInfo"));
        assertEquals("[9060, 9061]", found("customGroups", new JSONObject().put("searchStr", "r9-cg"), "edrCGInfo"));
        JSONArray uniqueGroups = new JSONObject(EDRServer.rest("POST", "customGroups", new JSONObject().put("searchStr", "r9-cg").put("groupCategory", List.of("5"))).body()).getJSONArray("edrCGInfo");
        assertEquals(1, uniqueGroups.length());
        assertEquals("[9023]", uniqueGroups.getJSONObject(0).getJSONArray("members").toString());
    }

    @Test
    void resourceFiltersListTheSupportedInventory() throws Exception {
        JSONObject filters = new JSONObject(EDRServer.rest("GET", "addon/resource/resourceFilters", null).body());
        assertTrue(labels(filters.getJSONArray("domains")).containsAll(List.of("R9DOM", "R9WG")));
        assertTrue(labels(filters.getJSONArray("remoteOffice")).contains("R9-Office"));
        assertTrue(labels(filters.getJSONArray("osName")).contains("Windows 8.1"));
        assertFalse(labels(filters.getJSONArray("osName")).contains("Windows 7"));
        assertEquals("[Static, Static Unique]", labels(filters.getJSONArray("groupCategory")).toString());
    }

    @Test
    void rolesAreGivenBackToTheAdministrator() throws Exception {
        try {
            EDRServer.execute("DELETE FROM AaaAuthorizedRole WHERE ACCOUNT_ID = 1 AND ROLE_ID = (SELECT ROLE_ID FROM AaaRole WHERE NAME = 'EDR_Admin')");
            EDRServer.execute("UPDATE DMApplication SET IS_ENABLED = FALSE WHERE DMAPPLICATION_NAME = 'EDR'");
            assertEquals(204, EDRServer.rest("PUT", "addon/roles", null).statusCode());
            assertEquals(1, EDRServer.query("SELECT * FROM AaaAuthorizedRole A JOIN AaaRole R ON R.ROLE_ID = A.ROLE_ID WHERE A.ACCOUNT_ID = 1 AND R.NAME = 'EDR_Admin'").size());
            assertEquals(Boolean.TRUE, EDRServer.query("SELECT IS_ENABLED FROM DMApplication WHERE DMAPPLICATION_NAME = 'EDR'").get(0).get("IS_ENABLED"));
        } finally {
            EDRServer.execute("MERGE INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) KEY (ACCOUNT_ID, ROLE_ID) SELECT 1, ROLE_ID FROM AaaRole WHERE NAME = 'EDR_Admin'");
        }
    }

    @Test
    void policyIsWrittenForAgentsAndRansomwareNeedsTheLicence() throws Exception {
        addon(new JSONObject().put("enable", 1));
        assertEquals(200, EDRServer.rest("POST", "nextGenAV", new JSONObject().put("nextGenAVEnable", true)).statusCode());
        // Engine policy rows that are not stored yet are written by the update.
        EDRServer.execute("DELETE FROM EDRMLDetectionPolicy WHERE CUSTOMER_ID = 1");
        EDRServer.execute("DELETE FROM EDRBehaviorDetectionPolicy WHERE CUSTOMER_ID = 1");
        HttpResponse<String> updated = EDRServer.rest("POST", "policy", policy(false, true, false));
        assertEquals(200, updated.statusCode(), updated.body());
        JSONObject file = new JSONObject(Files.readString(edrFolder().resolve("edr-policy.json")));
        assertEquals("{\"ml_detection\":1,\"ml_prevention\":3,\"status\":1}", file.getJSONObject("mlEngine").toString());
        assertEquals(0, file.getJSONObject("behaviourEngine").getInt("status"));
        assertEquals(3, file.getJSONObject("ransomware").getInt("arw_prevention"));
        assertEquals(1, EDRServer.query("SELECT * FROM EDRMetaData WHERE FILE_KEY = 'EDRPolicyMeta' AND CUSTOMER_ID = 1").size());
        assertTrue(new JSONObject(getPolicy()).getJSONObject("mlEngine").getBoolean("status"));

        HttpResponse<String> refused = EDRServer.rest("POST", "policy", policy(true, true, false));
        assertEquals("EDRSETTING003", new JSONObject(refused.body()).getString("code"));
        assertEquals(0, new JSONObject(Files.readString(edrFolder().resolve("edr-policy.json"))).getJSONObject("ransomware").getInt("status"));
    }

    @Test
    void nextGenAVOffSwitchesTheEnginesOffAndKeepsThemOff() throws Exception {
        addon(new JSONObject().put("enable", 1));
        assertEquals(200, EDRServer.rest("POST", "nextGenAV", new JSONObject().put("nextGenAVEnable", false).put("reason", "r9 off")).statusCode());
        assertEquals("false", param("NGAV_STATUS"));
        assertEquals("r9 off", param("ngav_disable_remarks"));
        JSONObject file = new JSONObject(Files.readString(edrFolder().resolve("edr-policy.json")));
        assertEquals(0, file.getJSONObject("mlEngine").getInt("status"));
        assertEquals(0, file.getJSONObject("behaviourEngine").getInt("status"));
        assertEquals("EDRSETTING003", new JSONObject(EDRServer.rest("POST", "policy", policy(false, false, true)).body()).getString("code"));
    }

    @Test
    void productMetaAndLicenceDetailsAreComputedBehindTheRefusingLicence() throws Exception {
        assertEquals(0, new JSONObject(EDRServer.rest("GET", "edrMeta", null).body()).getInt("addonStatus"));
        addon(new JSONObject().put("enable", 1));
        JSONObject meta = new JSONObject(EDRServer.rest("GET", "edrMeta", null).body());
        assertEquals(1, meta.getInt("addonStatus"));
        assertEquals("EDR_LICENSE_000", meta.getString("licenseType"));
        assertFalse(meta.getJSONObject("modules").getBoolean("arwStatus"));
        JSONObject licence = new JSONObject(EDRServer.rest("GET", "licenseDetails", null).body());
        int computers = new JSONObject(EDRServer.rest("GET", "addon", null).body()).getInt("dcWindowsComponentsCount");
        assertTrue(computers >= 4);
        assertEquals(String.valueOf(computers), licence.getString("managedComponentsCount"));
        assertFalse(licence.has("licenseStatus"));
    }

    @Test
    void agentTokenWalksDownTheHashChainAndIsReset() throws Exception {
        long componentId = EDRServer.activate(9040);
        JSONObject token = new JSONObject(EDRServer.rest("GET", "agentToken/" + componentId, null).body());
        assertEquals(3, token.getInt("hashCount"));
        assertEquals(chain("seed-9040", 3), token.getString("agentToken"));

        HttpResponse<String> wrong = EDRServer.rest("PUT", "agentToken/" + componentId + "/tokenAcknowledge", new JSONObject().put("agentToken", "r9"));
        assertEquals(400, wrong.statusCode());
        JSONObject used = new JSONObject(EDRServer.rest("PUT", "agentToken/" + componentId + "/tokenAcknowledge", new JSONObject().put("agentToken", token.getString("agentToken"))).body());
        assertEquals(2, used.getInt("hashCount"));
        assertEquals(chain("seed-9040", 2), used.getString("agentToken"));

        JSONObject reset = new JSONObject(EDRServer.rest("PUT", "agentToken/" + componentId + "/resetToken", new JSONObject().put("initialVector", "r9-new").put("hashCount", 5)).body());
        assertEquals(chain("r9-new", 5), reset.getString("agentToken"));
        assertEquals(5, ((Number) EDRServer.query("SELECT MAX_HASH_COUNT FROM EDRServerToken WHERE COMPONENT_ID = " + componentId).get(0).get("MAX_HASH_COUNT")).intValue());
        assertEquals(400, EDRServer.rest("GET", "agentToken/909090", null).statusCode());
    }

    @Test
    void selectiveConfigIsWrittenForAgentsAndTrashedOnDelete() throws Exception {
        long componentId = EDRServer.activate(9041);
        // The customer's first selective config takes the policy row the add-on's enable stored.
        addon(new JSONObject().put("enable", 1));
        JSONObject body = new JSONObject().put("targetType", 2).put("targetResources", List.of(componentId)).put("targetGroups", List.of(9060))
                .put("policy", new JSONObject().put("arw_detection", 1).put("arw_prevention", 3));
        HttpResponse<String> added = EDRServer.rest("POST", "selectiveEnable/1000", body);
        assertEquals(200, added.statusCode(), added.body());
        assertEquals(Map.of("ARW_DETECTION", 1, "ARW_PREVENTION", 3), EDRServer.row("SELECT ARW_DETECTION, ARW_PREVENTION FROM EDRDetectionPolicy WHERE CUSTOMER_ID = 1"));
        long config = (Long) EDRServer.query("SELECT EDR_CONFIG_ID FROM EDRConfigTargetResource WHERE COMPONENT_ID = " + componentId).get(0).get("EDR_CONFIG_ID");
        Path file = edrFolder().resolve("arw/" + config + "/edr-arw-policy.json");
        JSONObject written = new JSONObject(Files.readString(file));
        assertEquals("[" + componentId + "]", written.getJSONArray("resources").toString());
        assertEquals("{\"arw_detection\":1,\"arw_prevention\":3}", written.getString("metaDetails"));
        assertEquals(1, EDRServer.query("SELECT * FROM EDRMetaData WHERE FILE_KEY = 'EDR_ARW_POLICY_" + config + "'").size());
        assertEquals("[9060]", new JSONObject(EDRServer.rest("GET", "selectiveEnable/1000/" + config, null).body()).getJSONArray("groups").toString());

        JSONObject change = new JSONObject().put("targetType", 2).put("removeTargetResources", List.of(componentId)).put("targetGroups", List.of(9061));
        assertEquals("SUCCESS", EDRServer.rest("PUT", "selectiveEnable/1000/" + config, change).body());
        written = new JSONObject(Files.readString(file));
        assertEquals("[]", written.getJSONArray("resources").toString());
        assertEquals("[9060, 9061]", new TreeSet<>(List.of(written.getJSONArray("groups").getLong(0), written.getJSONArray("groups").getLong(1))).toString());

        assertEquals("SUCCESS", EDRServer.rest("DELETE", "selectiveEnable/1000/" + config, null).body());
        assertEquals(Boolean.TRUE, EDRServer.query("SELECT IS_DELETED FROM EdrConfig WHERE EDR_CONFIG_ID = " + config).get(0).get("IS_DELETED"));
        assertFalse(Files.exists(file.getParent()));
        assertTrue(Files.readString(edrFolder().resolve("trash.json")).contains("\"filepath\":\"client-data/1/edr/arw/" + config + "\""));
    }

    @Test
    void mlSelectivePolicyIsReadByThePolicyAndCanBeDeleted() throws Exception {
        addon(new JSONObject().put("enable", 1));
        assertEquals(200, EDRServer.rest("POST", "selectiveEnable/2000", new JSONObject().put("targetType", 1)
                .put("policy", new JSONObject().put("ml_detection", 1).put("ml_prevention", 3))).statusCode());
        long config = (Long) EDRServer.query("SELECT EDR_CONFIG_ID FROM EdrConfig WHERE CONFIG_TYPE_ID = 2000 AND CUSTOMER_ID = 1 AND IS_DELETED = FALSE").get(0).get("EDR_CONFIG_ID");
        JSONObject ml = new JSONObject(getPolicy()).getJSONObject("mlEngine");
        assertEquals(1, ml.getInt("ml_detection"));
        assertEquals(3, ml.getInt("ml_prevention"));
        assertEquals("SUCCESS", EDRServer.rest("DELETE", "selectiveEnable/2000/" + config, null).body());
        assertFalse(Files.exists(edrFolder().resolve("ml/" + config)));
    }

    @Test
    void unknownConfigTypeIsRefused() throws Exception {
        HttpResponse<String> added = EDRServer.rest("POST", "selectiveEnable/9099", new JSONObject().put("targetType", 1));
        assertEquals(400, added.statusCode());
        assertEquals("EDRCOMMON001", new JSONObject(added.body()).getString("code"));
        assertEquals(400, EDRServer.rest("GET", "selectiveEnable/9099/1", null).statusCode());
    }

    private static void computer(long id, String name, String domain, String osName, String osVersion, boolean server) throws Exception {
        EDRServer.execute("MERGE INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) KEY (RESOURCE_ID) VALUES ("
                + id + ", '" + name + "', '" + domain + "', 1, 1)");
        EDRServer.execute("MERGE INTO Computer (RESOURCE_ID, OS_PLATFORM, OS_NAME, OS_VERSION, IS_SERVER_OS) KEY (RESOURCE_ID) VALUES ("
                + id + ", 1, '" + osName + "', '" + osVersion + "', " + server + ")");
        EDRServer.execute("MERGE INTO ManagedComputer (RESOURCE_ID, FULL_NAME, MANAGED_STATUS) KEY (RESOURCE_ID) VALUES (" + id + ", '" + name + "', 61)");
        EDRServer.execute("MERGE INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) KEY (RESOURCE_ID) VALUES (" + id + ", 9020)");
    }

    /** A static custom group (GROUP_TYPE 1) of the host: a Resource of type 101 with its CustomGroup row and members. */
    private static void customGroup(long id, String name, int category, long... members) throws Exception {
        EDRServer.execute("MERGE INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) KEY (RESOURCE_ID) VALUES ("
                + id + ", '" + name + "', 'R9DOM', 101, 1)");
        EDRServer.execute("MERGE INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) KEY (RESOURCE_ID) VALUES (" + id + ", 1, " + category + ")");
        for (long member : members) {
            EDRServer.execute("MERGE INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) KEY (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (" + id + ", " + member + ")");
        }
    }

    private static HttpResponse<String> addon(JSONObject body) throws Exception {
        return EDRServer.rest("PUT", "addon", body);
    }

    private static JSONObject policy(boolean ransomware, boolean ml, boolean behaviour) {
        return new JSONObject().put("ransomware", new JSONObject().put("status", ransomware).put("arw_detection", 1).put("arw_prevention", 3))
                .put("mlEngine", new JSONObject().put("status", ml).put("ml_detection", 1).put("ml_prevention", 3))
                .put("behaviourEngine", new JSONObject().put("status", behaviour));
    }

    /** GET policy answers only its own media type, which EDRServer.rest does not ask for. */
    private static String getPolicy() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(EDRServer.rest("GET", "addonStatus", null).uri().resolve("policy").toString()))
                .header("X-Login-Name", "admin").header("Accept", "application/getEDRPolicy.v1+json").GET().build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    private static String ids(String sql) throws Exception {
        Set<Long> ids = new TreeSet<>();
        for (Map<String, Object> row : EDRServer.query(sql)) {
            ids.add(((Number) row.get("ID")).longValue());
        }
        return ids.toString();
    }

    private static String found(String path, JSONObject search, String key) throws Exception {
        JSONArray rows = new JSONObject(EDRServer.rest("POST", path, search).body()).getJSONArray(key);
        List<Long> ids = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            ids.add(rows.getJSONObject(index).getLong("resourceId"));
        }
        return ids.toString();
    }

    private static List<String> labels(JSONArray items) {
        List<String> labels = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            labels.add(items.getJSONObject(index).getString("label"));
        }
        return labels;
    }

    /** The agent token of a hash chain: SHA-256 applied count times to the seed. */
    private static String chain(String seed, int count) throws Exception {
        byte[] value = seed.getBytes(StandardCharsets.UTF_8);
        for (int index = 0; index < count; index++) {
            value = MessageDigest.getInstance("SHA-256").digest(value);
        }
        return HexFormat.of().formatHex(value);
    }
}
