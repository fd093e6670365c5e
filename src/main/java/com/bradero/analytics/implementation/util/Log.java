/*
 * A static logging facade for Android's log. Calls to i, w, d and e go through log, which prints
 * only when the message's severity passes the shared logLevel threshold and its tag's bit is set
 * in the shared logTag mask. logHelper then formats the message with StringUtils.tryFormatString
 * and prints it under the tag "GH/" plus the current thread name. logTag starts at 0, so tagged
 * messages stay silent until setTagMask or setTagEnabled sets bits.
 */
package com.bradero.analytics.implementation.util;

public class Log
{
  public enum LogLevel
  {
    /**
     * Crit and Error share Android's ERROR priority and differ only by ordinal; shouldLogLevel
     * compares ordinals, so the declaration order is the severity order.
     */
    Crit(android.util.Log.ERROR),
    Error(android.util.Log.ERROR),
    Warn(android.util.Log.WARN),
    Info(android.util.Log.INFO),
    Debug(android.util.Log.DEBUG),
    /**
     * No shown call logs at None; it serves only as a threshold that silences every level.
     */
    None(-1);

    private int androidLogPriority;

    private LogLevel(int androidLogPriority) { this.androidLogPriority = androidLogPriority; }

    public int getAndroidLogPriority() { return androidLogPriority; }
  }

  /** The tag for filter in logcat context. */
  private static final String TAG = "GH";

  private Log() { }

  /**
   * With Info as the threshold, Crit, Error, Warn and Info pass and Debug is dropped.
   */
  private static LogLevel logLevel = LogLevel.Info;

  /**
   * Sets the highest log level user of the {@link Log} will accept for outputting.
   * @param level
   *            The new logging level.
   */
  public static void setLogLevel( final LogLevel level )
  {
    logLevel = level;
    // Calls logHelper directly, so the level change prints at Info even when the new threshold is
    // None or the tag mask is empty.
    logHelper( LogLevel.Info, "Log level: %s", level.toString() );
  }

  /**
   * Gets the highest log level user of the {@link Log} will accept for outputting.
   *
   * @return The current logging level.
   */
  public static LogLevel getLogLevel()
  {
    return logLevel;
  }

  public static void i( final int tag, final String format, final Object ... args )
  {
    log( LogLevel.Info, tag, format, args );
  }

  public static void i( final boolean condition, final int tag, final String format, final Object ... args )
  {
    if ( condition )
      i( tag, format, args );
  }

  public static void w( final int tag, final String format, final Object ... args )
  {
    log( LogLevel.Warn, tag, format, args );
  }

  public static void w( final boolean condition, final int tag, final String format, final Object ... args )
  {
    if ( condition )
      w( tag, format, args );
  }

  public static void d( final int tag, final String format, final Object ... args )
  {
    log( LogLevel.Debug, tag, format, args );
  }

  public static void d( final boolean condition, final int tag, final String format, final Object ... args )
  {
    if ( condition )
      d( tag, format, args );
  }

  public static void e( final int tag, final String format, final Object ... args )
  {
    log( LogLevel.Error, tag, format, args );
  }

  public static void e( final boolean condition, final int tag, final String format, final Object ... args )
  {
    if ( condition )
      e( tag, format, args );
  }

  public static void logCrit( final String format, final Object ... args )
  {
    // An int shift uses only the low five bits of its distance, so 1 << 0xff equals 1 << 31, and
    // critical messages print only when bit 31 of the mask is set.
    log( LogLevel.Crit, 0xff, format, args );
  }

  public static void logException( final int tag, final Throwable t )
  {
    if (t != null)
    {
      // A non-null throwable goes to the overload that always uses tag 0xff; the tag argument
      // matters only in the null case.
      logException( t, "%s is thrown: %s", t.getClass().getName(), t.getMessage() );
    }
    else
    {
      e( tag, "Exception is thrown" );
    }
  }

  public static void logException( final Throwable exc, final String format, final Object ... args )
  {
    e( 0xff, format, args );
    // The stack trace goes to standard error through printStackTrace, not through logHelper, and
    // is gated only by the level, not by the tag mask.
    if ( shouldLogLevel( LogLevel.Error ) && exc != null )
    {
      exc.printStackTrace();
    }
  }

  public static void logAssertion( final String format, final Object ... args )
  {
    logCrit( format, args );
  }

  public static String getStackTrace()
  {
    String result = null;
    try
    {
      // The calling thread's frames are joined one per line with no trailing newline; any
      // exception makes the result null.
      StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
      if ( callStack != null )
      {

        StringBuilder strBuilder = new StringBuilder();
        final int stackLen = callStack.length;
        for ( int i = 0 ; i < stackLen ; i++ )
        {
          strBuilder.append( callStack[ i ] );
          if ( i < stackLen - 1 )
          {
            strBuilder.append( '\n' );
          }
        }

        result = strBuilder.toString();
      }
    }
    catch ( Exception e )
    {
      result = null;
    }

    return result;
  }

  private static void log( final LogLevel level, final int tag, final String format, final Object ... args )
  {
    // A null format prints the literal text "null" instead of being formatted.
    if ( shouldLogLevel( level ) && shouldLogTag( tag ) )
    {
      if ( format != null )
        logHelper( level, format, args );
      else
        logHelper( level, "null" );
    }
  }

  private static void logHelper( final LogLevel level, final String format, final Object ... args )
  {
    final int priority = level.getAndroidLogPriority();
    final String log = StringUtils.tryFormatString( format, args );
    // For example, a message on the main thread is printed under the tag "GH/main".
    android.util.Log.println( priority, TAG + "/" + Thread.currentThread().getName(), log );
  }

  private static boolean shouldLogLevel( final LogLevel level )
  {
    // A smaller ordinal means more severe, so a level passes when it is at least as severe as
    // logLevel. None passes nothing.
    return logLevel != LogLevel.None && level.ordinal() <= logLevel.ordinal();
  }


  //tag functionality
  //-----------------------------------------------------------------------------------------------

  private static boolean shouldLogTag( final int tag )
  {
    // Each tag is a bit index: tag 3 tests bit 3, which has the value 8.
    return ( logTag & ( 1 << tag ) ) != 0;
  }

  private static int logTag = 0;

  /**
   * Replaces the whole mask; for example, 0x5 enables tags 0 and 2 and disables all the others.
   */
  public static void setTagMask( final int tag )
  {
    logTag = tag;
  }

  public static void setTagEnabled( final int tag, final boolean isEnabled )
  {
    // Sets or clears one bit and leaves every other tag unchanged.
    if ( isEnabled )
      logTag |= ( 1 << tag );
    else
      logTag &= ~( 1 << tag );
  }
}
