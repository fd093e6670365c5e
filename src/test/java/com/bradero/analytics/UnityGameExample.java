package com.bradero.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.bradero.analytics.unity.BradeRoAnalyticsPlugin;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part against the analytics server given as -DbaseURL (its settings URL).
 * Not a test: run it with mvn -B test -Dtest=UnityGameExample -DbaseURL=http://127.0.0.1:PORT/settings
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void playGame() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // A device grants the manifest's normal permissions at install; Robolectric leaves that to us.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE);
        Files.writeString(new File(activity.getFilesDir(), "default.cfg").toPath(),
                "baseURL \"" + Objects.requireNonNull(System.getProperty("baseURL"), "-DbaseURL is missing") + "\"\n");

        BradeRoAnalyticsPlugin.initialize("2022.3", "game-1", "app-1", "token-1", true);
        BradeRoAnalyticsPlugin.onResume();
        runMainLooper(3);
        BradeRoAnalyticsPlugin.logEvent("ui", "click", "play", "1", "level=3&name=a%20b");
        BradeRoAnalyticsPlugin.logGoogleInAppPurchase("coins_100", "100 coins", "USD", 990000,
                "{\"orderId\":\"GPA.1234-5678\",\"purchaseTime\":1700000000123,\"productId\":\"coins_100\"}", "signature");
        BradeRoAnalyticsPlugin.logAmazonInAppPurchase("gems_10", "10 gems", "EUR", 1700000000000L, "receipt-1", "amazon-user");
        runMainLooper(2);
        BradeRoAnalyticsPlugin.onPause();
        runMainLooper(10);
        BradeRoAnalyticsPlugin.destroy();
        System.out.println("SDK version: " + BradeRoAnalyticsPlugin.getSDKVersion());
    }

    /** Runs the main looper for the given real seconds, its clock a second ahead at each step. */
    private static void runMainLooper(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Thread.sleep(100);
        }
    }
}
