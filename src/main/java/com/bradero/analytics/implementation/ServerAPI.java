/*
 * Builds the HTTP requests the analytics client sends: a settings request to the configured base
 * URL and a tracking POST carrying a batch of events. Both use one set of device, app and system
 * parameters that is built on first use and then cached in a static map for the life of the
 * process. Each event becomes a URL-encoded parameter string whose ext entry is itself an encoded
 * string of per-event, connection, system and custom parameters. The event strings go out as a
 * JSON array in UTF-8. Endpoint URLs and wrapper details come from Vars, and app identity and
 * token come from the BradeRoAnalytics instance.
 */
package com.bradero.analytics.implementation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bradero.analytics.BradeRoAnalytics;
import com.bradero.analytics.implementation.network.URLRequest;
import com.bradero.analytics.implementation.util.Connectivity;
import com.bradero.analytics.implementation.util.Debug;
import com.bradero.analytics.implementation.util.GoogleAdvertisingID;
import com.bradero.analytics.implementation.util.IdentifierUtils;
import com.bradero.analytics.implementation.util.Log;
import com.bradero.analytics.implementation.util.ServiceUtils;
import com.bradero.analytics.implementation.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;

public class ServerAPI {

	// request params
	private static final String REQUEST_PARAM_SDK_VERSION = "sdk_version";
	private static final String REQUEST_PARAM_GOOGLE_ID = "device_id[google_aid]";
	private static final String REQUEST_PARAM_GOOGLE_ID_TRACK = "device_id[google_aid_track]";
	private static final String REQUEST_PARAM_MAC_ID = "device_id[mac_id]";
	private static final String REQUEST_PARAM_ANDROID_ID = "device_id[android_id]";
	private static final String REQUEST_PARAM_PACKAGE_NAME = "app_id[package_name]";
	private static final String REQUEST_PARAM_CONNECTION_TYPE = "connection_type";
	private static final String REQUEST_PARAM_CONNECTION_SUBTYPE = "connection_subtype";
	private static final String REQUEST_PARAM_VERSION_CODE = "app[version_code]";
	private static final String REQUEST_PARAM_VERSION_NAME = "app[version_name]";
	private static final String REQUEST_PARAM_COUNTRY = "country";
	private static final String REQUEST_PARAM_CARRIER = "carrier";
	private static final String REQUEST_PARAM_PLATFORM = "system[platform]";
	private static final String REQUEST_PARAM_SYSTEM_DEVICE = "system[device]";
	private static final String REQUEST_PARAM_SYSTEM_VERSION = "system[version]";
	private static final String REQUEST_PARAM_SYSTEM_PRODUCT = "system[product]";
	private static final String REQUEST_PARAM_SYSTEM_MANUFACTURER = "system[manufacturer]";
	private static final String REQUEST_PARAM_WRAPPER_NAME = "wrapper[name]";
	private static final String REQUEST_PARAM_WRAPPER_VERSION = "wrapper[version]";

	/**
	 * Filled once by resolvePackageParams; versionCode and versionName stay null if the package
	 * lookup failed, and setParam then leaves them out.
	 */
	private static String packageName;
	private static String versionCode;
	private static String versionName;

	/**
	 * Read only while the cached system params are first built, so it must be set before that
	 * build for the advertising ID to replace the MAC ID.
	 */
	private static GoogleAdvertisingID.Info googleAidInfo;

	/**
	 * Built by getSystemParams on its first call and returned as the same instance afterwards, so
	 * later changes to Vars, locale, carrier or googleAidInfo do not reach it.
	 */
	private static Map<String, Object> systemParams;

	public static URLRequest settingsRequest(Context context) {
		// Vars.create must already have run, since the accessor returns null before that.
		String baseURL = Vars.baseURL().getValue();
		if (baseURL == null) {
			Log.logCrit("Can't create settings request: base URL is undefined");
			return null;
		}

		// The cached system params become the query parameters; no event data goes into this
		// request.
		Map<String, Object> urlParams = getSystemParams(context);

		return new URLRequest(baseURL, urlParams);
	}

