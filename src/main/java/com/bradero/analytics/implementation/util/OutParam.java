package com.bradero.analytics.implementation.util;

/**
 * A mutable holder that lets a method hand back a second result.
 */
public class OutParam
{
  public boolean boolValue;
}
