/*
 * Fallback analytics implementation whose four logging overrides drop the call and report it at
 * critical level as coming from an uninitialized instance; nothing is queued or sent.
 */
package com.bradero.analytics.implementation;

import com.bradero.analytics.BradeRoAnalytics;
import com.bradero.analytics.implementation.util.Log;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class BradeRoAnalyticsNull extends BradeRoAnalytics
{
	//region BradeRoAnalytics
	@Override
	protected void logEvent0(String name, String se1, String se2, String se3, Map<String, Object> ext)
	{
		// Only the event name goes into the message so the dropped event can be identified; the
		// other arguments are ignored.
		Log.logCrit("Can't log event %s: BradeRoAnalytics instance is not initialized", name);
	}

	@Override
	protected void logFBGraphUser0(JSONObject userJson)
	{
		Log.logCrit("Can't log facebook event: BradeRoAnalytics instance is not initialized");
	}

	@Override
    protected void logGoogleInAppPurchase0(String itemType, String sku, String price, long purchaseTimeMs, String orderId, String priceCurrencyCode)
	{
		Log.logCrit("Can't log google in-app purchase event: BradeRoAnalytics instance is not initialized");
	}

	@Override
    protected void logAmazonInAppPurchase0(String itemType, String sku, String price, Date purchaseDate, String receiptId, String marketplace)
	{
		Log.logCrit("Can't log amazon in-app purchase event: BradeRoAnalytics instance is not initialized");
	}
	//endregion
}
