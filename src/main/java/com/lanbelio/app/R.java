package com.lanbelio.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int colorPrimary = 2131099699;
        public static int colorPrimaryDark = 2131099700;
        public static int colorRed = 2131099701;
        public static int colorSurface = 2131099703;
        public static int colorSurface2 = 2131099704;
        public static int colorText = 2131099705;
        public static int colorMuted = 2131099698;
        public static int black = 2131099681;
        public static int white = 2131100421;
        public static int colorRedSoft = 2131099702;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131231012;

        public static int ic_play_home = 2131231030;

        public static int ic_search = 2131231043;

        public static int ic_my_list = 2131231024;

        public static int ic_profile = 2131231041;

        public static int background_gradient_home_1 = 2131230843;
        public static int background_gradient_home_2 = 2131230844;

        public static int bg_search = 2131230857;

        public static int bg_tag_outline = 2131230860;

        public static int bg_icon = 2131230852;

        public static int ic_arrow_right = 2131230992;

        public static int bg_splash = 2131230859;

        public static int bg_card = 2131230850;

        public static int bg_schedule_card = 2131230856;

        public static int ic_calendar = 2131230995;

        public static int ic_star = 2131231048;

        public static int ic_no_release_calendar = 2131231026;

        public static int background_age_range = 2131230841;
        public static int background_gradient_movie_detail = 2131230845;

        public static int background_rating = 2131230846;

        public static int background_gradient_episode = 2131230842;

        public static int bg_option = 2131230855;

        public static int ic_back = 2131230993;

        public static int ic_bookmark = 2131230994;

        public static int ic_share = 2131231047;

        public static int ic_download_fill = 2131231003;
        public static int ic_app = 2131230987;

        public static int bg_button_red = 2131230849;

        public static int ic_list_episode = 2131231013;

        public static int ic_next = 2131231025;

        public static int ic_play_episode = 2131231029;

        public static int bg_bottom_nav = 2131230847;
        public static int gradient_bottom = 2131230985;

        public static int ripple_borderless = 2131231126;

        public static int ic_filter = 2131231006;

        public static int bg_logo_circle = 2131230854;

        public static int ic_google = 2131231007;

        public static int ic_settings = 2131231046;

        public static int ic_empty_my_list = 2131231004;

        public static int bg_speed_menu = 2131230858;
        public static int ic_lock = 2131231014;

        public static int ic_arrow_down = 2131230991;
        public static int ic_unlock = 2131231052;

        public static int ic_storage = 2131231049;
        public static int ic_log_out = 2131231015;
        public static int ic_security = 2131231045;
        public static int ic_notification = 2131231028;

        public static int ic_info_round = 2131231010;

        public static int ic_help_center = 2131231008;

        public static int bg_chip = 2131230851;
        public static int exo_controls_fastforward = 2131230893;
        public static int exo_controls_subtitle_on = 2131230903;
        public static int exo_controls_speed = 2131230901;
        public static int exo_controls_pause = 2131230897;
        public static int exo_controls_next = 2131230896;
        public static int ripple_circle = 2131231127;

        public static int exo_icon_play = 2131230928;

        public static int exo_controls_fullscreen_enter = 2131230894;
        public static int exo_controls_fullscreen_exit = 2131230895;

        public static int exo_ic_forward = 2131230910;
        public static int exo_ic_skip_next = 2131230917;

        public static int exo_ic_fullscreen_exit = 2131230912;

        public static int ic_thumb_volume = 2131231051;

        public static int exo_ic_speed = 2131230919;

        public static int ic_volume_off = 2131231053;

        public static int ic_volume_up = 2131231054;

        public static int exo_ic_subtitle_off = 2131230920;

        public static int exo_ic_audiotrack = 2131230905;

        public static int exo_icon_fullscreen_enter = 2131230924;

        public static int ic_app_mark = 2131230989;
        public static int ic_mal_sync = 2131231019;

        public static int ic_app_header_mark = 2131230988;

        public static int exo_controls_rewind = 2131230900;
        public static int exo_icon_rewind = 2131230933;
        public static int ic_screenshot = 2131231042;

        public static int ic_player_subtitle_modern = 2131231040;

        public static int exo_icon_fullscreen_exit = 2131230925;

        public static int exo_ic_settings = 2131230916;

        public static int exo_icon_pause = 2131230927;

        public static int exo_controls_play = 2131230898;

        public static int exo_icon_fastforward = 2131230923;

        public static int ic_player_settings = 2131231039;
        public static int ic_cast_button_static = 2131230999;
        public static int ic_player_audio_modern = 2131231031;
        public static int ic_player_play_modern = 2131231036;

        public static int ic_player_next_modern = 2131231035;

        public static int exo_controls_previous = 2131230899;

        public static int ic_player_rewind_modern = 2131231038;

        public static int ic_player_forward_modern = 2131231032;
        public static int exo_ic_fullscreen_enter = 2131230911;
        public static int exo_ic_skip_previous = 2131230918;
        public static int ic_player_previous_modern = 2131231037;
        public static int ic_player_fullscreen_enter_modern = 2131231033;

        public static int exo_ic_subtitle_on = 2131230921;

        public static int ic_player_fullscreen_exit_modern = 2131231034;
        public static int ic_home = 2131231009;

        public static int bg_button_outline = 2131230848;
        public static int bg_indicator = 2131230853;
        public static int exo_controls_subtitle_off = 2131230902;
        public static int exo_ic_rewind = 2131230915;
        public static int ic_add = 2131230986;
        public static int ic_cast = 2131230996;
        public static int ic_cast_accent = 2131230997;
        public static int ic_cast_alpha = 2131230998;
        public static int ic_clear = 2131231000;
        public static int ic_episode = 2131231005;
        public static int ic_not_found = 2131231027;
        public static int ic_subtitle = 2131231050;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
    }

    public static final class string {
        private string() {}
        public static int project_id = 2131886313;
        public static int google_storage_bucket = 2131886205;
        public static int google_crash_reporting_api_key = 2131886204;
        public static int app_name = 2131886108;
        public static int google_app_id = 2131886203;
        public static int google_api_key = 2131886202;
        public static int gcm_defaultSenderId = 2131886201;
    }

    public static final class style {
        private style() {}
        public static int Theme_Lanbelio = 2131952167;

        public static int Theme_Lanbelio_Splash = 2131952168;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2132082688;
    }
}
