package com.me.edr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {

    @BeforeAll
    static void start() throws Exception {
        EDRServer.start();
    }

    @Test
    void activationRegistersTheComponentAndAnIdleCheckInGetsNothing() throws Exception {
        long componentId = EDRServer.activate(9001);
        assertEquals(1, EDRServer.query("SELECT * FROM ManagedEDRComponent WHERE RESOURCE_ID = 9001 AND COMPONENT_STATUS = 1").size());
        JSONObject checkIn = EDRServer.checkIn(componentId, "Idle", null);
        assertEquals("{}", checkIn.toString());
    }
}
