package com.bradero.analytics;

import android.app.Activity;
import android.content.Context;

import com.bradero.analytics.implementation.AppInfo;
import com.bradero.analytics.implementation.BradeRoAnalyticsImpl;
import com.bradero.analytics.implementation.BradeRoAnalyticsNull;
import com.bradero.analytics.implementation.Vars;
import com.bradero.analytics.implementation.util.Log;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's public entry point. Every static call goes to the running instance: a
 * BradeRoAnalyticsImpl once initialized, a BradeRoAnalyticsNull before that and after destroy.
 */
public abstract class BradeRoAnalytics
{
	//region Params
	public static final String PARAM_GAME_ID = "game_id";
	public static final String PARAM_APP_ID = "app_id";
	public static final String PARAM_TOKEN = "token";
	/**
	 * Optional; when set, it is added to the tracking URL.
	 */
	public static final String PARAM_USER_ID = "user_id";
	//endregion

	private static final String ITEM_TYPE_IN_APP = "inapp";

	private static BradeRoAnalytics instance = new BradeRoAnalyticsNull();


	//region Lifecycle
	/**
	 * Needs PARAM_GAME_ID, PARAM_APP_ID and PARAM_TOKEN; without one of them the error is logged
	 * and the SDK stays not initialized.
	 */
	public static void initialize(Context context, Map<String, String> params)
	{
		// The vars exist even when initialization fails, so callers may set them right after.
		Vars.create();

		try
		{
			BradeRoAnalytics impl = new BradeRoAnalyticsImpl(context, params);
			// start already logs events, which go to the running instance.
			instance = impl;
			impl.start(context);
		}
		catch (Exception e)
		{
			Log.logException(e, "Can't initialize BradeRoAnalytics");
			instance = new BradeRoAnalyticsNull();
		}
	}

	public static BradeRoAnalytics getInstance()
	{
		return instance;
	}

	public static boolean isNull()
	{
		return instance instanceof BradeRoAnalyticsNull;
	}

	public static void destroy()
	{
		instance.destroy0();
		instance = new BradeRoAnalyticsNull();
	}

	public static void onActivityResume(Activity activity)
	{
		instance.onActivityResume0(activity);
	}

	public static void onActivityPause(Activity activity)
	{
		instance.onActivityPause0(activity);
	}
	//endregion

	//region Events
	public static void logEvent(String name, Map<String, Object> ext)
	{
		logEvent(name, null, null, null, ext);
	}

	public static void logEvent(String name, String se1, String se2, String se3, Map<String, Object> ext)
	{
		instance.logEvent0(name, se1, se2, se3, ext);
	}

	public static void logFBGraphUser(JSONObject userJson)
	{
		instance.logFBGraphUser0(userJson);
	}

	/**
	 * The purchase time and order id are read from the receipt, Google Play's purchase JSON; an
	 * unreadable receipt logs nothing. The price is given in millionths: 990000 is "0.99".
	 */
	public static void logGoogleInAppPurchase(String productId, String productName, String currency,
	                                          long priceMicros, String receiptPayload, String receiptSignature)
	{
		long purchaseTimeMs;
		String orderId;

		try
		{
			JSONObject receipt = new JSONObject(receiptPayload);
			purchaseTimeMs = receipt.getLong("purchaseTime");
			orderId = receipt.getString("orderId");
		}
		catch (Exception e)
		{
			Log.logException(e, "Can't log google play in-app purchase: unreadable receipt");
			return;
		}

		String price = BigDecimal.valueOf(priceMicros, 6).stripTrailingZeros().toPlainString();
		instance.logGoogleInAppPurchase0(ITEM_TYPE_IN_APP, productId, price, purchaseTimeMs, orderId, currency);
	}

	/**
	 * The caller's currency goes as the price and its user id as the marketplace.
	 */
	public static void logAmazonInAppPurchase(String productId, String productName, String currency,
	                                          Date purchaseDate, String receiptId, String userId)
	{
		instance.logAmazonInAppPurchase0(ITEM_TYPE_IN_APP, productId, currency, purchaseDate, receiptId, userId);
	}
	//endregion

	//region Instance
	protected void start(Context context)
	{
		Log.i(0, "Start BradeRoAnalytics for %s", context.getPackageName());
	}

	protected void destroy0()
	{
		Log.i(0, "Destroy BradeRoAnalytics");
	}

	protected void onActivityResume0(Activity activity)
	{
		Log.logCrit("Can't handle activity resume: BradeRoAnalytics instance is not initialized");
	}

	protected void onActivityPause0(Activity activity)
	{
		Log.logCrit("Can't handle activity pause: BradeRoAnalytics instance is not initialized");
	}

	/**
	 * @return null while not initialized.
	 */
	public AppInfo getAppInfo()
	{
		return null;
	}

	protected abstract void logEvent0(String name, String se1, String se2, String se3, Map<String, Object> ext);

	protected abstract void logFBGraphUser0(JSONObject userJson);

	protected abstract void logGoogleInAppPurchase0(String itemType, String sku, String price, long purchaseTimeMs, String orderId, String priceCurrencyCode);

	protected abstract void logAmazonInAppPurchase0(String itemType, String sku, String price, Date purchaseDate, String receiptId, String marketplace);
	//endregion
}
