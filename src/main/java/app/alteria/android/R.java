package app.alteria.android;

public final class R {
  public static final class color {
    public static final int icon_background = 0x7f010000;
  }

  public static final class drawable {
    public static final int icon = 0x7f020000;
    public static final int icon_bitmap = 0x7f020001;
    public static final int icon_foreground = 0x7f020002;
    public static final int lock_logo = 0x7f020003;
    public static final int notification_leaf_badge = 0x7f020004;
    public static final int widget_background = 0x7f020005;
    public static final int widget_preview = 0x7f020006;
  }

  public static final class id {
    public static final int widget_root = 0x7f030000;
    public static final int widget_summary = 0x7f030001;
    public static final int widget_tasks = 0x7f030002;
    public static final int widget_updated = 0x7f030003;
  }

  public static final class layout {
    public static final int task_widget = 0x7f040000;
  }

  public static final class mipmap {
    public static final int icon = 0x7f050000;
  }

  public static final class raw {
    public static final int task_complete = 0x7f060000;
    public static final int task_complete_v3 = 0x7f060001;
    public static final int task_tone_bell = 0x7f060002;
    public static final int task_tone_celesta = 0x7f060003;
    public static final int task_tone_chimes = 0x7f060004;
    public static final int task_tone_glass = 0x7f060005;
    public static final int task_tone_kalimba = 0x7f060006;
    public static final int task_tone_marimba = 0x7f060007;
  }

  public static final class string {
    public static final int widget_description = 0x7f070000;
    public static final int widget_name = 0x7f070001;
  }

  public static final class xml {
    public static final int network_security_config = 0x7f080000;
    public static final int task_widget_info = 0x7f080001;
  }
}
