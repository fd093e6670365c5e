package com.bradero.casino;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bradero.casino";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1004036;
  public static final String VERSION_NAME = "23.13.2";
}
