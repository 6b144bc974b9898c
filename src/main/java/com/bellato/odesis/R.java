package com.bellato.odesis;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int clr1 = 2131034159;
        public static int clr2 = 2131034160;
        public static int ic_launcher_background = 2131034220;
        public static int white = 2131034715;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165308;
        public static int ic_launcher_foreground = 2131165309;
        public static int ldng_bg = 2131165317;
        public static int logo_t = 2131165318;
    }
    public static final class id {
        private id() {}
        public static int activity_main = 2131230790;
        public static int odesis_browser = 2131231037;
        public static int odesis_ldng = 2131231038;
        public static int textView = 2131231157;
    }
    public static final class layout {
        private layout() {}
        public static int activity_error = 2131427356;
        public static int activity_main = 2131427357;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
        public static int default_web_client_id = 2131755063;
        public static int gcm_defaultSenderId = 2131755069;
        public static int google_api_key = 2131755070;
        public static int google_app_id = 2131755071;
        public static int google_crash_reporting_api_key = 2131755072;
        public static int google_storage_bucket = 2131755073;
        public static int odesis_err_title = 2131755158;
        public static int odesis_notify_id = 2131755159;
        public static int odesis_notify_title = 2131755160;
        public static int project_id = 2131755166;
    }
    public static final class style {
        private style() {}
        public static int Base_Theme_Odesis = 2131820659;
        public static int Theme_Odesis = 2131821118;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
