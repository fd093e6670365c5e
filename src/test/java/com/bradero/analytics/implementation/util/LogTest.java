package com.bradero.analytics.implementation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private final Log.LogLevel level = Log.getLogLevel();

    @After
    public void restoreLog() {
        Log.setLogLevel(level);
        Log.setTagMask(0);
    }

    @Test
    public void messagesPassByLevelAndByTag() {
        Log.setLogLevel(Log.LogLevel.Warn);
        Log.setTagMask(0);
        Log.setTagEnabled(3, true);
        ShadowLog.clear();

        Log.w(3, "warn %d", 3);
        Log.e(3, "error %s", "3");
        Log.d(3, "debug 3");
        Log.w(4, "warn 4");
        Log.logCrit("critical");
        Log.setTagEnabled(31, true);
        Log.logCrit("critical %ld", 1L);
        Log.setTagEnabled(3, false);
        Log.e(3, "error 3 again");

        List<String> messages = ShadowLog.getLogs().stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(List.of("warn 3", "error 3", "critical %ld"), messages);
    }

    @Test
    public void levelNoneSilencesEveryLevel() {
        Log.setLogLevel(Log.LogLevel.None);
        Log.setTagMask(-1);
        ShadowLog.clear();

        Log.d(3, "debug");
        Log.e(3, "error");
        Log.logCrit("critical");

        assertTrue(ShadowLog.getLogs().isEmpty());
    }
}
