package androidx.loader;

public final class R {
    private R() {}

    public static final class attr {
        public static int alpha = 2130837506;
        public static int font = 2130837518;
        public static int fontProviderAuthority = 2130837519;
        public static int fontProviderCerts = 2130837520;
        public static int fontProviderFetchStrategy = 2130837522;
        public static int fontProviderFetchTimeout = 2130837523;
        public static int fontProviderPackage = 2130837524;
        public static int fontProviderQuery = 2130837525;
        public static int fontStyle = 2130837527;
        public static int fontVariationSettings = 2130837528;
        public static int fontWeight = 2130837529;
        public static int ttcIndex = 2130837552;

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter = 2130968621;
        public static int notification_icon_bg_color = 2130968622;

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131034112;
        public static int compat_button_inset_vertical_material = 2131034113;
        public static int compat_button_padding_horizontal_material = 2131034114;
        public static int compat_button_padding_vertical_material = 2131034115;
        public static int compat_control_corner_material = 2131034116;
        public static int compat_notification_large_icon_max_height = 2131034117;
        public static int compat_notification_large_icon_max_width = 2131034118;
        public static int notification_action_icon_size = 2131034122;
        public static int notification_action_text_size = 2131034123;
        public static int notification_big_circle_margin = 2131034124;
        public static int notification_content_margin_start = 2131034125;
        public static int notification_large_icon_height = 2131034126;
        public static int notification_large_icon_width = 2131034127;
        public static int notification_main_column_padding_top = 2131034128;
        public static int notification_media_narrow_margin = 2131034129;
        public static int notification_right_icon_size = 2131034130;
        public static int notification_right_side_padding_top = 2131034131;
        public static int notification_small_icon_background_padding = 2131034132;
        public static int notification_small_icon_size_as_large = 2131034133;
        public static int notification_subtext_size = 2131034134;
        public static int notification_top_pad = 2131034135;
        public static int notification_top_pad_large_text = 2131034136;

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background = 2131099691;
        public static int notification_bg = 2131099692;
        public static int notification_bg_low = 2131099693;
        public static int notification_bg_low_normal = 2131099694;
        public static int notification_bg_low_pressed = 2131099695;
        public static int notification_bg_normal = 2131099696;
        public static int notification_bg_normal_pressed = 2131099697;
        public static int notification_icon_background = 2131099698;
        public static int notification_template_icon_bg = 2131099700;
        public static int notification_template_icon_low_bg = 2131099701;
        public static int notification_tile_bg = 2131099702;
        public static int notify_panel_notification_icon_bg = 2131099703;

        private drawable() {}
    }

    public static final class id {
        public static int action_container = 2131230753;
        public static int action_divider = 2131230754;
        public static int action_image = 2131230755;
        public static int action_text = 2131230756;
        public static int actions = 2131230757;
        public static int async = 2131230765;
        public static int blocking = 2131230767;
        public static int chronometer = 2131230863;
        public static int forever = 2131230873;
        public static int icon = 2131231381;
        public static int icon_group = 2131231382;
        public static int info = 2131231383;
        public static int italic = 2131231386;
        public static int line1 = 2131231388;
        public static int line3 = 2131231389;
        public static int normal = 2131231393;
        public static int notification_background = 2131231394;
        public static int notification_main_column = 2131231395;
        public static int notification_main_column_container = 2131231396;
        public static int right_icon = 2131231405;
        public static int right_side = 2131231406;
        public static int tag_transition_group = 2131231429;
        public static int tag_unhandled_key_event_manager = 2131231430;
        public static int tag_unhandled_key_listeners = 2131231431;
        public static int text = 2131231433;
        public static int text2 = 2131231434;
        public static int time = 2131231435;
        public static int title = 2131231436;

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131296257;

        private integer() {}
    }

    public static final class layout {
        public static int notification_action = 2131427922;
        public static int notification_action_tombstone = 2131427923;
        public static int notification_template_custom_big = 2131427924;
        public static int notification_template_icon_group = 2131427925;
        public static int notification_template_part_chronometer = 2131427926;
        public static int notification_template_part_time = 2131427927;

        private layout() {}
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131624032;

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131689508;
        public static int TextAppearance_Compat_Notification_Info = 2131689509;
        public static int TextAppearance_Compat_Notification_Line2 = 2131689510;
        public static int TextAppearance_Compat_Notification_Time = 2131689511;
        public static int TextAppearance_Compat_Notification_Title = 2131689512;
        public static int Widget_Compat_NotificationActionContainer = 2131689514;
        public static int Widget_Compat_NotificationActionText = 2131689515;

        private style() {}
    }

    public static final class styleable {
        public static int[] ColorStateListItem;
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily;
        public static int[] FontFamilyFont;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] GradientColor;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int[] GradientColorItem;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;

        static {
            ColorStateListItem = new int[] {16843173, 16843551, 16844359, 2130837506, 2130837532};
            FontFamily = new int[] {2130837519, 2130837520, 2130837521, 2130837522, 2130837523, 2130837524, 2130837525, 2130837526};
            FontFamilyFont = new int[] {16844082, 16844083, 16844095, 16844143, 16844144, 2130837518, 2130837527, 2130837528, 2130837529, 2130837552};
            GradientColor = new int[] {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
            GradientColorItem = new int[] {16843173, 16844052};
        }

        private styleable() {}
    }
}
