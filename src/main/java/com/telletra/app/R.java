package com.telletra.app;

public final class R {
  private R() {}

  public static final class style {
    public static int LaunchTheme = 2131624098;
    public static int NormalTheme = 2131624099;

    private style() {}
  }

  public static final class xml {
    public static int account_deletion_backup_rules = 2131755008;
    public static int account_deletion_data_extraction_rules = 2131755009;
    public static int app_update_file_paths = 2131755010;

    private xml() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class drawable {
    public static int launch_background = 2131165298;
    public static int launch_logo = 2131165299;

    private drawable() {}
  }

  public static final class color {
    public static int launch_background = 2131034180;

    private color() {}
  }
}
