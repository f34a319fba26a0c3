package com.alrario.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_alrario = 0x7f080083;
        public static int ic_notification = 0x7f080082;
        public static int ic_launcher_foreground = 0x7f080080;
        public static int ic_launcher_monochrome = 0x7f080081;
        public static int motoyaa_client_startup_symbol = 0x7f08008c;
        public static int motoyaa_rider_startup_symbol = 0x7f08008d;
        public static int motoyaa_wordmark_color = 0x7f08008e;
        public static int motoyaa_wordmark_inverse = 0x7f08008f;
        public static int alrario_icon = 0x7f080086;
        public static int alrario_client_startup_lockup = 0x7f080085;
        public static int alrario_splash_logo = 0x7f080087;
        public static int alrario_startup_moto_white = 0x7f080088;
        public static int alrario_startup_slogan_white = 0x7f080089;
        public static int alrario_startup_ya_center = 0x7f08008a;
        public static int alrario_startup_ya_lockup = 0x7f08008b;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
    public static final class raw {
        private raw() {}
        public static int alrario_startup_timing = 0x7f0e0001;
    }
    public static final class color {
        private color() {}
        public static int alrario_brand = 0x7f06004d;
        public static int alrario_night = 0x7f06004f;
        public static int alrario_launcher_background = 0x7f06004e;
        public static int alrario_surface = 0x7f060050;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001e;
        public static int google_crash_reporting_api_key = 0x7f0f0049;
        public static int project_id = 0x7f0f004b;
        public static int google_storage_bucket = 0x7f0f004a;
        public static int google_app_id = 0x7f0f0048;
        public static int gcm_defaultSenderId = 0x7f0f0043;
        public static int default_web_client_id = 0x7f0f003a;
        public static int google_api_key = 0x7f0f0047;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f120000;
        public static int file_paths = 0x7f120001;
        public static int network_security_config = 0x7f120002;
    }
    public static final class style {
        private style() {}
        public static int Theme_Alrario_Starting = 0x7f100113;
        public static int Theme_Alrario = 0x7f100112;
    }
}
