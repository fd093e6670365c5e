/*
 * Runs the analytics session on Android. The constructor stores the app identifiers and a weak
 * context reference. start then sets up the session number, HTTP manager, event tracker and cached
 * settings before asking for the Google Advertising ID. However that lookup ends, its callback
 * requests remote settings, and every outcome of that request leads to onSettingsRequestComplete,
 * which either tears down the event tracker or enables tracking and logs 'session_source'. Logged
 * events go through logEvent0 into the tracker, tagged with the session number; activity resume
 * and pause open and close a GameSession, and purchase and Facebook calls are filtered against
 * in-memory ID sets.
 */
package com.bradero.analytics.implementation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.bradero.analytics.BradeRoAnalytics;
import com.bradero.analytics.implementation.events.EventTracker;
import com.bradero.analytics.implementation.network.HttpJSonRequest;
import com.bradero.analytics.implementation.network.HttpRequestAdapter;
import com.bradero.analytics.implementation.network.HttpRequestManager;
import com.bradero.analytics.implementation.network.URLRequest;
import com.bradero.analytics.implementation.util.Debug;
import com.bradero.analytics.implementation.util.GoogleAdvertisingID;
import com.bradero.analytics.implementation.util.Log;
import com.bradero.analytics.implementation.util.ManifestUtils;
import com.bradero.analytics.implementation.util.OutParam;
import com.bradero.analytics.implementation.util.StringUtils;
import com.bradero.analytics.implementation.util.json.JSON;
import com.bradero.analytics.implementation.util.vars.Var;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class BradeRoAnalyticsImpl extends BradeRoAnalytics implements GoogleAdvertisingID.ResolveListener
{
	//region Private Static Fields
	private static final String[] REQUIRED_PERMISSIONS =
	{
		Manifest.permission.INTERNET,
		Manifest.permission.ACCESS_WIFI_STATE,
	};

	/**
	 * SharedPreferences key holding the number the next start will use as its session number.
	 */
	private static final String PREFS_KEY_NEXT_SESSION_NUMBER = "NextSessionNumber";

	/**
	 * Settings file under the app's files directory; it is read in start and rewritten after a
	 * settings response has been parsed.
	 */
	private static final String kGHConfigPath = "default.cfg";
	//endregion

	//region Private Fields
	private WeakReference<Context> contextRef;
	/**
	 * Null while no session is running; it is set on start or resume and cleared on pause or
	 * destroy.
	 */
	private GameSession gameSession;
	private AppInfo appInfo;
	private HttpRequestManager requestManager;
	private EventTracker eventTracker;
	/**
	 * Scratch out-parameter shared by the three duplicate checks and created on first use.
	 */
	private OutParam tempOutResult;
	/**
	 * IDs seen by this instance; each set stays null until its first check, so duplicates are only
	 * caught within one process lifetime.
	 */
	private Set<String> loggedFacebookIds;
	private Set<String> loggedGooglePlayPurchasesIds;
	private Set<String> loggedAmazonPurchasesIds;
	/**
	 * Assigned in start and attached to every queued EventEntry, whose constructor rejects values
	 * below 1.
	 */
	private long sessionNumber;
	//endregion


	public BradeRoAnalyticsImpl(Context context, Map<String, String> params)
	{
		Objects.requireNonNull(context, "'context' is null");
		Objects.requireNonNull(params, "'params' is null");

		// A missing permission is only logged at critical level; construction still goes ahead.
		checkPermissions(context);

		String gameId = params.get(PARAM_GAME_ID);
		String appId = params.get(PARAM_APP_ID);
		String token = params.get(PARAM_TOKEN);
		String userId = params.get(PARAM_USER_ID);

		// The user ID may be absent from params, but a missing game ID, app ID or token makes
		// AppInfo throw.
		appInfo = new AppInfo(gameId, appId, token, userId);

		// Held weakly so the context can be collected; getContext then returns null, and the
		// settings request after the advertising-ID lookup is skipped.
		this.contextRef = new WeakReference<>(context);
	}


	protected void checkPermissions(Context context)
	{
		for (String permission : REQUIRED_PERMISSIONS)
		{
			if (!ManifestUtils.isGrantedPermissions(context, permission))
			{
				Log.logCrit("Missing permisson: %s", permission);
			}
		}
	}

	//region Settings
	private void initSettings(Context context)
	{
		File file = new File(context.getFilesDir(), kGHConfigPath);

		if (file.exists())
		{
			Log.d(6, "Reading vars from file: %s...", file);

			try
			{
				// A read failure is only logged, and start continues.
				Vars.read(file);
			}
			catch (Exception e)
			{
				Log.logException(e, "Can't read vars");
			}
		}
		else
		{
			Log.d(6, "Vars file not found: %s", file);
		}
	}

	private void requestSettings(Context context)
	{
		URLRequest req = ServerAPI.settingsRequest(context);

		// With no request to send, completion still runs so the enable-or-disable decision is made
		// from the cached values.
		if (req == null)
		{
			onSettingsRequestComplete(context);
			return;
		}

		String url = req.getAbsoluteURL();

		Log.d(6, "Request settings with URL: %s", url);

		HttpJSonRequest httpReq = new HttpJSonRequest(url);

		// The manager is created in start before the advertising-ID lookup that leads here, so it
		// is set by this point.
		httpReq.setManager(requestManager);
		httpReq.setListener(new HttpRequestAdapter<HttpJSonRequest>()
		{
			@Override
			public void onFinish(HttpJSonRequest req)
			{
				onSettingsRequestFinish(context, req);
			}

			@Override
			public void onFailure(HttpJSonRequest req, int errorCode, String errorMessage)
			{
				onSettingsRequestFail(context, req, errorCode, errorMessage);
			}

			@Override
			public void onCancel(HttpJSonRequest req)
			{
				onSettingsRequestCancel(context, req);
			}
		});
		httpReq.start();
	}

	private void onSettingsRequestFinish(Context context, HttpJSonRequest req)
	{
		JSON json = req.getResponseJson();
		Debug.assertNotNull(json, "json");
		Log.d(6, "Settings json response: %s", json);

		// parseSettings returns true once its loop ends, so any finished response is written to
		// the file, even when every key was skipped.
		if (parseSettings(json))
		{
			File file = new File(context.getFilesDir(), kGHConfigPath);

			try
			{
				Vars.write(file);
			}
			catch (Exception e)
			{
				Log.logException(e, "Can't save config file: %s", file);
			}
		}

		// Completion runs after the file write, whether or not the write failed.
		onSettingsRequestComplete(context);
	}

	/**
	 * Failure and cancel ignore the error details and go straight to completion, using whatever
	 * values the cached file supplied.
	 */
	private void onSettingsRequestFail(Context context, HttpJSonRequest req, int errorCode, String errorMessage)
	{
		onSettingsRequestComplete(context);
	}

	private void onSettingsRequestCancel(Context context, HttpJSonRequest req)
	{
		onSettingsRequestComplete(context);
	}

	private void onSettingsRequestComplete(Context context)
	{
		// Disabling stops the tracker, drops it and clears its cache; after this, logEvent0 logs
		// an error instead of queuing.
		if (Vars.trackDisabled().getBoolValue())
		{
			Log.w(9, "Event tracking disabled");
			eventTracker.stop();
			eventTracker = null;
			EventTracker.clearCache(context);
		}
		else if (Vars.trackURL().getValue() != null)
		{
			Log.d(9, "Starting purchase tracking with base URL: %s", Vars.trackURL().getValue());
			eventTracker.enableTracking();

			logSessionSourceEvent(context);
		}
		else
		{
			Log.w(9, "Can't start purchase tracking: tracking URL is undefined");
		}
	}

	private boolean parseSettings(JSON json)
	{
		for (Iterator<String> iter = json.keys(); iter.hasNext(); )
		{
			String key = iter.next();
			// Keys with no matching Var are skipped with a warning rather than failing the whole
			// response.
			Var var = Vars.find(key);

			if (var == null)
			{
				Log.w(6, "Unknown var: %s", key);
				continue;
			}

			String value = json.stringForKey(key, null);

			// A key whose string value comes back null is skipped, and the Var keeps its previous
			// value.
			if (value == null)
			{
				Log.w(6, "Can't get var value: %s", key);
				continue;
			}

			var.setValue(value);
			Log.d(9, "\t%s %s", var.getName(), StringUtils.arg(value));
		}

        return true;
	}

	private void logSessionSourceEvent(Context context)
	{
		Log.d(9, "Log 'session_source'. Instance number: %d", sessionNumber);

		// ext stays null unless this is a fresh install; then it carries new_install "1".
		Map<String, Object> ext = null;

		if (FreshInstallChecker.isFirstTimeInstall(context))
		{
			Log.i(0, "Fresh app install detected!");
			ext = new HashMap<>(1);
			ext.put("new_install", "1");
		}

		logEvent("session_source", ext);
	}

	private long resolveSessionInstanceNumber(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("com.bradero.analytics.SessionNumber", 0);
		// Defaults to 1 when nothing is stored, which is the smallest number EventEntry accepts.
		long n = prefs.getLong(PREFS_KEY_NEXT_SESSION_NUMBER, 1);
		// commit writes synchronously, so the next number is stored before this one is used.
		// Example: the first start reads 1, stores 2 and returns 1; the following start returns 2.
		prefs.edit().putLong(PREFS_KEY_NEXT_SESSION_NUMBER, n + 1).commit();
		return n;
	}
	//endregion

	//region BradeRoAnalytics
	@Override
	protected void start(Context context)
	{
		super.start(context);

		// Resolved first, because events logged later in start are tagged with it.
		sessionNumber = resolveSessionInstanceNumber(context);
		Log.d(9, "Instance number: %d", sessionNumber);

		// The tracker and request manager must exist before the advertising-ID lookup, because its
		// callback leads to requestSettings and onSettingsRequestComplete, which use both.
		requestManager = new HttpRequestManager();
		eventTracker = new EventTracker(context);
		initSettings(context);

		GoogleAdvertisingID.getId(context, this);

		// A duration saved by an earlier run is logged before the new session starts.
		restoreGameSession(context);
		startGameSession(context);
	}

	@Override
	protected void onActivityResume0(Activity activity)
	{
		Objects.requireNonNull(activity, "Activity is null");
		// startGameSession does nothing while a session is running, so the first resume after
		// start does not restart the timer.
		startGameSession(activity);
	}

	@Override
	protected void onActivityPause0(Activity activity)
	{
		// Stopping logs the session's duration and clears it, so the next resume opens a fresh
		// one.
		stopGameSession();
	}

	@Override
	protected void logEvent0(String name, String se1, String se2, String se3, Map<String, Object> ext)
	{
		// The tracker is null before start and after settings disable tracking; in both cases the
		// event is dropped with an error.
		if (eventTracker != null)
		{
			EventEntry e = new EventEntry(name, se1, se2, se3, ext, sessionNumber);
			eventTracker.queueEvent(e);
		}
		else
		{
			Log.e(0, "Can't log event '%s': event tracker is disabled or not initialized", name);
		}
	}

	@Override
	protected void logFBGraphUser0(JSONObject userJson)
	{
		if (userJson == null)
		{
			Log.e(0, "Can't log FB graph user: userJson is null");
			return;
		}

		try
		{
			String id = userJson.optString("id");

			// The check records the ID the first time it is seen, so only the first call with a
			// given ID is logged.
			if (id != null && checkForDuplicateFacebookUserId(id))
			{
				Log.w(0, "Facebook user graph data already tracked: %s", id);
				return;
			}

			Map<String, Object> ext = new HashMap<>();

			// Every top-level field is copied as-is; when the entry is written, each value is
			// stored as its toString text.
			for (Iterator<String> iter = userJson.keys(); iter.hasNext(); )
			{
				String key = iter.next();
				ext.put(key, userJson.get(key));
			}

			logEvent("graph_data", ext);
		}
		catch (Exception e)
		{
			Log.logException(e, "Can't log FB graph user data");
		}
	}

	@Override
    protected void logGoogleInAppPurchase0(String itemType, String sku, String price, long purchaseTimeMs, String orderId, String priceCurrencyCode)
	{
		if (itemType == null)
		{
			Log.e(9, "Can't log google play in-app purchase: 'productType' is null");
			return;
		}
		if (sku == null)
		{
			Log.e(9, "Can't log google play in-app purchase: 'sku' is null");
			return;
		}
		if (price == null)
		{
			Log.e(9, "Can't log google play in-app purchase: 'price' is null");
			return;
		}
		if (orderId == null)
		{
			Log.e(9, "Can't log google play in-app purchase: 'orderId' is null");
			return;
		}
		if (priceCurrencyCode == null)
		{
			Log.e(9, "Can't log google play in-app purchase: 'priceCurrencyCode' is null");
			return;
		}

        // The order ID is recorded only after every null check passes, so a rejected call does not
        // block a later valid one.
        if (checkForDuplicateGooglePlayOrderId(orderId))
        {
            Log.w(0, "Google Play order id already tracked: %s", orderId);
            return;
        }

        Map<String, Object> ext = new HashMap<>();

        ext.put("product_type", itemType);
        ext.put("currency_code", priceCurrencyCode);
        // Milliseconds are turned into whole seconds by integer division; for example, 12345
        // becomes 12.
        ext.put("payment_timestamp", purchaseTimeMs / 1000L);
        ext.put("order_id", orderId);

        // The SKU, price and quantity "1" fill the three string slots of the event.
        logEvent("iap_google", sku, price, "1", ext);
	}

	@Override
    protected void logAmazonInAppPurchase0(String itemType, String sku, String price, Date purchaseDate, String receiptId, String marketplace)
	{
		if (itemType == null)
		{
			Log.e(9, "Can't log amazon in-app purchase: 'productType' is null");
			return;
		}
		if (sku == null)
		{
			Log.e(9, "Can't log amazon in-app purchase: 'sku' is null");
			return;
		}
		if (price == null)
		{
			Log.e(9, "Can't log amazon in-app purchase: 'price' is null");
			return;
		}
		if (purchaseDate == null)
		{
			Log.e(9, "Can't log amazon in-app purchase: 'purchaseDate' is null");
			return;
		}
		if (receiptId == null)
		{
			Log.e(9, "Can't log amazon in-app purchase: 'receiptId' is null");
			return;
		}
		if (marketplace == null)
		{
			Log.e(9, "Can't log amazon in-app purchase: 'marketplace' is null");
			return;
		}

        // Same rule as for Google orders: the receipt ID is recorded only after all null checks
        // pass.
        if (checkForDuplicateAmazonReceiptId(receiptId))
        {
            Log.w(0, "Amazon receipt id already tracked: %s", receiptId);
            return;
        }

        Map<String, Object> ext = new HashMap<>();

        ext.put("product_type", itemType);
        ext.put("marketplace", marketplace);
        // Date.getTime gives milliseconds, which are truncated to whole seconds as for Google
        // purchases.
        ext.put("payment_timestamp", purchaseDate.getTime() / 1000L);
        ext.put("receipt_id", receiptId);

        logEvent("iap_amazon", sku, price, "1", ext);
	}

	@Override
	protected void destroy0()
	{
		// A running session's duration is logged before the base class teardown runs.
		stopGameSession();
		super.destroy0();
	}
	//endregion

	//region GoogleAdvertisingID.ResolveListener
	@Override
	public void onGoogleAdvertisingIDResolved(GoogleAdvertisingID.Info info)
	{
		// Both callbacks end in onGoogleAdvertisingFinished, so settings are requested even when
		// the ID could not be resolved; only this success path passes the info to ServerAPI.
		Debug.dispatchDebugEvent("google_ad_id_finished", "succeed", true);
		Log.d(0, "Resolved Google Advertising ID: enabled %s id %s", (info.isEnabled()? "true" : "false"), info.getId());
		ServerAPI.setGoogleAidInfo(info);
		onGoogleAdvertisingFinished();
	}

	@Override
	public void onGoogleAdvertisingIDResolveError(int errorCode, String errorMessage)
	{
		Debug.dispatchDebugEvent("google_ad_id_finished", "succeed", false, "code", errorCode, "message", errorMessage);
		Log.e(0, "Unable to resolve Google Advertising ID: code=%d message=%s", errorCode, errorMessage);
		onGoogleAdvertisingFinished();
	}

	private void onGoogleAdvertisingFinished()
	{
		// The weak reference may have been cleared while the lookup ran.
		Context context = getContext();

		if (context != null)
		{
			requestSettings(context);
		}
		else
		{
			Log.logCrit("Can't request settings: context reference is lost");
		}
	}
	//endregion

	//region Duplication
	private boolean checkForDuplicateFacebookUserId(String id)
	{
		if (tempOutResult == null)
			tempOutResult = new OutParam();
		// checkForDuplicate may return a newly created set, so the field must take the returned
		// value.
		loggedFacebookIds = checkForDuplicate(loggedFacebookIds, id, tempOutResult);
		return tempOutResult.boolValue;
	}

	private boolean checkForDuplicateGooglePlayOrderId(String id)
	{
		if (tempOutResult == null)
			tempOutResult = new OutParam();
		loggedGooglePlayPurchasesIds = checkForDuplicate(loggedGooglePlayPurchasesIds, id, tempOutResult);
		return tempOutResult.boolValue;
	}

	private boolean checkForDuplicateAmazonReceiptId(String id)
	{
		if (tempOutResult == null)
			tempOutResult = new OutParam();
		loggedAmazonPurchasesIds = checkForDuplicate(loggedAmazonPurchasesIds, id, tempOutResult);
		return tempOutResult.boolValue;
	}

	/**
	 * Checks for duplicate id, and returns a set with added id (if the result of check is 'false')
	 */
	private static Set<String> checkForDuplicate(Set<String> set, String id, OutParam isDuplicate)
	{
		// Example: with a null set and id "a", a new set {a} is returned and the flag is false; a
		// second call with "a" finds it, sets the flag to true and returns the same set.
		Objects.requireNonNull(id, "'id' is null");

		if (set != null)
		{
			if (set.contains(id))
			{
				isDuplicate.boolValue = true;
				return set;
			}
		}
		else
		{
			set = new HashSet<>();
		}

		set.add(id);
		isDuplicate.boolValue = false;
		return set;
	}
	//endregion

	//region Game Session
	private void restoreGameSession(Context context)
	{
		Objects.requireNonNull(context, "Context is null");
		float duration = GameSession.loadDuration(context);

		// Only a positive saved duration is logged, and it is cleared afterwards so a later start
		// does not log it again.
		if (duration > 0)
		{
			logGameSessionDuration(duration);
			GameSession.clearSavedDuration(context);
		}
	}

	private void startGameSession(Context context)
	{
		Objects.requireNonNull(context, "Context is null");

		if (gameSession == null)
		{
			gameSession = new GameSession(context);
			gameSession.start();

			Log.i(0, "Star game session");
		}
	}

	private void stopGameSession()
	{
		if (gameSession != null)
		{
			gameSession.stop();
			// The duration is read after stop, so it covers the whole resume-to-pause span.
			logGameSessionDuration(gameSession.duration());
			gameSession = null;
		}
	}

	private void logGameSessionDuration(float duration)
	{
		Log.i(0, "Log game session: %g", duration);
		Map<String, Object> ext = new HashMap<>(1);
		ext.put("duration", duration);
		logEvent("game_session", ext);
	}
	//endregion

	//region Acessors
	public static BradeRoAnalyticsImpl getInstance()
	{
		BradeRoAnalytics inst = BradeRoAnalytics.getInstance();
		// Returns null when the shared instance is some other subclass, such as
		// BradeRoAnalyticsNull.
		return inst instanceof BradeRoAnalyticsImpl? (BradeRoAnalyticsImpl) inst : null;
	}

	@Override
	public AppInfo getAppInfo()
	{
		return appInfo;
	}

	public HttpRequestManager getRequestManager()
	{
		return requestManager;
	}

	public Context getContext()
	{
		return contextRef != null? contextRef.get() : null;
	}
	//endregion
}
