/*
 * Reads two device identifiers from system services: the secure Android ID and the Wi-Fi MAC
 * address.
 */
package com.bradero.analytics.implementation.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public class IdentifierUtils
{
  public static String systemAndroidID( final Context context )
  {
    return Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
  }

  /**
   * Needs the ACCESS_WIFI_STATE permission.
   *
   * @return the Wi-Fi MAC address, or null when it can't be read.
   */
  public static String deviceMacID( final Context context )
  {
    try
    {
      WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
      // The Wi-Fi service is taken from the application context. Any exception, such as a missing
      // permission, is logged and gives null.
      return wifiManager != null ? wifiManager.getConnectionInfo().getMacAddress() : null;
    }
    catch ( final Exception exc )
    {
      Log.logException( exc, "Can't read the device MAC address" );
      return null;
    }
  }
}
