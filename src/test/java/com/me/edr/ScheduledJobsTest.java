package com.me.edr;

import static com.me.edr.EDRServer.count;
import static com.me.edr.EDRServer.param;
import static com.me.edr.EDRServer.single;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs the host starts on its own: schedules, the upgrade step, licence, custom-group and add-on events. */
class ScheduledJobsTest {

    private static final long DAY = 86400000L;

    @BeforeAll
    static void start() throws Exception {
        EDRServer.start();
        EDRServer.rest("PUT", "addon", new JSONObject().put("enable", 1));
    }

    // ---- EDRRoutineScheduler ----

    @Test
    void routineSchedulerCleansAlertsOlderThanTheDaysSpanWithArchiveAndEventLog() throws Exception {
        long component = EDRServer.activate(1001);
        assertEquals(204, EDRServer.rest("PUT", "suspiciousEvent/settings/cleanUp", new JSONObject().put("cleanup_days_span", 30)).statusCode());
        long now = System.currentTimeMillis();
        insertAlert(component, "jobs10-old", now - 31 * DAY);
        insertAlert(component, "jobs10-new", now - 29 * DAY);
        try {
            host("schedule?name=EDRRoutineScheduler");
            assertEquals(List.of("jobs10-new"), column("SELECT EVENT_UUID FROM EDRSuspiciousEvent WHERE EVENT_UUID LIKE 'jobs10-%'"));
            assertEquals(List.of("pe-jobs10-new"), column("SELECT PROCESS_UUID FROM EDRProcessEvent WHERE PROCESS_UUID LIKE 'pe-jobs10-%'"));
            assertEquals(List.of("incident-jobs10-new"), column("SELECT NAME FROM MEEDRIncident WHERE NAME LIKE 'incident-jobs10-%'"));
            assertEquals(1, count("SELECT * FROM EVENTLOG WHERE EVENT_ID = 483 AND EVENT_REMARKS_ARGS = 'incident-jobs10-old'"));
            try (Stream<Path> logs = Files.list(Paths.get(EDRServer.home(), "logs"))) {
                assertTrue(logs.filter(file -> file.getFileName().toString().startsWith("edr-incidents-archive-"))
                        .map(ScheduledJobsTest::read).anyMatch(text -> text.contains("\"incident_name\":\"incident-jobs10-old\"")));
            }
        } finally {
            EDRServer.rest("PUT", "suspiciousEvent/settings/cleanUp", new JSONObject().put("cleanup_days_span", 60));
        }
    }

    @Test
    void behaviourDataIsLoadedAndReplacedOnlyWhenItsVersionChanges() throws Exception {
        writeBehaviourData("jobs10-1", "Credential dumping", "https://example.org/jobs10-a",
                new JSONObject().put("technique", new JSONObject().put("id", "T1003").put("name", "OS Credential Dumping"))
                        .put("tactic", new JSONArray().put(new JSONObject().put("id", "mitre.TA0006"))));
        host("schedule?name=EDRRoutineScheduler");
        assertEquals("Credential dumping", single("SELECT BEHAVIOR_NAME FROM EDRIOA WHERE AGENT_BEHAVIOUR_ID = 1001"));
        assertEquals("T1003", single("SELECT M.TECHNIQUE_ID FROM EDRIOA I JOIN IOAMitre M ON M.MITRE_ID = I.MITRE_ID WHERE I.AGENT_BEHAVIOUR_ID = 1001"));
        assertEquals("TA0006", single("SELECT T.TACTIC FROM EDRIOA I JOIN IOAMitreToTacticMapping X ON X.MITRE_ID = I.MITRE_ID"
                + " JOIN EDRIOATactic T ON T.TACTIC_ID = X.TACTIC_ID WHERE I.AGENT_BEHAVIOUR_ID = 1001"));
        assertEquals(List.of("https://example.org/jobs10-a"), references());
        assertTrue(EDRServer.rest("GET", "exclusionCfg/behaviorAlerts", null).body().contains("\"id\":\"1002\""));

        writeBehaviourData("jobs10-1", "Renamed without a new version", "https://example.org/jobs10-b", null);
        host("schedule?name=EDRRoutineScheduler");
        assertEquals("Credential dumping", single("SELECT BEHAVIOR_NAME FROM EDRIOA WHERE AGENT_BEHAVIOUR_ID = 1001"));

        writeBehaviourData("jobs10-2", "Credential dumping v2", "https://example.org/jobs10-b", null);
        host("schedule?name=EDRRoutineScheduler");
        assertEquals("Credential dumping v2", single("SELECT BEHAVIOR_NAME FROM EDRIOA WHERE AGENT_BEHAVIOUR_ID = 1001"));
        assertEquals(null, single("SELECT MITRE_ID FROM EDRIOA WHERE AGENT_BEHAVIOUR_ID = 1001"));
        assertEquals(List.of("https://example.org/jobs10-b"), references());
        assertEquals("jobs10-2", single("SELECT PARAM_VALUE FROM EDRParam WHERE PARAM_NAME = 'IOAFileVersion'"));
    }

