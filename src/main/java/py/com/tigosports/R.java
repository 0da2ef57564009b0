package py.com.tigosports;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f0600b4;
  }

  public final static class drawable {
    private drawable() {}

    public static int ic_hd = 0x7f080147;
    public static int ic_launcher_background = 0x7f080149;
    public static int ic_launcher_foreground = 0x7f08014a;
    public static int splash = 0x7f080246;
  }

  public final static class id {
    private id() {}

    public static int descriptionVideo = 0x7f0a0116;
    public static int drawLineImageView = 0x7f0a0129;
    public static int exo_fullscreeN = 0x7f0a014a;
    public static int exo_quality = 0x7f0a015c;
    public static int player_view = 0x7f0a022f;
    public static int titleVideo = 0x7f0a02b1;
  }

  public static final class layout {
    private layout() {}

    public static int activity_leanback = 0x7f0d001c;
    public static int activity_main = 0x7f0d001d;
    public static int exo_styled_player_control_view = 0x7f0d005a;
  }

  public final static class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_background = 0x7f0e0001;
    public static int ic_launcher_foreground = 0x7f0e0002;
    public static int ic_launcher_round = 0x7f0e0003;
  }

  public final static class string {
    private string() {}

    public static int app_name = 0x7f11001c;
    public static int custom_url_scheme = 0x7f110077;
    public static int gcm_defaultSenderId = 0x7f1100b6;
    public static int google_api_key = 0x7f1100b7;
    public static int google_app_id = 0x7f1100b8;
    public static int google_crash_reporting_api_key = 0x7f1100b9;
    public static int google_storage_bucket = 0x7f1100ba;
    public static int package_name = 0x7f11010b;
    public static int project_id = 0x7f110112;
    public static int session_server_url = 0x7f110117;
    public static int title_activity_main = 0x7f110116;
  }

  public final static class style {
    private style() {}

    public static int AppTheme = 0x7f120008;
    public static int AppTheme_NoActionBar = 0x7f120009;
    public static int AppTheme_NoActionBarLaunch = 0x7f12000a;
    public static int TintTheme = 0x7f120323;
  }

  public static final class xml {
    private xml() {}

    public static int config = 0x7f140000;
    public static int file_paths = 0x7f140001;
    public static int network_security_config = 0x7f140003;
  }
}
