package com.bradero.analytics.implementation.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class StringUtils
{
  /**
   * @return the formatted string, or the format itself when formatting throws (as "%ld" does).
   */
  public static String tryFormatString( final String format, final Object ... args )
  {
    try
    {
      return String.format( format, args );
    }
    catch ( final Exception exc )
    {
      return format;
    }
  }

  /**
   * Quotes a value to stand on one line: '"', '\' and line breaks are escaped with '\'. Null
   * becomes a bare null, so that unArg tells it from the text "null".
   */
  public static String arg( final String value )
  {
    if ( value == null )
    {
      return "null";
    }

    StringBuilder result = new StringBuilder( value.length() + 2 ).append( '"' );
    for ( int i = 0; i < value.length(); i++ )
    {
      char c = value.charAt( i );
      switch ( c )
      {
        case '"':  result.append( "\\\"" ); break;
        case '\\': result.append( "\\\\" ); break;
        case '\n': result.append( "\\n" ); break;
        case '\r': result.append( "\\r" ); break;
        default:   result.append( c ); break;
      }
    }
    return result.append( '"' ).toString();
  }

  /**
   * Reverses arg. Text that is not quoted is taken as it is, except a bare null.
   */
  public static String unArg( final String arg )
  {
    if ( arg == null || arg.equals( "null" ) )
    {
      return null;
    }
    if ( arg.length() < 2 || !arg.startsWith( "\"" ) || !arg.endsWith( "\"" ) )
    {
      return arg;
    }

    StringBuilder result = new StringBuilder( arg.length() );
    for ( int i = 1; i < arg.length() - 1; i++ )
    {
      char c = arg.charAt( i );
      if ( c == '\\' && i + 1 < arg.length() - 1 )
      {
        c = arg.charAt( ++i );
        if ( c == 'n' ) c = '\n';
        else if ( c == 'r' ) c = '\r';
      }
      result.append( c );
    }
    return result.toString();
  }

  /**
   * @return the number, or 0 when the text is null or no number.
   */
  public static float tryParseFloat( final String value )
  {
    try
    {
      return Float.parseFloat( value.trim() );
    }
    catch ( final Exception exc )
    {
      return 0;
    }
  }

  public static byte[] getUTF8Bytes( final String value )
  {
    return value.getBytes( StandardCharsets.UTF_8 );
  }

  /**
   * Joins the params as "k1=v1&k2=v2", each key and value URL-encoded when urlEncode is set. A null
   * value gives an empty one.
   */
  public static String encodeURLParams( final Map<String, Object> params, final boolean urlEncode )
  {
    StringBuilder result = new StringBuilder();
    for ( final Map.Entry<String, Object> entry : params.entrySet() )
    {
      if ( result.length() > 0 )
      {
        result.append( '&' );
      }
      String value = entry.getValue() != null ? entry.getValue().toString() : "";
      result.append( urlEncode ? urlEncode( entry.getKey() ) : entry.getKey() )
            .append( '=' )
            .append( urlEncode ? urlEncode( value ) : value );
    }
    return result.toString();
  }

  private static String urlEncode( final String value )
  {
    try
    {
      return URLEncoder.encode( value, "UTF-8" );
    }
    catch ( final UnsupportedEncodingException exc )
    {
      throw new IllegalStateException( exc );
    }
  }
}
