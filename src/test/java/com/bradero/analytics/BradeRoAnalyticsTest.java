/*
 * Checks, against the in-process server, that logging the same Facebook user twice sends one
 * graph_data event and that a null user adds none.
 */
package com.bradero.analytics;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class BradeRoAnalyticsTest extends AnalyticsTestBase {
    @Test
    public void facebookUserIsLoggedOncePerIdAndNullIsRefused() throws Exception {
        initialize();
        JSONObject user = new JSONObject("{\"id\":\"42\",\"name\":\"Ann\",\"age\":30}");
        BradeRoAnalytics.logFBGraphUser(user);
        BradeRoAnalytics.logFBGraphUser(user);
        BradeRoAnalytics.logFBGraphUser(null);
        // The marker is logged after the user calls, so waiting for it gives their events time to
        // reach the server before counting.
        BradeRoAnalytics.logEvent("marker", null);
        awaitEvent("marker");

        assertEquals(1, events("graph_data").size());
        Map<String, String> event = events("graph_data").get(0);
        assertEquals("42", event.get("ext.id"));
        assertEquals("Ann", event.get("ext.name"));
        // Values arrive as text, so the number 30 is checked as "30".
        assertEquals("30", event.get("ext.age"));
    }
}
