package app.valtalin;

/**
 * Resource ids of the app.
 */
public final class R {
  private R() {}

  public static final class drawable {
    public static int banner = 2131230799;
    public static int ic_logo_fg = 2131231009;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    private mipmap() {}
  }

  public static final class color {
    public static int accent = 2131099673;
    public static int bg = 2131099682;

    private color() {}
  }

  public static final class style {
    public static int Theme_ValtaLin = 2131820874;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131951616;

    private xml() {}
  }
}
