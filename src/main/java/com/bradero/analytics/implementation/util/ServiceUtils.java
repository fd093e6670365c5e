package com.bradero.analytics.implementation.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class ServiceUtils
{
  /**
   * @return the telephony manager, or null on a device without telephony.
   */
  public static TelephonyManager getTelephonyManager( final Context context )
  {
    return (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
  }
}
