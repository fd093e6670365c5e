/*
 * Static entry points called from Unity that forward to BradeRoAnalytics, using
 * UnityPlayer.currentActivity as the Android activity. initialize runs its setup on the UI thread,
 * passing game id, app id and token to the SDK and then storing the wrapper name and version. The
 * log methods catch any Exception and write it to the Android log instead of throwing to the
 * caller, and event data arrives as a URL-encoded query string that is turned into a map.
 */
package com.bradero.analytics.unity;

import android.app.Activity;
import android.util.Log;

import com.bradero.analytics.BradeRoAnalytics;
import com.bradero.analytics.implementation.Vars;
import com.bradero.analytics.implementation.util.Debug;
import com.bradero.analytics.implementation.util.ThreadUtils;
import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class BradeRoAnalyticsPlugin {
    /**
     * Log tag for every error this class writes.
     */
    private static final String TAG = "BradeRoAnalytics";

    public static void initialize(final String version, final String gameId, final String appId, final String token, final boolean debugMode) {
        // Already on the UI thread, the setup runs at once; otherwise it is handed to
        // ThreadUtils.runOnUiThread, and the parameters are final so the anonymous Runnable can
        // capture them.
        if (ThreadUtils.isRunningOnUiThread()) {
            initialize0(version, gameId, appId, token, debugMode);
        }
        else {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initialize0(version, gameId, appId, token, debugMode);
                }
            });
        }
    }

    public static void onResume() {
        // The returned instance is discarded; the lifecycle call itself is static and receives the
        // current Unity activity.
        BradeRoAnalytics.getInstance();
        BradeRoAnalytics.onActivityResume(UnityPlayer.currentActivity);
    }

    public static void onPause() {
        BradeRoAnalytics.getInstance();
        BradeRoAnalytics.onActivityPause(UnityPlayer.currentActivity);
    }

    public static void destroy() {
        BradeRoAnalytics.destroy();
    }

    public static void logEvent(String category, String action, String label, String value, String data) {
        try {
            BradeRoAnalytics.logEvent(category, action, label, value, createMap(data));
        }
        catch (Exception e) {
            Log.e(TAG, "Can't log event", e);
        }
    }

    public static void logGoogleInAppPurchase(String productId, String productName, String currency,
                                              long priceMicros, String receiptPayload, String receiptSignature) {
        try {
            BradeRoAnalytics.logGoogleInAppPurchase(productId, productName, currency, priceMicros, receiptPayload, receiptSignature);
        }
        catch (Exception e) {
            Log.e(TAG, "Can't log google purchase", e);
        }
    }

    public static void logAmazonInAppPurchase(String productId, String productName, String currency,
                                              long time, String receiptId, String userId) {
        try {
            // time is converted with new Date(time), so it is read as milliseconds since the
            // epoch.
            BradeRoAnalytics.logAmazonInAppPurchase(productId, productName, currency, new Date(time), receiptId, userId);
        }
        catch (Exception e) {
            Log.e(TAG, "Can't log amazon purchase", e);
        }
    }

    private static void initialize0(String version, String gameId, String appId, String token, boolean debugMode) {
        Activity activity = UnityPlayer.currentActivity;

        // Without an activity the method logs and returns, leaving the SDK uninitialized and the
        // wrapper variables unset.
        if (activity == null) {
            Log.e(TAG, "Unable to initialize CrossPromotion: UnityPlayer.currentActivity is null");
            return;
        }

        if (debugMode) {
            Debug.init(activity);
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put(BradeRoAnalytics.PARAM_GAME_ID, gameId);
        map.put(BradeRoAnalytics.PARAM_APP_ID, appId);
        map.put(BradeRoAnalytics.PARAM_TOKEN, token);

        BradeRoAnalytics.initialize(activity, map);
        // Wrapper name and version are set only after BradeRoAnalytics.initialize returns.
        Vars.wrapperName().setValue("unity");
        Vars.wrapperVersion().setValue(version);
    }

    private static Map<String, Object> createMap(String data) {
        if (data != null) {
            Map<String, Object> map = new HashMap<String, Object>();

            // Parses "a=1&b=x%20y" into {a: "1", b: "x y"}; a pair that does not split into
            // exactly two parts, such as "k=" or "a=b=c", is skipped, and a repeated key keeps its
            // last value.
            String[] keysAndValues = data.split("&");

            for (String keyAndValue : keysAndValues) {
                String[] array = keyAndValue.split("=");
                Debug.assertion(array.length == 2);
                if (array.length == 2) {
                    String key = URLDecoder.decode(array[0]);
                    String value = URLDecoder.decode(array[1]);
                    map.put(key, value);
                }
            }

            return map;
        }

        // Null data gives a null map, while an empty string gives an empty map.
        return null;
    }

    // **************************************************
    // region Version Information
    // **************************************************

    private static final String VERSION = "1.6.1";

    /**
     * Returns the fixed VERSION string.
     */
    public static String getSDKVersion() {
        return VERSION;
    }

    // endregion
}
