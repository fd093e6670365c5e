/*
 * Each getId call starts its own thread. The thread calls the reflected static
 * getAdvertisingIdInfo and reads the id and the limit flag from the returned object. It then posts
 * either an Info or an error code to the listener on the main looper. The two error codes tell a
 * missing Play services library from a lookup that threw.
 */
package com.bradero.analytics.implementation.util;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Looks up the Google advertising ID off the main thread with Google Play services'
 * AdvertisingIdClient, found by reflection so that the SDK runs without it. The listener is called
 * on the main looper.
 */
public class GoogleAdvertisingID
{
  /**
   * ERROR_NOT_AVAILABLE is used only when the client class can't be loaded; ERROR_LOOKUP_FAILED
   * covers any other exception during the lookup.
   */
  public static final int ERROR_NOT_AVAILABLE = 1;
  public static final int ERROR_LOOKUP_FAILED = 2;

  private static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

  public interface ResolveListener
  {
    void onGoogleAdvertisingIDResolved( Info info );

    void onGoogleAdvertisingIDResolveError( int errorCode, String errorMessage );
  }

  public static class Info
  {
    private final String id;
    private final boolean enabled;

    public Info( final String id, final boolean enabled )
    {
      this.id = id;
      this.enabled = enabled;
    }

    public String getId() { return id; }

    /** False when the user limited ad tracking. */
    public boolean isEnabled() { return enabled; }
  }

  public static void getId( final Context context, final ResolveListener listener )
  {
    // The thread keeps only the application context, not the caller's activity.
    final Context appContext = context.getApplicationContext();

    new Thread( new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          Class<?> clientClass = Class.forName( CLIENT_CLASS );
          // Invoked with a null target because getAdvertisingIdInfo is static. It may block, which
          // is why it runs on this thread.
          Object info = clientClass.getMethod( "getAdvertisingIdInfo", Context.class ).invoke( null, appContext );
          Method getId = info.getClass().getMethod( "getId" );
          Method isLimitAdTrackingEnabled = info.getClass().getMethod( "isLimitAdTrackingEnabled" );
          // The limit flag is inverted: true from the client gives enabled false.
          final Info result = new Info( (String) getId.invoke( info ), !(Boolean) isLimitAdTrackingEnabled.invoke( info ) );

          ThreadUtils.runOnUiThread( new Runnable()
          {
            @Override
            public void run()
            {
              listener.onGoogleAdvertisingIDResolved( result );
            }
          } );
        }
        catch ( final ClassNotFoundException exc )
        {
          postError( listener, ERROR_NOT_AVAILABLE, "Google Play services are not available" );
        }
        catch ( final Exception exc )
        {
          // Reflection wraps an exception thrown by the invoked method in
          // InvocationTargetException, so its cause, when there is one, carries the real error.
          postError( listener, ERROR_LOOKUP_FAILED, String.valueOf( exc.getCause() != null ? exc.getCause() : exc ) );
        }
      }
    }, "GoogleAdvertisingID" ).start();
  }

  private static void postError( final ResolveListener listener, final int errorCode, final String errorMessage )
  {
    ThreadUtils.runOnUiThread( new Runnable()
    {
      @Override
      public void run()
      {
        listener.onGoogleAdvertisingIDResolveError( errorCode, errorMessage );
      }
    } );
  }
}
