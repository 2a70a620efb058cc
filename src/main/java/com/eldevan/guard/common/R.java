package com.eldevan.guard.common;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int fg_prayer_names = 2130903040;
  }

  public static final class color {
    private color() {}

    public static int fg_primary = 2131099750;

    public static int fg_secondary = 2131099751;

    public static int fg_warning = 2131099752;
  }

  public static final class string {
    private string() {}

    public static int fg_duration_hm = 2131820698;

    public static int fg_duration_m = 2131820699;

    public static int fg_network_error = 2131820700;

    public static int fg_server_url = 2131820701;
  }

  public static final class style {
    private style() {}

    public static int FamilyGuard_Body = 2131886370;

    public static int FamilyGuard_Section = 2131886371;

    public static int FamilyGuard_Warning = 2131886372;

    public static int Theme_FamilyGuard = 2131886634;

    public static int Theme_FamilyGuard_NoActionBar = 2131886635;
  }

  public static final class xml {
    private xml() {}

    public static int fg_network_security_config = 2132017152;
  }
}