	/**
	 * Returns null when the tracking URL, the SDK instance or its app info is missing, so callers
	 * must check the result.
	 */
	public static URLRequest trackingRequest(Context context, List<EventEntry> events) {
		Objects.requireNonNull(context, "'context' is null");
		Objects.requireNonNull(events, "'events' is null");

		String trackURL = Vars.trackURL().getValue();
		if (trackURL == null) {
			Log.logCrit("Can't create tracking request: tracking URL is null");
			return null;
		}

		if (BradeRoAnalytics.isNull()) {
			Log.logCrit("Can't create tracking request: BradeRoAnalytics is not initialized");
			return null;
		}

		AppInfo appInfo = BradeRoAnalytics.getInstance().getAppInfo();
		if (appInfo == null) {
			Log.logCrit("Can't create tracking request: app info is null");
			return null;
		}

		// The path is trackURL/gameId/appId, then /userId when set, then ?token=; with trackURL T,
		// game g1, app a2, user u3 and token k the result is T/g1/a2/u3?token=k.
		StringBuilder urlString = new StringBuilder(
				StringUtils.tryFormatString("%s/%s/%s", trackURL, appInfo.gameId, appInfo.appId));

		if (appInfo.userId != null) {
			urlString.append(StringUtils.tryFormatString("/%s", appInfo.userId));
		}

		urlString.append(StringUtils.tryFormatString("?token=%s", appInfo.token));

		URLRequest request = new URLRequest(urlString.toString());

		byte[] body = serializeEvents(context, events);

		request.setHTTPMethod("POST");
		request.setHTTPBody(body);

		return request;
	}

	private static byte[] serializeEvents(Context context, List<EventEntry> events) {
		Objects.requireNonNull(context, "'context' is null");
		Objects.requireNonNull(events, "'events' is null");

		JSONArray array = new JSONArray();

		for (EventEntry event : events) {
			String eventString = serializeEventToString(context, event);

			// Events whose serialization yields null are dropped rather than added as null
			// entries; an empty list gives the body [].
			if (eventString != null) {
				array.put(eventString);
			}
		}

		String arrayString = array.toString();
		Log.d(5, "POST body: %s", arrayString);

		// The JSON array holds strings, not objects: each element is one event's already encoded
		// parameter string.
		return StringUtils.getUTF8Bytes(arrayString);
	}

	private static String serializeEventToString(Context context, EventEntry event) {
		Objects.requireNonNull(context, "'context' is null");
		Objects.requireNonNull(event, "'event' is null");

		String name = event.getName();
		Debug.assertNotNull(name, "name");

		Map<String, Object> params = new HashMap<String, Object>();

		// se1 to se3 are copied only when non-null, so absent ones produce no key at all.
		params.put("e", name);

		if (event.getSe1() != null) {
			params.put("se1", event.getSe1());
		}

		if (event.getSe2() != null) {
			params.put("se2", event.getSe2());
		}

		if (event.getSe3() != null) {
			params.put("se3", event.getSe3());
		}

		String extString = createExtForEvent(context, event);
		// An empty ext string adds no ext key.
		if (extString != null && extString.length() > 0) {
			params.put("ext", extString);
		}

		return StringUtils.encodeURLParams(params, true);
	}

	private static String createExtForEvent(Context context, EventEntry event) {
		Map<String, Object> params = createParamsForEvent(context, event);

		// Encoded on its own so the whole parameter set travels as the single ext value inside the
		// outer encoding.
		return StringUtils.encodeURLParams(params, true);
	}

	private static Map<String, Object> createParamsForEvent(Context context, EventEntry event) {
		Objects.requireNonNull(context, "context is null");
		Objects.requireNonNull(event, "'event' is null");

		Map<String, Object> params = new HashMap<String, Object>();

		// instance carries the event's session number; apiversion is fixed at 2.
		params.put("instance", event.getSessionNumber());
		params.put("apiversion", "2");

		long timestamp = getTimestamp();
		params.put("timestamp", timestamp);

		Connectivity.ConnectionType connType = Connectivity.getConnectionType(context);
		setParam(params, REQUEST_PARAM_CONNECTION_TYPE, connType.getName());

		// The subtype is only looked up for carrier connections.
		if (connType == Connectivity.ConnectionType.Carrier) {
			String connSubtypeName = Connectivity.getConnectionSubTypeName(context);
			setParam(params, REQUEST_PARAM_CONNECTION_SUBTYPE, connSubtypeName);
		}

		Map<String, Object> systemParams = getSystemParams(context);
		// putAll copies into this per-event map, so the cached system map is left unchanged; on a
		// key clash the system value replaces the earlier one.
		params.putAll(systemParams);

		Map<String, Object> eventParams = event.getExt();
		if (eventParams != null && eventParams.size() > 0) {
			// The event's own ext goes in last, so a custom key with the same name as a built-in
			// one overrides it.
			params.putAll(eventParams);
		}

		return params;
	}

