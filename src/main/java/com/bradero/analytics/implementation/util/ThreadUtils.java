package com.bradero.analytics.implementation.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils
{
  public static boolean isRunningOnUiThread()
  {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  /**
   * Posts the runnable to the main looper; it runs later even when called on the UI thread.
   */
  public static void runOnUiThread( final Runnable runnable )
  {
    new Handler( Looper.getMainLooper() ).post( runnable );
  }
}
