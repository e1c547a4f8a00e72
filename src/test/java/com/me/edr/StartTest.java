package com.me.edr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {

    @BeforeAll
    static void start() throws Exception {
        EDRServer.start();
    }

    @Test
    void productMetaAndAddonStatusComeFromTheDatabase() throws Exception {
        JSONObject meta = new JSONObject(EDRServer.rest("GET", "edrMeta", null).body());
        assertEquals(0, meta.getInt("addonStatus"));
        EDRServer.execute("MERGE INTO EDRAddonStatus (CUSTOMER_ID, ADDON_STATUS) KEY (CUSTOMER_ID) VALUES (1, 1)");
        try {
            assertEquals(1, new JSONObject(EDRServer.rest("GET", "edrMeta", null).body()).getInt("addonStatus"));
            assertEquals("enabled", new JSONObject(EDRServer.rest("GET", "addonStatus", null).body()).getString("edrAddonStatus"));
        } finally {
            EDRServer.execute("DELETE FROM EDRAddonStatus WHERE CUSTOMER_ID = 1");
        }
    }

    @Test
    void activationRegistersTheComponentAndAnIdleCheckInGetsNothing() throws Exception {
        long componentId = EDRServer.activate(9001);
        assertEquals(1, EDRServer.query("SELECT * FROM ManagedEDRComponent WHERE RESOURCE_ID = 9001 AND COMPONENT_STATUS = 1").size());
        JSONObject checkIn = EDRServer.checkIn(componentId, "Idle", null);
        assertEquals("{}", checkIn.toString());
    }

    @Test
    void restCallWithoutAKnownUserIsRefused() throws Exception {
        HttpResponse<String> missing = EDRServer.send("GET", "/api/v1/edr/edrMeta", null, null);
        HttpResponse<String> unknown = EDRServer.send("GET", "/api/v1/edr/edrMeta", null, "nobody");
        assertEquals(401, missing.statusCode());
        assertEquals(401, unknown.statusCode());
    }
}