	private static Map<String, Object> getSystemParams(Context context) {
		if (systemParams == null) {
			// Runs only during the first build, since the cache check above guards it.
			resolvePackageParams(context);

			systemParams = new HashMap<String, Object>();

			// mandatory params
			systemParams.put(REQUEST_PARAM_SDK_VERSION, "1.6.1");
			setParam(systemParams, REQUEST_PARAM_PACKAGE_NAME, packageName);
			setParam(systemParams, REQUEST_PARAM_VERSION_CODE, versionCode);
			setParam(systemParams, REQUEST_PARAM_VERSION_NAME, versionName);

			String androidID = IdentifierUtils.systemAndroidID(context);
			setParam(systemParams, REQUEST_PARAM_ANDROID_ID, androidID);

			// Either the advertising ID with its tracking flag or the MAC ID is sent, never both;
			// a Boolean flag of false still passes setParam because its text is non-empty.
			if (googleAidInfo != null) {
				setParam(systemParams, REQUEST_PARAM_GOOGLE_ID_TRACK, googleAidInfo.isEnabled());
				setParam(systemParams, REQUEST_PARAM_GOOGLE_ID, googleAidInfo.getId());
			} else {
				String macID = IdentifierUtils.deviceMacID(context);
				setParam(systemParams, REQUEST_PARAM_MAC_ID, macID);
			}

			Locale locale = Locale.getDefault();
			// getCountry may be empty, in which case setParam skips the country key.
			if (locale != null) {
				String country = locale.getCountry();

				setParam(systemParams, REQUEST_PARAM_COUNTRY, country);
			}

			TelephonyManager telephonyManager = ServiceUtils.getTelephonyManager(context);
			if (telephonyManager != null) {
				String carrier = telephonyManager.getNetworkOperatorName();
				setParam(systemParams, REQUEST_PARAM_CARRIER, carrier);
			}

			// system params
			systemParams.put(REQUEST_PARAM_PLATFORM, "Android");
			systemParams.put(REQUEST_PARAM_SYSTEM_DEVICE, Build.MODEL);
			systemParams.put(REQUEST_PARAM_SYSTEM_VERSION, Build.VERSION.RELEASE);
			systemParams.put(REQUEST_PARAM_SYSTEM_PRODUCT, Build.PRODUCT);
			systemParams.put(REQUEST_PARAM_SYSTEM_MANUFACTURER, Build.MANUFACTURER);

			String wrapperName = Vars.wrapperName().getValue();
			String wrapperVersion = Vars.wrapperVersion().getValue();

			// Wrapper details are sent only as a pair; with either unset, neither key is added.
			if (wrapperName != null && wrapperVersion != null) {
				setParam(systemParams, REQUEST_PARAM_WRAPPER_NAME, wrapperName);
				setParam(systemParams, REQUEST_PARAM_WRAPPER_VERSION, wrapperVersion);
			}
		}

		return systemParams;
	}

	private static void setParam(Map<String, Object> params, String name, Object value) {
		// Null values and values whose text is empty are skipped, so optional keys are absent
		// rather than blank.
		if (value != null && value.toString().length() > 0) {
			params.put(name, value);
		}
	}

	private static long getTimestamp() {
		long now = System.currentTimeMillis();
		// Whole seconds, truncated: 12,999 ms gives 12.
		return now / 1000;
	}

	private static void resolvePackageParams(Context context) {
		// packageName is assigned before the lookup, so a failed lookup is not retried and leaves
		// the version fields null.
		if (packageName == null) {
			packageName = context.getPackageName();
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
				// The version code is stored as text, like the other package fields.
				versionCode = Integer.toString(packageInfo.versionCode);
				versionName = packageInfo.versionName;
			} catch (Exception e) {
				Log.logException(e, "Error while getting package params");
			}
		}
	}

	public static void setGoogleAidInfo(GoogleAdvertisingID.Info googleAidInfo) {
		ServerAPI.googleAidInfo = googleAidInfo;
	}

	public static GoogleAdvertisingID.Info getGoogleAidInfo() {
		return googleAidInfo;
	}

}
