/*
 * Runs the SDK against the in-process server with chosen server settings. It checks how the answer
 * is saved to default.cfg and used on the next start.
 */
package com.bradero.analytics.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradero.analytics.AnalyticsTestBase;
import com.bradero.analytics.unity.BradeRoAnalyticsPlugin;

import org.junit.Test;

public class SettingsTest extends AnalyticsTestBase {
    @Test
    public void trackDisabledSendsNothingAndDeletesTheQueue() throws Exception {
        // With trackDisabled set, the test expects no queue file and no events at the server.
        startServer("trackDisabled=1");
        initialize();
        BradeRoAnalyticsPlugin.logEvent("ui", null, null, null, null);

        // The setting is saved to default.cfg as a name and a quoted value.
        assertTrue(runMainLooperUntil(() -> readConfig().contains("trackDisabled \"1\"")));
        assertFalse(file("gh-events").exists());
        // Gives events up to two seconds to arrive, ignoring the result; the next line asserts
        // that none did.
        runMainLooperUntil(() -> !server.events().isEmpty(), 2000);
        assertTrue(server.events().isEmpty());
    }

    @Test
    public void savedSettingsAreReadOnTheNextStart() throws Exception {
        // unknownVar names no var, and the start is expected to go on regardless.
        startServer("trackDelay=1.5", "unknownVar=1");
        initialize();
        awaitEvent("session_source");
        assertTrue(readConfig().contains("trackDelay \"1.5\""));

        // Restarting reads default.cfg again, which now holds the saved trackDelay.
        BradeRoAnalyticsPlugin.destroy();
        initialize();
        // Before the server answers, the vars come from default.cfg alone.
        assertEquals(1.5f, Vars.trackDelay().getFloatValue(), 0);
        assertFalse(Vars.trackDelay().isDefaultValue());
    }
}
