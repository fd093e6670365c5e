/*
 * Checks that an EventEntry written with write and read back through EventEntry.readEvent keeps
 * its name, its three string fields, its session number and its timestamp, and that its ext values
 * come back as text.
 */
package com.bradero.analytics.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class EventEntryTest {
    @Test
    public void writtenEntryReadsBackWithItsExtAsText() throws Exception {
        Map<String, Object> ext = new HashMap<>();
        // The float 1.5f is expected back as the string "1.5", so ext values are stored as text.
        ext.put("duration", 1.5f);
        // A null value keeps its key: it reads back as null, and the size check of 2 counts it.
        ext.put("none", null);
        // The null second field checks that a null string also survives the round trip.
        EventEntry entry = new EventEntry("game_session", "a", null, "c", ext, 3);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        entry.write(new DataOutputStream(bytes));
        EventEntry read = EventEntry.readEvent(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals("game_session", read.getName());
        assertEquals("a", read.getSe1());
        assertNull(read.getSe2());
        assertEquals("c", read.getSe3());
        assertEquals(3, read.getSessionNumber());
        assertEquals(entry.getTimestamp(), read.getTimestamp());
        assertEquals("1.5", read.getExt().get("duration"));
        assertNull(read.getExt().get("none"));
        assertEquals(2, read.getExt().size());
    }
}
