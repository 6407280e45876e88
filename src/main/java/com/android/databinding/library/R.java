package com.android.databinding.library;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 2130903270;
        public static final int fontProviderAuthority = 2130903272;
        public static final int fontProviderCerts = 2130903273;
        public static final int fontProviderFetchStrategy = 2130903274;
        public static final int fontProviderFetchTimeout = 2130903275;
        public static final int fontProviderPackage = 2130903276;
        public static final int fontProviderQuery = 2130903277;
        public static final int fontStyle = 2130903278;
        public static final int fontWeight = 2130903280;
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2131034320;
        public static final int notification_icon_bg_color = 2131034321;
        public static final int ripple_material_light = 2131034332;
        public static final int secondary_text_default_material_light = 2131034335;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131099728;
        public static final int compat_button_inset_vertical_material = 2131099729;
        public static final int compat_button_padding_horizontal_material = 2131099730;
        public static final int compat_button_padding_vertical_material = 2131099731;
        public static final int compat_control_corner_material = 2131099732;
        public static final int notification_action_icon_size = 2131099848;
        public static final int notification_action_text_size = 2131099849;
        public static final int notification_big_circle_margin = 2131099850;
        public static final int notification_content_margin_start = 2131099851;
        public static final int notification_large_icon_height = 2131099852;
        public static final int notification_large_icon_width = 2131099853;
        public static final int notification_main_column_padding_top = 2131099854;
        public static final int notification_media_narrow_margin = 2131099855;
        public static final int notification_right_icon_size = 2131099856;
        public static final int notification_right_side_padding_top = 2131099857;
        public static final int notification_small_icon_background_padding = 2131099858;
        public static final int notification_small_icon_size_as_large = 2131099859;
        public static final int notification_subtext_size = 2131099860;
        public static final int notification_top_pad = 2131099861;
        public static final int notification_top_pad_large_text = 2131099862;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131165469;
        public static final int notification_bg = 2131165470;
        public static final int notification_bg_low = 2131165471;
        public static final int notification_bg_low_normal = 2131165472;
        public static final int notification_bg_low_pressed = 2131165473;
        public static final int notification_bg_normal = 2131165474;
        public static final int notification_bg_normal_pressed = 2131165475;
        public static final int notification_icon_background = 2131165476;
        public static final int notification_template_icon_bg = 2131165477;
        public static final int notification_template_icon_low_bg = 2131165478;
        public static final int notification_tile_bg = 2131165479;
        public static final int notify_panel_notification_icon_bg = 2131165480;
    }

    public static final class id {
        private id() {
        }

        public static final int action_container = 2131296271;
        public static final int action_divider = 2131296273;
        public static final int action_image = 2131296274;
        public static final int action_text = 2131296280;
        public static final int actions = 2131296281;
        public static final int async = 2131296306;
        public static final int blocking = 2131296313;
        public static final int chronometer = 2131296341;
        public static final int dataBinding = 2131296366;
        public static final int forever = 2131296444;
        public static final int icon = 2131296454;
        public static final int icon_group = 2131296455;
        public static final int info = 2131296476;
        public static final int italic = 2131296484;
        public static final int line1 = 2131296493;
        public static final int line3 = 2131296494;
        public static final int normal = 2131296527;
        public static final int notification_background = 2131296528;
        public static final int notification_main_column = 2131296529;
        public static final int notification_main_column_container = 2131296530;
        public static final int right_icon = 2131296617;
        public static final int right_side = 2131296618;
        public static final int text = 2131296690;
        public static final int text2 = 2131296691;
        public static final int time = 2131296710;
        public static final int title = 2131296711;
    }

    public static final class integer {
        private integer() {
        }

        public static final int status_bar_notification_info_maxnum = 2131361807;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 2131492975;
        public static final int notification_action_tombstone = 2131492976;
        public static final int notification_template_custom_big = 2131492983;
        public static final int notification_template_icon_group = 2131492984;
        public static final int notification_template_part_chronometer = 2131492988;
        public static final int notification_template_part_time = 2131492989;
    }

    public static final class string {
        private string() {
        }

        public static final int status_bar_notification_info_overflow = 2131755145;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131820827;
        public static final int TextAppearance_Compat_Notification_Info = 2131820828;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820830;
        public static final int TextAppearance_Compat_Notification_Time = 2131820833;
        public static final int TextAppearance_Compat_Notification_Title = 2131820835;
        public static final int Widget_Compat_NotificationActionContainer = 2131821004;
        public static final int Widget_Compat_NotificationActionText = 2131821005;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = {2130903272, 2130903273, 2130903274, 2130903275, 2130903276, 2130903277};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903270, 2130903278, 2130903279, 2130903280, 2130903602};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
    }
}
