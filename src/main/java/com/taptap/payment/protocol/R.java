package com.taptap.payment.protocol;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int compliance_anim_loading = 2130772005;

        private anim() {
        }
    }

    public static final class color {
        public static int compliance_color_15c5ce = 2131034169;
        public static int compliance_color_222222 = 2131034170;
        public static int compliance_color_888888 = 2131034171;
        public static int compliance_color_bfbfbf = 2131034172;
        public static int compliance_color_black_a30 = 2131034173;
        public static int tap_sdk_common_BDBDBD = 2131034322;
        public static int tap_sdk_common_C89A7B = 2131034323;
        public static int tap_sdk_common_FDDA58 = 2131034324;
        public static int tap_sdk_common_gray_01 = 2131034325;
        public static int tap_sdk_common_gray_02 = 2131034326;
        public static int tap_sdk_common_gray_03 = 2131034327;
        public static int tap_sdk_common_gray_04 = 2131034328;
        public static int tap_sdk_common_gray_05 = 2131034329;
        public static int tap_sdk_common_gray_06 = 2131034330;
        public static int tap_sdk_common_gray_07 = 2131034331;
        public static int tap_sdk_common_gray_08 = 2131034332;
        public static int tap_sdk_common_landscape_friends_background = 2131034333;
        public static int tap_sdk_common_notification_background_color = 2131034334;
        public static int tap_sdk_common_primary_black = 2131034335;
        public static int tap_sdk_common_primary_blue_gardient_strong = 2131034336;
        public static int tap_sdk_common_primary_blue_gardient_weak = 2131034337;
        public static int tap_sdk_common_primary_deepblue = 2131034338;
        public static int tap_sdk_common_primary_orange = 2131034339;
        public static int tap_sdk_common_primary_orange_gardient_strong = 2131034340;
        public static int tap_sdk_common_primary_orange_gardient_weak = 2131034341;
        public static int tap_sdk_common_primary_orange_light = 2131034342;
        public static int tap_sdk_common_primary_purple = 2131034343;
        public static int tap_sdk_common_primary_purple_light = 2131034344;
        public static int tap_sdk_common_primary_red = 2131034345;
        public static int tap_sdk_common_primary_red_light = 2131034346;
        public static int tap_sdk_common_primary_tap_blue = 2131034347;
        public static int tap_sdk_common_primary_tap_blue_a50 = 2131034348;
        public static int tap_sdk_common_primary_tap_blue_light = 2131034349;
        public static int tap_sdk_common_primary_tap_blue_text = 2131034350;
        public static int tap_sdk_common_primary_white = 2131034351;
        public static int tap_sdk_common_primary_white_gardient_strong = 2131034352;
        public static int tap_sdk_common_primary_white_gardient_weak = 2131034353;
        public static int tap_sdk_common_tab_count_selected_color = 2131034354;
        public static int tap_sdk_common_tab_count_unselected_color = 2131034355;
        public static int tap_sdk_common_tab_title_selected_color = 2131034356;
        public static int tap_sdk_common_tab_title_unselected_color = 2131034357;
        public static int tap_sdk_extension_background_gray = 2131034358;
        public static int tap_sdk_extension_background_keep_black = 2131034359;
        public static int tap_sdk_extension_background_keep_white = 2131034360;
        public static int tap_sdk_extension_background_white = 2131034361;
        public static int tap_sdk_extension_background_white_new = 2131034362;
        public static int tap_sdk_extension_blue = 2131034363;
        public static int tap_sdk_extension_blue_light = 2131034364;
        public static int tap_sdk_extension_buttonlabel_white = 2131034365;
        public static int tap_sdk_extension_card_shadow_color = 2131034366;
        public static int tap_sdk_extension_components_black = 2131034367;
        public static int tap_sdk_extension_components_gray = 2131034368;
        public static int tap_sdk_extension_coral = 2131034369;
        public static int tap_sdk_extension_coral_light = 2131034370;
        public static int tap_sdk_extension_cover_a60 = 2131034371;
        public static int tap_sdk_extension_darker_gray = 2131034372;
        public static int tap_sdk_extension_dialog_white = 2131034373;
        public static int tap_sdk_extension_divider_gray = 2131034374;
        public static int tap_sdk_extension_green = 2131034375;
        public static int tap_sdk_extension_green_light = 2131034376;
        public static int tap_sdk_extension_lime = 2131034377;
        public static int tap_sdk_extension_lime_light = 2131034378;
        public static int tap_sdk_extension_link = 2131034379;
        public static int tap_sdk_extension_loading_gradient_gray = 2131034380;
        public static int tap_sdk_extension_magenta = 2131034381;
        public static int tap_sdk_extension_magenta_light = 2131034382;
        public static int tap_sdk_extension_mazarine = 2131034383;
        public static int tap_sdk_extension_mazarine_light = 2131034384;
        public static int tap_sdk_extension_orange = 2131034385;
        public static int tap_sdk_extension_orange_light = 2131034386;
        public static int tap_sdk_extension_overlay_black = 2131034387;
        public static int tap_sdk_extension_pink = 2131034388;
        public static int tap_sdk_extension_pink_light = 2131034389;
        public static int tap_sdk_extension_purple = 2131034390;
        public static int tap_sdk_extension_purple_light = 2131034391;
        public static int tap_sdk_extension_shadow_bg_white = 2131034392;
        public static int tap_sdk_extension_shadow_bg_white_02 = 2131034393;
        public static int tap_sdk_extension_surface_gray = 2131034394;
        public static int tap_sdk_extension_surface_white = 2131034395;
        public static int tap_sdk_extension_toast_black = 2131034396;
        public static int tap_sdk_extension_yellow = 2131034397;
        public static int tap_sdk_extension_yellow_light = 2131034398;
        public static int tc_TapInternational_Color_Black10 = 2131034399;
        public static int tc_TapInternational_Color_Black20 = 2131034400;
        public static int tc_TapInternational_Color_Black30 = 2131034401;
        public static int tc_TapInternational_Color_Black40 = 2131034402;
        public static int tc_TapInternational_Color_Black50 = 2131034403;
        public static int tc_TapInternational_Color_Black60 = 2131034404;
        public static int tc_TapInternational_Color_Black70 = 2131034405;
        public static int tc_TapInternational_Color_Blue40 = 2131034406;
        public static int tc_TapInternational_Color_Blue60 = 2131034407;
        public static int tc_TapInternational_Color_Blue80 = 2131034408;
        public static int tc_TapInternational_Color_Border = 2131034409;
        public static int tc_TapInternational_Color_Caption = 2131034410;
        public static int tc_TapInternational_Color_Coral40 = 2131034411;
        public static int tc_TapInternational_Color_Coral60 = 2131034412;
        public static int tc_TapInternational_Color_Coral80 = 2131034413;
        public static int tc_TapInternational_Color_Divider = 2131034414;
        public static int tc_TapInternational_Color_Green40 = 2131034415;
        public static int tc_TapInternational_Color_Green60 = 2131034416;
        public static int tc_TapInternational_Color_Green80 = 2131034417;
        public static int tc_TapInternational_Color_Lilac40 = 2131034418;
        public static int tc_TapInternational_Color_Lilac60 = 2131034419;
        public static int tc_TapInternational_Color_Lilac80 = 2131034420;
        public static int tc_TapInternational_Color_Modal = 2131034421;
        public static int tc_TapInternational_Color_Overlay = 2131034422;
        public static int tc_TapInternational_Color_Overlay_white = 2131034423;
        public static int tc_TapInternational_Color_PrimaryBlack = 2131034424;
        public static int tc_TapInternational_Color_PrimaryBlue = 2131034425;
        public static int tc_TapInternational_Color_PrimaryCoral = 2131034426;
        public static int tc_TapInternational_Color_PrimaryGreen = 2131034427;
        public static int tc_TapInternational_Color_PrimaryLilac = 2131034428;
        public static int tc_TapInternational_Color_PrimaryWhite = 2131034429;
        public static int tc_TapInternational_Color_White10 = 2131034430;
        public static int tc_TapInternational_Color_White20 = 2131034431;
        public static int tc_TapInternational_Color_White_Body = 2131034432;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_avatar_circle = 2131165353;
        public static int bg_loading = 2131165354;
        public static int bg_tap_toast = 2131165357;
        public static int cancel = 2131165368;
        public static int cancel_pressed = 2131165369;
        public static int compliance_alert_disable_bg = 2131165389;
        public static int compliance_alert_negative_gray_bg = 2131165390;
        public static int compliance_alert_positive_bg = 2131165391;
        public static int compliance_bg_white_radius_8dp = 2131165392;
        public static int compliance_common_bg_toast = 2131165393;
        public static int compliance_edit_cursor = 2131165394;
        public static int compliance_loading = 2131165395;
        public static int compliance_loading_bg = 2131165396;
        public static int compliance_real_name_submit_bg = 2131165397;
        public static int compliance_shape_bg_edit_text_18dp = 2131165398;
        public static int compliance_shape_bg_switch_account = 2131165399;
        public static int compliance_shape_solid_black_bg_12dp = 2131165400;
        public static int ic_webview_close = 2131165406;
        public static int icon_back = 2131165407;
        public static int icon_close = 2131165408;
        public static int icon_triangle = 2131165409;
        public static int logo_tap_certification_service = 2131165657;
        public static int tap_toast_avatar = 2131165864;
        public static int toast_bg = 2131165890;
        public static int web_container_background = 2131166054;

        private drawable() {
        }
    }

    public static final class font {
        public static int taptap_ratings_bold = 2131230726;

        private font() {
        }
    }

    public static final class string {
        public static int compliance_dialog_tap_authorization_title = 2131755060;
        public static int compliance_fetch_realname_fail = 2131755061;
        public static int compliance_network_error = 2131755062;
        public static int compliance_realname_success = 2131755063;
        public static int compliance_retry = 2131755064;
        public static int compliance_return_game = 2131755065;
        public static int double_confirm_payment_error = 2131755077;
        public static int login_account_logged_tip = 2131755142;
        public static int page_purchase_on_internal_server_error = 2131755226;
        public static int page_purchase_on_network_error = 2131755227;
        public static int page_purchase_on_payment_canceled = 2131755228;
        public static int page_purchase_on_payment_currency_code_not_support = 2131755229;
        public static int page_purchase_on_payment_failed = 2131755230;
        public static int page_purchase_on_sandbox_not_support = 2131755231;
        public static int page_purchase_on_time_not_sync = 2131755232;
        public static int page_purchase_on_too_many_request = 2131755233;
        public static int tap_event_switch_tips = 2131755275;
        public static int wechat_pay_not_install = 2131755503;

        private string() {
        }
    }

    public static final class layout {
        public static int activty_tap_login = 2131492893;
        public static int compliance_dialog_common_title_bar = 2131492899;
        public static int compliance_dialog_compliance_alert = 2131492900;
        public static int compliance_dialog_health_reminder = 2131492901;
        public static int compliance_dialog_real_name = 2131492902;
        public static int compliance_dialog_tap_authorization = 2131492903;
        public static int compliance_loading_dialog = 2131492904;
        public static int compliance_view_toast_message = 2131492905;
        public static int fragment_webview_login = 2131492908;
        public static int layout_tap_toast = 2131493085;
        public static int toast_layout = 2131493190;

        private layout() {
        }
    }

    public static final class id {
        public static int alert_root = 2131296329;
        public static int close = 2131296403;
        public static int container = 2131296410;
        public static int et_user_identification = 2131296458;
        public static int et_user_real_name = 2131296459;
        public static int fl_toast_loading = 2131296465;
        public static int include_title_bar = 2131296493;
        public static int iv_back = 2131296501;
        public static int iv_close = 2131296502;
        public static int iv_toast_loading = 2131296505;
        public static int ll_detail_tips = 2131297181;
        public static int ll_use_tap_real_name_tips = 2131297183;
        public static int progress = 2131297445;
        public static int tap_toast_text = 2131297618;
        public static int tv_agree_use_button = 2131297670;
        public static int tv_alert_button_container = 2131297671;
        public static int tv_alert_negative = 2131297672;
        public static int tv_alert_positive = 2131297673;
        public static int tv_detail_information_tips = 2131297679;
        public static int tv_disagree_use_button = 2131297680;
        public static int tv_function_button = 2131297682;
        public static int tv_limit_tips = 2131297684;
        public static int tv_real_name_tips = 2131297687;
        public static int tv_switch_account_button = 2131297688;
        public static int tv_tap_toast = 2131297689;
        public static int tv_title = 2131297690;
        public static int tv_toast_message = 2131297691;
        public static int tv_user_authorization_verifying_tips = 2131297692;
        public static int web_container = 2131297709;
        public static int web_content = 2131297710;
        public static int webview = 2131297712;

        private id() {
        }
    }

    public static final class style {
        public static int TapFullScreenTheme = 2131820758;
        public static int TapInternational = 2131820759;
        public static int TapInternational_TextAppearance = 2131820760;
        public static int TapInternational_TextAppearance_Body = 2131820761;
        public static int TapInternational_TextAppearance_Body_12 = 2131820762;
        public static int TapInternational_TextAppearance_Body_13 = 2131820763;
        public static int TapInternational_TextAppearance_Body_14 = 2131820764;
        public static int TapInternational_TextAppearance_Body_16 = 2131820765;
        public static int TapInternational_TextAppearance_Body_16_Bold = 2131820766;
        public static int TapInternational_TextAppearance_Body_16_Italic = 2131820767;
        public static int TapInternational_TextAppearance_Caption = 2131820768;
        public static int TapInternational_TextAppearance_Caption_10 = 2131820769;
        public static int TapInternational_TextAppearance_Caption_11 = 2131820770;
        public static int TapInternational_TextAppearance_Caption_11_Bold = 2131820771;
        public static int TapInternational_TextAppearance_Caption_8 = 2131820772;
        public static int TapInternational_TextAppearance_Caption_8_Bold = 2131820773;
        public static int TapInternational_TextAppearance_Heading = 2131820774;
        public static int TapInternational_TextAppearance_Heading_12 = 2131820775;
        public static int TapInternational_TextAppearance_Heading_12_Bold = 2131820776;
        public static int TapInternational_TextAppearance_Heading_12_Bold_Italic = 2131820777;
        public static int TapInternational_TextAppearance_Heading_13 = 2131820778;
        public static int TapInternational_TextAppearance_Heading_13_Bold = 2131820779;
        public static int TapInternational_TextAppearance_Heading_14 = 2131820780;
        public static int TapInternational_TextAppearance_Heading_14_Bold = 2131820781;
        public static int TapInternational_TextAppearance_Heading_14_Bold_Italic = 2131820782;
        public static int TapInternational_TextAppearance_Heading_16 = 2131820783;
        public static int TapInternational_TextAppearance_Heading_16_Bold = 2131820784;
        public static int TapInternational_TextAppearance_Heading_16_Bold_Italic = 2131820785;
        public static int TapInternational_TextAppearance_Heading_20 = 2131820786;
        public static int TapInternational_TextAppearance_Heading_20_Bold = 2131820787;
        public static int TapInternational_TextAppearance_Heading_20_Bold_Italic = 2131820788;
        public static int TapInternational_TextAppearance_Heading_24 = 2131820789;
        public static int TapInternational_TextAppearance_Heading_24_Bold = 2131820790;
        public static int TapInternational_TextAppearance_Heading_24_Bold_Italic = 2131820791;
        public static int TapInternational_TextAppearance_Heading_36 = 2131820792;
        public static int TapInternational_TextAppearance_Heading_36_Bold = 2131820793;
        public static int TapInternational_TextAppearance_Heading_68 = 2131820794;
        public static int TapInternational_TextAppearance_Heading_68_Bold = 2131820795;
        public static int TapInternational_TextAppearance_Heading_68_Bold_Italic = 2131820796;
        public static int compliance_common_text_style = 2131820986;
        public static int tap_china_caption_10_b = 2131821007;
        public static int tap_china_caption_10_r = 2131821008;
        public static int tap_china_caption_11_B = 2131821009;
        public static int tap_china_caption_11_r = 2131821010;
        public static int tap_china_caption_12_b = 2131821011;
        public static int tap_china_caption_12_r = 2131821012;
        public static int tap_china_caption_8_r = 2131821013;
        public static int tap_china_heading_14_b = 2131821014;
        public static int tap_china_heading_14_r = 2131821015;
        public static int tap_china_heading_16_b = 2131821016;
        public static int tap_china_heading_16_r = 2131821017;
        public static int tap_china_heading_18_b = 2131821018;
        public static int tap_china_heading_18_r = 2131821019;
        public static int tap_china_heading_20_b = 2131821020;
        public static int tap_china_heading_20_r = 2131821021;
        public static int tap_china_heading_22_B = 2131821022;
        public static int tap_china_heading_24_B = 2131821023;
        public static int tap_china_heading_28_B = 2131821024;
        public static int tap_china_paragraph_14_r = 2131821025;
        public static int tap_china_paragraph_15_b = 2131821026;
        public static int tap_china_paragraph_16_r = 2131821027;
        public static int tap_china_space_paragraph_14_r = 2131821028;
        public static int tap_china_space_paragraph_15_r = 2131821029;
        public static int tap_china_space_paragraph_16_r = 2131821030;

        private style() {
        }
    }
}
