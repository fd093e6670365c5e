package com.bradero.analytics.implementation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bradero.analytics.implementation.util.Log;

import java.util.Date;
import java.util.Objects;

public final class FreshInstallChecker
{
	//region Private Fields
	private final static String PREFS_KEY_FIRST_TIME_INSTALL_FLAG = "com.bradero.analytics.FirstTimeInstallFlag";
	//endregion

	/**
	 * @return 'true' if it's the first time installation, 'false' otherwise
	 */
	public static boolean isFirstTimeInstall(Context context)
	{
		Objects.requireNonNull(context, "Context is null");

		try
		{
			// This is the same preferences file that holds the next session number.
			SharedPreferences prefs = context.getSharedPreferences("com.bradero.analytics.SessionNumber", 0);

			if (prefs.getBoolean(PREFS_KEY_FIRST_TIME_INSTALL_FLAG, false))
				return false;

			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean(PREFS_KEY_FIRST_TIME_INSTALL_FLAG, true);
			ed.commit();

			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			long firstInstallTime = info.firstInstallTime;
			long lastUpdateTime = info.lastUpdateTime;

			Log.i(0, "First install time: %s", new Date(firstInstallTime));
			Log.i(0, "Last update time: %s", new Date(lastUpdateTime));

			// If the last update is within an hour of the first install, it's a fresh install
			return lastUpdateTime - firstInstallTime < 60 * 60 * 1000;
		}
		catch (Exception e)
		{
			Log.logException(e, "Can't detect if it's the first time install");
		}

		// Any failure is logged and reported as "not a fresh install".
		return false;
	}
}
