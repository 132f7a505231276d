package com.example;

public final class R {
    private R() {
    }
    public static final class color {
        private color() {
        }
        public static int black = 2130837506;
        public static int purple_200 = 2130837522;
        public static int purple_500 = 2130837523;
        public static int purple_700 = 2130837524;
        public static int teal_200 = 2130837525;
        public static int teal_700 = 2130837526;
        public static int white = 2130837529;
    }

    public static final class drawable {
        private drawable() {
        }
        public static int ic_launcher_background = 2130968603;
        public static int ic_launcher_foreground = 2130968604;
        public static int mundi = 2130968605;
        public static int viaja_sv_logo = 2130968619;
    }

    public static final class mipmap {
        private mipmap() {
        }
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {
        }
        public static int action_clear_cache = 2131361792;
        public static int action_dark_mode = 2131361793;
        public static int action_home = 2131361794;
        public static int action_light_mode = 2131361795;
        public static int action_reload = 2131361796;
        public static int action_test_notification = 2131361797;
        public static int app_name = 2131361799;
        public static int cache_cleared_msg = 2131361800;
        public static int chooser_camera = 2131361808;
        public static int chooser_gallery = 2131361809;
        public static int chooser_title = 2131361810;
        public static int connecting = 2131361831;
        public static int grant_permission = 2131361835;
        public static int iniciando = 2131361838;
        public static int loading = 2131361839;
        public static int notification_channel_desc = 2131361899;
        public static int notification_channel_name = 2131361900;
        public static int notification_permission_desc = 2131361901;
        public static int notification_permission_title = 2131361902;
        public static int offline_open_cached = 2131361903;
        public static int offline_open_wifi_settings = 2131361904;
        public static int offline_retry = 2131361905;
        public static int offline_status_connected = 2131361906;
        public static int offline_status_disconnected = 2131361907;
        public static int offline_subtitle = 2131361908;
        public static int offline_tip_1 = 2131361909;
        public static int offline_tip_2 = 2131361910;
        public static int offline_tip_3 = 2131361911;
        public static int offline_tip_title = 2131361912;
        public static int offline_title = 2131361913;
        public static int permission_audio_rationale = 2131361914;
        public static int permission_camera_rationale = 2131361915;
        public static int permission_location_rationale = 2131361916;
        public static int sample_notification_body = 2131361919;
        public static int sample_notification_title = 2131361920;
        public static int shortcut_login_long = 2131361922;
        public static int shortcut_login_short = 2131361923;
        public static int shortcut_routes_long = 2131361924;
        public static int shortcut_routes_short = 2131361925;
        public static int slogan = 2131361926;
    }

    public static final class style {
        private style() {
        }
        public static int Theme_MyApplication = 2131427338;
    }

    public static final class xml {
        private xml() {
        }
        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int file_paths = 2131558402;
        public static int shortcuts = 2131558403;
    }

}
