package com.bradero.analytics.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradero.analytics.AnalyticsTestBase;
import com.bradero.analytics.BradeRoAnalytics;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.junit.Test;

public class BradeRoAnalyticsPluginTest extends AnalyticsTestBase {
    private static final String RECEIPT = "{\"orderId\":\"GPA.1\",\"purchaseTime\":1700000000123}";

    @Test
    public void initializeRequestsSettingsAndLogsFreshInstall() {
        initialize();

        Map<String, String> sessionSource = awaitEvent("session_source");
        assertEquals("1", sessionSource.get("ext.new_install"));
        assertEquals("game", sessionSource.get("game_id"));
        assertEquals("app", sessionSource.get("app_id"));
        assertEquals("secret", sessionSource.get("token"));

        Map<String, String> settingsRequest = server.settingsRequests().get(0);
        assertEquals("com.bradero.casino", settingsRequest.get("app_id[package_name]"));
        assertEquals("1004036", settingsRequest.get("app[version_code]"));
        assertEquals("unity", settingsRequest.get("wrapper[name]"));
        assertEquals("2022.3", settingsRequest.get("wrapper[version]"));
        assertEquals(BradeRoAnalyticsPlugin.getSDKVersion(), settingsRequest.get("sdk_version"));
    }

    @Test
    public void initializeWithoutTokenOrActivityStartsNothing() {
        BradeRoAnalyticsPlugin.initialize("2022.3", "game", "app", null, false);
        assertTrue(BradeRoAnalytics.isNull());

        UnityPlayer.currentActivity = null;
        initialize();
        assertTrue(BradeRoAnalytics.isNull());

        runMainLooperUntil(() -> false, 2000);
        assertTrue(server.settingsRequests().isEmpty());
    }

    @Test
    public void logEventSendsItsDataAndDropsPairsWithoutValue() {
        initialize();
        BradeRoAnalyticsPlugin.logEvent("ui", "click", "play", "1", "level=3&name=a%20b&broken&empty=");

        Map<String, String> event = awaitEvent("ui");
        assertEquals("click", event.get("se1"));
        assertEquals("play", event.get("se2"));
        assertEquals("1", event.get("se3"));
        assertEquals("3", event.get("ext.level"));
        assertEquals("a b", event.get("ext.name"));
        assertFalse(event.containsKey("ext.broken"));
        assertFalse(event.containsKey("ext.empty"));
    }

    @Test
    public void googlePurchaseIsLoggedOncePerOrder() {
        initialize();
        BradeRoAnalyticsPlugin.logGoogleInAppPurchase("coins", "Coins", "USD", 990000, RECEIPT, "sig");
        BradeRoAnalyticsPlugin.logGoogleInAppPurchase("coins", "Coins", "USD", 990000, RECEIPT, "sig");
        BradeRoAnalyticsPlugin.logGoogleInAppPurchase("coins", "Coins", "USD", 990000, "not a receipt", "sig");
        BradeRoAnalyticsPlugin.logEvent("marker", null, null, null, null);
        awaitEvent("marker");

        assertEquals(1, events("iap_google").size());
        Map<String, String> purchase = events("iap_google").get(0);
        assertEquals("coins", purchase.get("se1"));
        assertEquals("0.99", purchase.get("se2"));
        assertEquals("GPA.1", purchase.get("ext.order_id"));
        assertEquals("1700000000", purchase.get("ext.payment_timestamp"));
        assertEquals("USD", purchase.get("ext.currency_code"));
        assertEquals("inapp", purchase.get("ext.product_type"));
    }

    @Test
    public void amazonPurchaseIsLoggedOncePerReceipt() {
        initialize();
        BradeRoAnalyticsPlugin.logAmazonInAppPurchase("gems", "Gems", "EUR", 1700000000999L, "receipt-1", "user-1");
        BradeRoAnalyticsPlugin.logAmazonInAppPurchase("gems", "Gems", "EUR", 1700000000999L, "receipt-1", "user-1");
        BradeRoAnalyticsPlugin.logEvent("marker", null, null, null, null);
        awaitEvent("marker");

        assertEquals(1, events("iap_amazon").size());
        Map<String, String> purchase = events("iap_amazon").get(0);
        assertEquals("gems", purchase.get("se1"));
        assertEquals("EUR", purchase.get("se2"));
        assertEquals("receipt-1", purchase.get("ext.receipt_id"));
        assertEquals("user-1", purchase.get("ext.marketplace"));
        assertEquals("1700000000", purchase.get("ext.payment_timestamp"));
    }

    @Test
    public void sessionDurationIsSavedWhileRunningAndLoggedOnNextStart() {
        SharedPreferences prefs = activity.getSharedPreferences("com.bradero.analytics.GameSession", Context.MODE_PRIVATE);
        initialize();
        BradeRoAnalyticsPlugin.onResume();
        awaitEvent("session_source");
        assertTrue(runMainLooperUntil(() -> prefs.getFloat("lastGameSessionDuration", 0) > 0));

        BradeRoAnalyticsPlugin.onPause();
        assertTrue(Float.parseFloat(awaitEvent("game_session").get("ext.duration")) > 0);
        assertFalse(prefs.contains("lastGameSessionDuration"));

        // A process killed while the session ran leaves its last saved duration behind.
        BradeRoAnalyticsPlugin.destroy();
        prefs.edit().putFloat("lastGameSessionDuration", 42.5f).commit();
        initialize();
        assertEquals("42.5", awaitEvent("game_session", "2").get("ext.duration"));
    }

    @Test
    public void destroyEndsTheSessionAndInitializeWorksAgain() {
        initialize();
        awaitEvent("session_source");

        BradeRoAnalyticsPlugin.destroy();
        assertTrue(BradeRoAnalytics.isNull());
        BradeRoAnalyticsPlugin.logEvent("after_destroy", null, null, null, null);

        initialize();
        assertFalse(BradeRoAnalytics.isNull());
        assertNull(awaitEvent("session_source", "2").get("ext.new_install"));
        awaitEvent("game_session", "1");
        assertTrue(events("after_destroy").isEmpty());
    }
}
