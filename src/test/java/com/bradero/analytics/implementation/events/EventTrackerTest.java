/*
 * Tests how the event tracker keeps events across restarts. The queue lives in gh-events, written
 * here through ConcurrentList. Refused batches go to gh-failed-events, which is made of blocks
 * holding a version byte, a short count and that many entries. The helpers write both files
 * directly before initialize, so each test controls what the tracker finds at start.
 */
package com.bradero.analytics.implementation.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.bradero.analytics.AnalyticsTestBase;
import com.bradero.analytics.implementation.EventEntry;
import com.bradero.analytics.implementation.util.dispatch.ConcurrentList;
import com.bradero.analytics.server.AnalyticsServer;
import com.bradero.analytics.unity.BradeRoAnalyticsPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.Test;

public class EventTrackerTest extends AnalyticsTestBase {
    @Test
    public void refusedBatchIsSavedAndSentAfterTheNextStart() {
        // The track URL points at a path the server refuses, so the first batch fails and is
        // saved.
        server.settings().put("trackURL", server.url("/refused"));
        initialize();
        assertTrue(runMainLooperUntil(() -> file("gh-failed-events").exists()));
        assertTrue(server.events().isEmpty());

        BradeRoAnalyticsPlugin.destroy();
        server.settings().put("trackURL", server.url(AnalyticsServer.TRACK_PATH));
        initialize();
        // Waits for instance "1", the refused batch of the first start, to arrive once the real
        // track path is back.
        awaitEvent("session_source", "1");
        assertFalse(file("gh-failed-events").exists());
    }

    @Test
    public void queueOutlivesARestart() throws Exception {
        // Session number 7 is expected back as the event's ext.instance "7".
        queue(new EventEntry("queued_before", "a", null, null, null, 7));
        initialize();

        assertEquals("7", awaitEvent("queued_before").get("ext.instance"));
        assertEquals("a", awaitEvent("queued_before").get("se1"));
    }

    @Test
    public void queueIsTrimmedToItsSizeThenItsAge() throws Exception {
        // trackQueueSize 3 goes in default.cfg next to baseURL, so the limit already holds when
        // the queue is first read.
        writeConfig("baseURL \"" + server.url(AnalyticsServer.SETTINGS_PATH) + "\"", "trackQueueSize 3");
        // Four entries: the size limit keeps the newest three (second, stale, third), then the
        // two-day age drops stale, leaving second and third.
        queue(event("first"), event("second"), aged(event("stale"), 2 * 24 * 3600 * 1000L), event("third"));
        initialize();

        awaitEvent("session_source");
        assertEquals(1, events("second").size());
        assertEquals(1, events("third").size());
        assertTrue(events("first").isEmpty());
        assertTrue(events("stale").isEmpty());
    }

    @Test
    public void failedEventsAreReadBlockByBlockAndDroppedOnAnUnknownVersion() throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file("gh-failed-events")))) {
            // Two version-1 blocks, one of one entry and one of two; all three entries are
            // expected once each.
            writeBlock(out, 1, event("failed_1"));
            writeBlock(out, 1, event("failed_2"), event("failed_3"));
        }
        initialize();
        awaitEvent("failed_3");
        assertEquals(1, events("failed_1").size());
        assertEquals(1, events("failed_2").size());
        assertFalse(file("gh-failed-events").exists());

        BradeRoAnalyticsPlugin.destroy();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file("gh-failed-events")))) {
            writeBlock(out, 1, event("failed_4"));
            // A block with version 2 makes the whole file be dropped, so even failed_4 in the
            // block before it is never sent.
            writeBlock(out, 2, event("failed_5"));
        }
        initialize();
        awaitEvent("session_source", "2");
        // Gives failed_4 one more second to show up, ignoring the result; the next line asserts
        // that it did not.
        runMainLooperUntil(() -> !events("failed_4").isEmpty(), 1000);
        assertTrue(events("failed_4").isEmpty());
        assertFalse(file("gh-failed-events").exists());
    }

    @Test
    public void trackerStoppedWithATimerPendingSendsAfterRestore() {
        // trackDelay 60 makes the send timer wait 60 seconds, which leaves time to stop the
        // tracker first.
        server.settings().put("trackDelay", "60");
        initialize();
        awaitEvent("session_source");

        // A second tracker on the same activity, apart from the one the SDK runs.
        EventTracker tracker = new EventTracker(activity);
        tracker.enableTracking();
        tracker.queueEvent(event("after_restore"));
        // Waits until a task is scheduled later on the main looper, which is taken as the send
        // timer.
        assertTrue(runMainLooperUntil(
                () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis()));
        tracker.stop();
        // Moving the clock past the 60-second delay sends nothing while the tracker is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(events("after_restore").isEmpty());

        tracker.restore();
        awaitEvent("after_restore");
    }

    private void queue(EventEntry... events) {
        // Must run before initialize; synchronize writes the entries to gh-events and must
        // succeed.
        ConcurrentList<EventEntry> list = new ConcurrentList<>(file("gh-events"));
        for (EventEntry event : events) {
            list.addObject(event);
        }
        assertTrue(list.synchronize());
    }

    private static EventEntry event(String name) {
        return new EventEntry(name, null, null, null, null, 1);
    }

    /** The event as if it had been made the given milliseconds ago. */
    private static EventEntry aged(EventEntry event, long ageMs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        event.write(new DataOutputStream(bytes));
        byte[] data = bytes.toByteArray();
        // The timestamp is the last 8 bytes of a written entry; they are overwritten with an older
        // time. For example, 2 days is 172,800,000 ms.
        ByteBuffer.wrap(data).putLong(data.length - 8, event.getTimestamp() - ageMs);
        return EventEntry.readEvent(new DataInputStream(new ByteArrayInputStream(data)));
    }

    private static void writeBlock(DataOutputStream out, int version, EventEntry... events) throws IOException {
        // Writes one block in the gh-failed-events layout: a version byte, the entry count as a
        // short, then each entry.
        out.writeByte(version);
        out.writeShort(events.length);
        for (EventEntry event : events) {
            event.write(out);
        }
    }
}
