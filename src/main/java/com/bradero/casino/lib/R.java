package com.bradero.casino.lib;

public final class R {
  private R() {}
  public static final class string {
    private string() {}

    public static final int default_web_client_id = 0x7f12006f;
    public static final int google_api_key = 0x7f1200a8;
    public static final int google_app_id = 0x7f1200a9;
    public static final int project_id = 0x7f1200aa;
  }
}
