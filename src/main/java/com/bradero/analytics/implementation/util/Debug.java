package com.bradero.analytics.implementation.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and debug events. A failed check is only logged; nothing is thrown.
 */
public class Debug
{
  private static boolean debugMode;

  /**
   * Turns debug mode on: every log level and every log tag.
   */
  public static void init( final Context context )
  {
    debugMode = true;
    Log.setTagMask( 0xffffffff );
    Log.setLogLevel( Log.LogLevel.Debug );
  }

  public static void assertion( final boolean condition )
  {
    if ( !condition )
    {
      Log.logAssertion( "Assertion failed" );
    }
  }

  public static void assertTrue( final boolean condition )
  {
    assertion( condition );
  }

  public static void assertFalse( final boolean condition )
  {
    assertion( !condition );
  }

  public static void assertNotNull( final Object object, final String name )
  {
    if ( object == null )
    {
      Log.logAssertion( "Assertion failed: '%s' is null", name );
    }
  }

  /**
   * Logs the event in debug mode.
   *
   * @param keysAndValues
   *          pairs of a key and its value.
   */
  public static void dispatchDebugEvent( final String name, final Object ... keysAndValues )
  {
    if ( debugMode )
    {
      StringBuilder params = new StringBuilder();
      for ( int i = 0; i + 1 < keysAndValues.length; i += 2 )
      {
        params.append( i > 0 ? " " : "" ).append( keysAndValues[ i ] ).append( '=' ).append( keysAndValues[ i + 1 ] );
      }
      Log.d( 0, "Debug event %s: %s", name, params );
    }
  }

  /**
   * @return a copy of the list to hand to a debug event, or null outside debug mode.
   */
  public static <T> List<T> debugCopyList( final List<T> list )
  {
    return debugMode && list != null ? new ArrayList<T>( list ) : null;
  }
}
