package com.bradero.casino.resources;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}

    public static final int ic_push = 0x7f08010d;
    public static final int leanplum_default_push_icon = 0x7f08010e;
  }
  public static final class mipmap {
    private mipmap() {}

    public static final int app_icon_hdpi = 0x7f0f0001;
    public static final int app_icon_ldpi = 0x7f0f0002;
    public static final int app_icon_mdpi = 0x7f0f0003;
    public static final int app_icon_xhdpi = 0x7f0f0005;
    public static final int app_icon_xxhdpi = 0x7f0f0006;
    public static final int app_icon_xxxhdpi = 0x7f0f0007;
    public static final int bg_hdpi = 0x7f0f0008;
    public static final int bg_ldpi = 0x7f0f0009;
    public static final int bg_mdpi = 0x7f0f000a;
    public static final int bg_xhdpi = 0x7f0f000b;
    public static final int bg_xxhdpi = 0x7f0f000c;
    public static final int bg_xxxhdpi = 0x7f0f000d;
    public static final int fg_hdpi = 0x7f0f000e;
    public static final int fg_ldpi = 0x7f0f000f;
    public static final int fg_mdpi = 0x7f0f0010;
    public static final int fg_xhdpi = 0x7f0f0011;
    public static final int fg_xxhdpi = 0x7f0f0012;
    public static final int fg_xxxhdpi = 0x7f0f0013;
    public static final int ic_launcher = 0x7f0f0014;
    public static final int ic_push = 0x7f0f0017;
  }
  public static final class string {
    private string() {}

    public static final int app_icon = 0x7f120027;
    public static final int app_name = 0x7f120028;
    public static final int appcenter_app_secret = 0x7f120029;
    public static final int appcenter_initial_log_level = 0x7f120040;
    public static final int appcenter_startup_type = 0x7f120041;
    public static final int appcenter_use_analytics = 0x7f120042;
    public static final int appcenter_use_crashes = 0x7f120043;
  }
}
