package com.cyrizo.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034116;
    private color() {}
  }

  public static final class drawable {
    public static int badge_dot_green = 2131165184;
    public static int badge_dot_red = 2131165185;
    public static int badge_dot_yellow = 2131165186;
    public static int badge_max_plate = 2131165187;

    public static int ic_feat_app_freezer_blue = 2131165194;

    public static int ic_feat_app_freezer_green = 2131165195;

    public static int ic_feat_app_freezer_red = 2131165196;

    public static int ic_feat_app_freezer_white = 2131165197;

    public static int ic_feat_app_freezer_yellow = 2131165198;

    public static int ic_feat_app_hygiene_blue = 2131165199;

    public static int ic_feat_app_hygiene_green = 2131165200;

    public static int ic_feat_app_hygiene_red = 2131165201;

    public static int ic_feat_app_hygiene_white = 2131165202;

    public static int ic_feat_app_hygiene_yellow = 2131165203;

    public static int ic_feat_auto_clean_blue = 2131165204;

    public static int ic_feat_auto_clean_green = 2131165205;

    public static int ic_feat_auto_clean_red = 2131165206;

    public static int ic_feat_auto_clean_white = 2131165207;

    public static int ic_feat_auto_clean_yellow = 2131165208;

    public static int ic_feat_browsers_blue = 2131165209;

    public static int ic_feat_browsers_green = 2131165210;

    public static int ic_feat_browsers_red = 2131165211;

    public static int ic_feat_browsers_white = 2131165212;

    public static int ic_feat_browsers_yellow = 2131165213;

    public static int ic_feat_bulk_remove_blue = 2131165214;

    public static int ic_feat_bulk_remove_green = 2131165215;

    public static int ic_feat_bulk_remove_red = 2131165216;

    public static int ic_feat_bulk_remove_white = 2131165217;

    public static int ic_feat_bulk_remove_yellow = 2131165218;

    public static int ic_feat_corpse_finder_blue = 2131165219;

    public static int ic_feat_corpse_finder_green = 2131165220;

    public static int ic_feat_corpse_finder_red = 2131165221;

    public static int ic_feat_corpse_finder_white = 2131165222;

    public static int ic_feat_corpse_finder_yellow = 2131165223;

    public static int ic_feat_duplicates_blue = 2131165224;

    public static int ic_feat_duplicates_green = 2131165225;

    public static int ic_feat_duplicates_red = 2131165226;

    public static int ic_feat_duplicates_white = 2131165227;

    public static int ic_feat_duplicates_yellow = 2131165228;

    public static int ic_feat_exclusions_blue = 2131165229;

    public static int ic_feat_exclusions_green = 2131165230;

    public static int ic_feat_exclusions_red = 2131165231;

    public static int ic_feat_exclusions_white = 2131165232;

    public static int ic_feat_exclusions_yellow = 2131165233;

    public static int ic_feat_health_blue = 2131165234;

    public static int ic_feat_health_green = 2131165235;

    public static int ic_feat_health_red = 2131165236;

    public static int ic_feat_health_white = 2131165237;

    public static int ic_feat_health_yellow = 2131165238;

    public static int ic_feat_large_files_blue = 2131165239;

    public static int ic_feat_large_files_green = 2131165240;

    public static int ic_feat_large_files_red = 2131165241;

    public static int ic_feat_large_files_white = 2131165242;

    public static int ic_feat_large_files_yellow = 2131165243;

    public static int ic_feat_max_xray_blue = 2131165244;

    public static int ic_feat_max_xray_green = 2131165245;

    public static int ic_feat_max_xray_red = 2131165246;

    public static int ic_feat_max_xray_white = 2131165247;

    public static int ic_feat_max_xray_yellow = 2131165248;

    public static int ic_feat_media_squeeze_blue = 2131165249;

    public static int ic_feat_media_squeeze_green = 2131165250;

    public static int ic_feat_media_squeeze_red = 2131165251;

    public static int ic_feat_media_squeeze_white = 2131165252;

    public static int ic_feat_media_squeeze_yellow = 2131165253;

    public static int ic_feat_quick_swipe_blue = 2131165254;

    public static int ic_feat_quick_swipe_green = 2131165255;

    public static int ic_feat_quick_swipe_red = 2131165256;

    public static int ic_feat_quick_swipe_white = 2131165257;

    public static int ic_feat_quick_swipe_yellow = 2131165258;

    public static int ic_feat_system_cleaner_blue = 2131165259;

    public static int ic_feat_system_cleaner_green = 2131165260;

    public static int ic_feat_system_cleaner_red = 2131165261;

    public static int ic_feat_system_cleaner_white = 2131165262;

    public static int ic_feat_system_cleaner_yellow = 2131165263;

    public static int ic_feat_undo_restore_blue = 2131165264;

    public static int ic_feat_undo_restore_green = 2131165265;

    public static int ic_feat_undo_restore_red = 2131165266;

    public static int ic_feat_undo_restore_white = 2131165267;

    public static int ic_feat_undo_restore_yellow = 2131165268;

    public static int ic_feat_watchdog_blue = 2131165269;

    public static int ic_feat_watchdog_green = 2131165270;

    public static int ic_feat_watchdog_red = 2131165271;

    public static int ic_feat_watchdog_white = 2131165272;

    public static int ic_feat_watchdog_yellow = 2131165273;
    public static int ic_launcher_fg_blue = 2131165274;
    public static int ic_launcher_fg_green = 2131165275;
    public static int ic_launcher_fg_red = 2131165276;
    public static int ic_launcher_fg_white = 2131165277;
    public static int ic_launcher_fg_yellow = 2131165278;
    public static int ic_launcher_foreground_img = 2131165279;
    public static int ic_stat_cyrizo = 2131165280;
    public static int cyrizo_emblem = 2131165294;
    public static int cyrizo_emblem_blue = 2131165295;
    public static int cyrizo_emblem_green = 2131165296;
    public static int cyrizo_emblem_red = 2131165297;
    public static int cyrizo_emblem_white = 2131165298;
    public static int cyrizo_emblem_yellow = 2131165299;
    private drawable() {}
  }

  public static final class id {
    public static int widget_badge = 2131230813;
    public static int widget_emblem = 2131230814;
    public static int widget_label = 2131230815;
    public static int widget_root = 2131230816;
    private id() {}
  }

  public static final class layout {
    public static int widget_status_icon = 2131361801;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131427328;
    public static int ic_launcher_green = 2131427329;
    public static int ic_launcher_red = 2131427330;
    public static int ic_launcher_round = 2131427331;
    public static int ic_launcher_white = 2131427332;
    public static int ic_launcher_yellow = 2131427333;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131492865;
    private string() {}
  }

  public static final class style {
    public static int Theme_CyriZo = 2131558411;
    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131689472;

    public static int widget_status_info = 2131689473;
    private xml() {}
  }
}
