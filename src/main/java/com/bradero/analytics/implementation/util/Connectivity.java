/*
 * Reports the active network's kind and subtype from ConnectivityManager. Both public methods go
 * through getActiveNetworkInfo, which gives null when the service or permission is missing. The
 * type then becomes None and the subtype null.
 */
package com.bradero.analytics.implementation.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity
{
  /**
   * Each constant carries the lowercase name that getName returns; Wifi gives "wifi".
   */
  public enum ConnectionType
  {
    None( "none" ),
    Wifi( "wifi" ),
    Carrier( "carrier" ),
    Other( "other" );

    private final String name;

    private ConnectionType( final String name ) { this.name = name; }

    public String getName() { return name; }
  }

  public static ConnectionType getConnectionType( final Context context )
  {
    NetworkInfo info = getActiveNetworkInfo( context );
    // A network that exists but is not connected, such as one still connecting, also counts as
    // None.
    if ( info == null || !info.isConnected() )
    {
      return ConnectionType.None;
    }

    switch ( info.getType() )
    {
      case ConnectivityManager.TYPE_WIFI:
        return ConnectionType.Wifi;
      case ConnectivityManager.TYPE_MOBILE:
        return ConnectionType.Carrier;
      // Any type besides Wi-Fi and mobile gives Other.
      default:
        return ConnectionType.Other;
    }
  }

  /**
   * @return the carrier network's subtype, such as "LTE", or null when there is no network.
   */
  public static String getConnectionSubTypeName( final Context context )
  {
    NetworkInfo info = getActiveNetworkInfo( context );
    // Unlike getConnectionType, this does not check isConnected, so a network that is not
    // connected still gives its subtype.
    return info != null ? info.getSubtypeName() : null;
  }

  private static NetworkInfo getActiveNetworkInfo( final Context context )
  {
    try
    {
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
      return manager != null ? manager.getActiveNetworkInfo() : null;
    }
    catch ( final Exception exc )
    {
      // Without the ACCESS_NETWORK_STATE permission the state can't be read.
      Log.logException( exc, "Can't read the network state" );
      return null;
    }
  }
}
