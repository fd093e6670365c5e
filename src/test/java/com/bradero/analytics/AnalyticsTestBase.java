package com.bradero.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bradero.analytics.implementation.events.EventTracker;
import com.bradero.analytics.server.AnalyticsServer;
import com.bradero.analytics.unity.BradeRoAnalyticsPlugin;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part as the example does: an activity as Unity's current one, the stand-in
 * server started in-process, default.cfg pointing the SDK at it, and the main looper run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AnalyticsTestBase {
    protected Activity activity;
    protected AnalyticsServer server;

    @Before
    public void setUpGame() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        startServer();
    }

    @After
    public void tearDownGame() throws IOException {
        BradeRoAnalyticsPlugin.destroy();
        server.stop();
        EventTracker.clearCache(activity);
        Files.deleteIfExists(file("default.cfg").toPath());
    }

    /** Starts a new server with the given settings and points default.cfg at it. */
    protected void startServer(String... settings) throws IOException {
        if (server != null) {
            server.stop();
        }
        server = new AnalyticsServer(0, settings);
        writeConfig("baseURL \"" + server.url(AnalyticsServer.SETTINGS_PATH) + "\"");
    }

    protected void writeConfig(String... lines) throws IOException {
        Files.write(file("default.cfg").toPath(), List.of(lines));
    }

    /** The lines of default.cfg, none while it is missing. */
    protected List<String> readConfig() {
        try {
            return Files.readAllLines(file("default.cfg").toPath());
        } catch (IOException e) {
            return List.of();
        }
    }

    protected File file(String name) {
        return new File(activity.getFilesDir(), name);
    }

    protected static void initialize() {
        BradeRoAnalyticsPlugin.initialize("2022.3", "game", "app", "secret", false);
    }

    protected List<Map<String, String>> events(String name) {
        return server.events().stream().filter(e -> name.equals(e.get("e"))).collect(Collectors.toList());
    }

    protected Map<String, String> awaitEvent(String name) {
        return awaitEvent(name, null);
    }

    /**
     * Runs the main looper until the server has the event, of the given session instance where one
     * is given, and gives its first copy. An event whose answer the SDK had not handled yet when
     * it restarted is sent again.
     */
    protected Map<String, String> awaitEvent(String name, String instance) {
        Supplier<Optional<Map<String, String>>> find = () -> events(name).stream()
                .filter(e -> instance == null || instance.equals(e.get("ext.instance"))).findFirst();
        if (!runMainLooperUntil(() -> find.get().isPresent())) {
            throw new AssertionError("The server did not get '" + name + "': " + server.events());
        }
        return find.get().get();
    }

    protected static boolean runMainLooperUntil(BooleanSupplier done) {
        return runMainLooperUntil(done, 15000);
    }

    /**
     * Runs the main looper, its clock half a second ahead a step, until done or the real time has
     * passed.
     */
    protected static boolean runMainLooperUntil(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }
}