    @Test
    void dynamicFileListSignedByAnotherCertificateIsRefusedAndNothingIsFetched() throws Exception {
        String fileUrl = "http://127.0.0.1:18170/files/jobs10.bin";
        byte[] list = new JSONObject().put("edr_dynamic_files", new JSONArray().put(new JSONObject().put("file_key", "jobs10.bin")
                .put("modified_time", 1).put("download_path", fileUrl).put("checksum_value", "00").put("arch", "x64"))).toString()
                .getBytes(StandardCharsets.UTF_8);
        byte[] signed = signWithThrowawayCertificate(list);
        AtomicInteger listRequests = new AtomicInteger();
        AtomicInteger fileRequests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18170), 0);
        server.createContext("/EDRFileDownload.json", exchange -> {
            listRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, signed.length);
            exchange.getResponseBody().write(signed);
            exchange.close();
        });
        server.createContext("/files/", exchange -> {
            fileRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("data".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        Path settings = Paths.get(EDRServer.home(), "conf", "EDR", "edr-config.properties");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "edrfiledownladurl=http://127.0.0.1:18170/EDRFileDownload.json\n");
        try {
            host("schedule?name=EDRRoutineScheduler");
            assertEquals(1, listRequests.get());
            assertEquals(0, fileRequests.get());
            assertEquals(0, count("SELECT * FROM EDRDOWNLOADURL WHERE DOWNLOAD_URL = '" + fileUrl + "'"));
            assertEquals(0, count("SELECT * FROM EDRDYNAMICFILES WHERE FILE_KEY = 'jobs10.bin'"));
            assertFalse(Files.exists(EDRServer.edrFolder().resolve("agent_files/x64/jobs10.bin")));
        } finally {
            Files.delete(settings);
            server.stop(0);
        }
    }

    @Test
    void expiredArwGraceEndsWithAnEventAndArwOff() throws Exception {
        EDRServer.execute("MERGE INTO EDRARWPolicy (CUSTOMER_ID, ARW_DETECTION, ARW_PREVENTION, ENABLED_STATUS) KEY (CUSTOMER_ID) VALUES (1, 2, 1, 1)");
        int expiredEvents = count("SELECT * FROM EVENTLOG WHERE EVENT_ID = 80107");
        setGrace(System.currentTimeMillis() - 1000);
        host("schedule?name=EDRRoutineScheduler");
        assertEquals("false", param("EDR_ARW_GRACE_ELIGIBLE"));
        assertEquals(expiredEvents + 1, count("SELECT * FROM EVENTLOG WHERE EVENT_ID = 80107"));
        assertEquals(0, ((Number) single("SELECT ENABLED_STATUS FROM EDRARWPolicy WHERE CUSTOMER_ID = 1")).intValue());
    }

    // ---- EDRMigrationService and the upgrade step ----

    @Test
    void exclusionMigrationRegeneratesTheFilesOnlyWhenQueuedAndRecordsAFailure() throws Exception {
        long config = newExclusionConfig("C:\\jobs10\\migrated.exe");
        Path file = exclusionDir().resolve(config + "/edr-exclusion.json");
        setParam("EXCLUSION_MIGRATION", "2");
        host("schedule?name=EDRExclusionMigration");
        assertFalse(Files.exists(file));

        setParam("EXCLUSION_MIGRATION", "1");
        host("schedule?name=EDRExclusionMigration");
        assertEquals("2", param("EXCLUSION_MIGRATION"));
        JSONObject exclusion = new JSONArray(read(file)).getJSONObject(0);
        assertEquals("C:\\jobs10\\migrated.exe", exclusion.getString("value"));
        assertEquals("C:\\jobs10", exclusion.getJSONArray("path").getString(0));
        assertTrue(read(exclusionDir().resolve("exclusion-change.json")).contains("\"edr_config_id\":" + config));

        Files.delete(file);
        Files.delete(file.getParent());
        Files.writeString(file.getParent(), "not a folder");
        try {
            setParam("EXCLUSION_MIGRATION", "1");
            host("schedule?name=EDRExclusionMigration");
            assertEquals("3", param("EXCLUSION_MIGRATION"));
        } finally {
            Files.delete(file.getParent());
            EDRServer.execute("DELETE FROM EdrConfig WHERE EDR_CONFIG_ID = " + config);
        }
    }

    @Test
    void upgradeStepMovesLegacyExclusionsIntoConfigurationsOfFiftyAndTrashedCollectionsIntoDeletedOnes() throws Exception {
        EDRServer.execute("INSERT INTO ConfigData (CONFIG_ID, LABEL) VALUES (70005, 'jobs10-legacy')");
        EDRServer.execute("INSERT INTO ConfigDataItem (CONFIG_DATA_ID) SELECT CONFIG_DATA_ID FROM ConfigData WHERE LABEL = 'jobs10-legacy'");
        EDRServer.execute("INSERT INTO ExclusionGroup (CONFIG_DATA_ITEM_ID, CUSTOMER_ID) SELECT I.CONFIG_DATA_ITEM_ID, 1 FROM ConfigDataItem I"
                + " JOIN ConfigData D ON D.CONFIG_DATA_ID = I.CONFIG_DATA_ID WHERE D.LABEL = 'jobs10-legacy'");
        for (int i = 1; i <= 51; i++) {
            EDRServer.execute("INSERT INTO Exclusion (EXCLUSION_TYPE, \"VALUE\", PE_INTERNAL_NAME) VALUES (1, 'C:\\legacy\\jobs10-" + i + ".exe', 'jobs10-legacy')");
        }
        EDRServer.execute("INSERT INTO ExclusionAllowedFolders (EXCLUSION_ID, ALLOWED_PATH) SELECT EXCLUSION_ID, 'C:\\legacy' FROM Exclusion"
                + " WHERE PE_INTERNAL_NAME = 'jobs10-legacy'");
        EDRServer.execute("INSERT INTO ExclusionGroupToExclusion (EXCLUSION_GROUP_ID, EXCLUSION_ID) SELECT G.EXCLUSION_GROUP_ID, E.EXCLUSION_ID"
                + " FROM ExclusionGroup G JOIN ConfigDataItem I ON I.CONFIG_DATA_ITEM_ID = G.CONFIG_DATA_ITEM_ID JOIN ConfigData D ON D.CONFIG_DATA_ID = I.CONFIG_DATA_ID,"
                + " Exclusion E WHERE D.LABEL = 'jobs10-legacy' AND E.PE_INTERNAL_NAME = 'jobs10-legacy'");
        EDRServer.execute("INSERT INTO \"COLLECTION\" (COLLECTION_NAME, COLLECTION_STATE, IS_DELETED, MODIFIED_TIME) VALUES ('jobs10-trash-1', 3, TRUE, 1), ('jobs10-trash-2', 3, TRUE, 2)");
        String trashed = " FROM \"COLLECTION\" WHERE COLLECTION_NAME LIKE 'jobs10-trash-%'";
        EDRServer.execute("INSERT INTO CollectionMetaData (COLLECTION_ID, DOMAIN_NETBIOS_NAME, COLLECTION_FILE_PATH) SELECT COLLECTION_ID, 'WORKGROUP', COLLECTION_NAME" + trashed);
        EDRServer.execute("INSERT INTO CollectionStatus (COLLECTION_ID, STATUS) SELECT COLLECTION_ID, 1" + trashed);
        EDRServer.execute("INSERT INTO CollnToCustomerRel (COLLECTION_ID, CUSTOMER_ID) SELECT COLLECTION_ID, 1" + trashed);
        EDRServer.execute("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) SELECT (SELECT CONFIG_DATA_ID FROM ConfigData WHERE LABEL = 'jobs10-legacy'), COLLECTION_ID" + trashed);

        host("upgradeStep?name=EDRPatchHandler");

        List<Object> configs = column("SELECT C.EDR_CONFIG_ID FROM EdrConfig C JOIN EdrExclusionGroup G ON G.EDR_CONFIG_ID = C.EDR_CONFIG_ID"
                + " JOIN EdrExclusionGroupToExclusion M ON M.EXCLUSION_GROUP_ID = G.EXCLUSION_GROUP_ID JOIN Exclusion E ON E.EXCLUSION_ID = M.EXCLUSION_ID"
                + " WHERE E.PE_INTERNAL_NAME = 'jobs10-legacy' AND C.CONFIG_TYPE_ID = 70005 AND C.CUSTOMER_ID = 1 GROUP BY C.EDR_CONFIG_ID ORDER BY COUNT(*) DESC");
        assertEquals(2, configs.size());
        JSONArray first = new JSONArray(read(exclusionDir().resolve(configs.get(0) + "/edr-exclusion.json")));
        JSONArray second = new JSONArray(read(exclusionDir().resolve(configs.get(1) + "/edr-exclusion.json")));
        assertEquals(50, first.length());
        assertEquals(1, second.length());
        assertEquals("C:\\legacy", second.getJSONObject(0).getJSONArray("path").getString(0));
        String change = read(exclusionDir().resolve("exclusion-change.json"));
        assertTrue(change.contains("\"edr_config_id\":" + configs.get(1)), configs + " " + change);
        assertEquals(List.of("jobs10-trash-1", "jobs10-trash-2"), column("SELECT FILEPATH FROM EdrConfig WHERE IS_DELETED = TRUE AND CONFIG_TYPE_ID = 70005"
                + " AND FILEPATH LIKE 'jobs10-trash-%' ORDER BY FILEPATH"));
    }

    // ---- host events ----

    @Test
    void licenceChangeWithoutAnArwLicenceTurnsArwOffAndLogsIt() throws Exception {
        EDRServer.execute("MERGE INTO EDRARWPolicy (CUSTOMER_ID, ARW_DETECTION, ARW_PREVENTION, ENABLED_STATUS) KEY (CUSTOMER_ID) VALUES (1, 2, 1, 1)");
        int noLicenceEvents = count("SELECT * FROM EVENTLOG WHERE EVENT_ID = 80102");
        host("licenseChanged");
        assertEquals(0, ((Number) single("SELECT ENABLED_STATUS FROM EDRARWPolicy WHERE CUSTOMER_ID = 1")).intValue());
        assertEquals(noLicenceEvents + 1, count("SELECT * FROM EVENTLOG WHERE EVENT_ID = 80102"));
    }

    @Test
    void customGroupChangesAddAndRemoveItsWindowsMembersOfAManagedGroupOnly() throws Exception {
        addGroup(1050, 1002, 1003);
        EDRServer.execute("UPDATE Computer SET OS_PLATFORM = 2, OS_NAME = 'macOS' WHERE RESOURCE_ID = 1003");
        addGroup(1051, 1004);
        EDRServer.execute("INSERT INTO EDRManagedResources (RESOURCE_ID, RESOURCE_TYPE, CUSTOMER_ID) VALUES (1050, 101, 1)");

        host("customGroupModified?group=1050&added=1002,1003");
        host("customGroupModified?group=1051&added=1004");
        assertEquals(List.of(1002L), column("SELECT MEMBER_RESOURCE_ID FROM EDRCGMembers WHERE MEMBER_RESOURCE_ID BETWEEN 1002 AND 1004"));
        assertEquals(List.of(1002L), column("SELECT RESOURCE_ID FROM ManagedEDRComponent WHERE RESOURCE_ID BETWEEN 1002 AND 1004 AND COMPONENT_STATUS = 50"));

        host("customGroupModified?group=1050&removed=1002");
        assertEquals(0, count("SELECT * FROM EDRCGMembers WHERE MEMBER_RESOURCE_ID = 1002"));
        assertEquals(0, count("SELECT * FROM ManagedEDRComponent WHERE RESOURCE_ID = 1002"));

        host("customGroupModified?group=1050&added=1002");
        host("customGroupDeleted?group=1050&members=1002");
        assertEquals(0, count("SELECT * FROM EDRManagedResources WHERE RESOURCE_ID = 1050"));
        assertEquals(0, count("SELECT * FROM ManagedEDRComponent WHERE RESOURCE_ID = 1002"));
    }

    @Test
    void addonDisableTakesTheEdrRolesAndApplicationAwayAndOnlyTheModulesEnableGivesThemBack() throws Exception {
        try {
            assertEquals("true", host("addon?name=EDR&status=0"));
            assertEquals(0, count("SELECT * FROM AaaAuthorizedRole A JOIN AaaRole R ON R.ROLE_ID = A.ROLE_ID WHERE A.ACCOUNT_ID = 1 AND R.NAME LIKE 'EDR_%'"));
            assertEquals(false, single("SELECT IS_ENABLED FROM DMApplication WHERE DMAPPLICATION_NAME = 'EDR'"));
            assertEquals(0, count("SELECT * FROM DCUserModuleExtn"));
            assertEquals("false", host("addon?name=EDR&status=1"));
            assertEquals(0, count("SELECT * FROM AaaAuthorizedRole A JOIN AaaRole R ON R.ROLE_ID = A.ROLE_ID WHERE A.ACCOUNT_ID = 1 AND R.NAME LIKE 'EDR_%'"));
            assertEquals(false, single("SELECT IS_ENABLED FROM DMApplication WHERE DMAPPLICATION_NAME = 'EDR'"));
        } finally {
            assertEquals(204, EDRServer.rest("PUT", "addon", new JSONObject().put("enable", 1)).statusCode());
        }
        assertEquals(3, count("SELECT * FROM AaaAuthorizedRole A JOIN AaaRole R ON R.ROLE_ID = A.ROLE_ID WHERE A.ACCOUNT_ID = 1 AND R.NAME LIKE 'EDR_%'"));
        assertEquals(true, single("SELECT IS_ENABLED FROM DMApplication WHERE DMAPPLICATION_NAME = 'EDR'"));
        assertEquals(1, count("SELECT * FROM DCUserModuleExtn"));
    }

    // ---- helpers ----

    private static String host(String wayIn) throws Exception {
        HttpResponse<String> response = EDRServer.send("POST", "/host/run/" + wayIn, null, null);
        assertEquals(2, response.statusCode() / 100, wayIn + ": " + response.body());
        return response.body();
    }

    private static void insertAlert(long component, String name, long time) throws Exception {
        EDRServer.execute("INSERT INTO EDRProcessInfo (CUSTOMER_ID, SHA256) VALUES (1, 'sha-" + name + "')");
        EDRServer.execute("INSERT INTO EDRProcessEvent (COMPONENT_ID, PROCESS_UUID, EVENT_TIME) VALUES (" + component + ", 'pe-" + name + "', " + time + ")");
        EDRServer.execute("INSERT INTO EDRSuspiciousEvent (COMPONENT_ID, CUSTOMER_ID, EVENT_UUID, DETECTION_TIME, PROCESS_EVENT_ID) SELECT "
                + component + ", 1, '" + name + "', " + time + ", PROCESS_EVENT_ID FROM EDRProcessEvent WHERE PROCESS_UUID = 'pe-" + name + "'");
        EDRServer.execute("INSERT INTO ProcessEventToSusEvent (PROCESS_EVENT_ID, SUP_EVENT_ID) SELECT PROCESS_EVENT_ID, SUP_EVENT_ID FROM EDRSuspiciousEvent"
                + " WHERE EVENT_UUID = '" + name + "'");
        EDRServer.execute("INSERT INTO MEEDRIncident (CUSTOMER_ID, NAME, PROCESS_ID, FIRST_OCCURRENCE_TIME, LAST_OCCURRENCE_TIME) SELECT 1, 'incident-"
                + name + "', PROCESS_ID, " + time + ", " + time + " FROM EDRProcessInfo WHERE SHA256 = 'sha-" + name + "'");
        EDRServer.execute("INSERT INTO EDRIncidentAlertMapping (INCIDENT_ID, ALERT_ID) SELECT I.INCIDENT_ID, S.SUP_EVENT_ID FROM MEEDRIncident I,"
                + " EDRSuspiciousEvent S WHERE I.NAME = 'incident-" + name + "' AND S.EVENT_UUID = '" + name + "'");
    }

    private static void writeBehaviourData(String version, String name, String reference, JSONObject mitre) throws Exception {
        JSONObject behaviour = new JSONObject().put("displayname", name).put("description", "jobs10 behaviour")
                .put("falsepositives", new JSONArray()).put("references", new JSONArray().put(reference));
        if (mitre != null) {
            behaviour.put("mitredetails", mitre);
        }
        JSONObject alert = new JSONObject().put("displayname", "Ransom note").put("description", "jobs10 alert").put("falsepositives", new JSONArray());
        Path file = Paths.get(EDRServer.home(), "conf", "EDR", "behaviourData.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new JSONObject().put("version", version).put("behaviour", new JSONObject().put("1001", behaviour))
                .put("alert", new JSONObject().put("1002", alert)).toString());
    }

    private static List<Object> references() throws Exception {
        return column("SELECT R.REFERENCE FROM EDRIOA I JOIN EDRIOAReferenceMapping M ON M.BEHAVIOUR_ID = I.BEHAVIOUR_ID"
                + " JOIN EDRIOAReference R ON R.REFERENCE_ID = M.REFERENCE_ID WHERE I.AGENT_BEHAVIOUR_ID = 1001");
    }

    /** A CMS signature over the content by a fresh self-signed certificate: valid, but not by the pinned one. */
    private static byte[] signWithThrowawayCertificate(byte[] content) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        X500Name name = new X500Name("CN=jobs10 throwaway");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + DAY), name, keys.getPublic()).build(signer));
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, certificate));
        cms.addCertificates(new JcaCertStore(List.of(certificate)));
        return cms.generate(new CMSProcessableByteArray(content), true).getEncoded();
    }

    private static void setGrace(long end) throws Exception {
        setParam("EDR_ARW_GRACE_ELIGIBLE", "true");
        setParam("isFirstEnable", "true");
        setParam("EDR_ARW_GRACE_START_TIME", ApiFactoryProvider.getCryptoAPI().encrypt(Long.toString(end), 9));
    }

    private static long newExclusionConfig(String value) throws Exception {
        EDRServer.execute("INSERT INTO EdrConfig (CUSTOMER_ID, CONFIG_TYPE_ID, FILEPATH, MODIFIED_TIME) VALUES (1, 70005, 'jobs10', 1)");
        long config = ((Number) single("SELECT MAX(EDR_CONFIG_ID) FROM EdrConfig WHERE FILEPATH = 'jobs10'")).longValue();
        EDRServer.execute("INSERT INTO EdrExclusionGroup (EDR_CONFIG_ID, CUSTOMER_ID) VALUES (" + config + ", 1)");
        EDRServer.execute("INSERT INTO Exclusion (EXCLUSION_TYPE, \"VALUE\", PE_INTERNAL_NAME, DETECTION_SOURCE) VALUES (1, '" + value + "', 'migrated', 1)");
        EDRServer.execute("INSERT INTO ExclusionAllowedFolders (EXCLUSION_ID, ALLOWED_PATH) SELECT EXCLUSION_ID, 'C:\\jobs10' FROM Exclusion WHERE \"VALUE\" = '" + value + "'");
        EDRServer.execute("INSERT INTO EdrExclusionGroupToExclusion (EXCLUSION_GROUP_ID, EXCLUSION_ID) SELECT G.EXCLUSION_GROUP_ID, E.EXCLUSION_ID"
                + " FROM EdrExclusionGroup G, Exclusion E WHERE G.EDR_CONFIG_ID = " + config + " AND E.\"VALUE\" = '" + value + "'");
        return config;
    }

    private static Path exclusionDir() {
        return EDRServer.edrFolder().resolve("exclusion");
    }

    private static void addGroup(long group, long... members) throws Exception {
        EDRServer.execute("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ("
                + group + ", 'CG-" + group + "', 'WORKGROUP', 101, 1)");
        EDRServer.execute("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (" + group + ", 1, 1)");
        for (long member : members) {
            EDRServer.addComputer(member, "PC-" + member);
            EDRServer.execute("UPDATE Computer SET OS_VERSION = '10.0.22631', IS_SERVER_OS = FALSE WHERE RESOURCE_ID = " + member);
            EDRServer.execute("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (" + group + ", " + member + ")");
        }
    }

    private static void setParam(String name, String value) throws Exception {
        EDRServer.execute("MERGE INTO EDRParam (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES ('" + name + "', '" + value + "')");
    }

    private static List<Object> column(String sql) throws Exception {
        return EDRServer.query(sql).stream().map(row -> row.values().iterator().next()).collect(Collectors.toList());
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
