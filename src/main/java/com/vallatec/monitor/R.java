package com.vallatec.monitor;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050047;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int ic_stat_notify = 0x7f070077;
        public static int monitor_button_bg = 0x7f070079;
        public static int monitor_widget_bg = 0x7f07007a;
        public static int splash = 0x7f070088;

        private drawable() {
        }
    }

    public static final class id {
        public static int link_add = 0x7f080076;
        public static int link_open = 0x7f080077;
        public static int link_status = 0x7f080078;
        public static int w_action = 0x7f0800ce;
        public static int w_app = 0x7f0800cf;
        public static int w_body = 0x7f0800d0;
        public static int w_card = 0x7f0800d1;
        public static int w_msg = 0x7f0800d2;
        public static int w_n1 = 0x7f0800d3;
        public static int w_n2 = 0x7f0800d4;
        public static int w_n3 = 0x7f0800d5;
        public static int w_n4 = 0x7f0800d6;
        public static int w_n5 = 0x7f0800d7;
        public static int w_n6 = 0x7f0800d8;
        public static int w_n7 = 0x7f0800d9;
        public static int w_n8 = 0x7f0800da;
        public static int w_r1 = 0x7f0800db;
        public static int w_r2 = 0x7f0800dc;
        public static int w_r3 = 0x7f0800dd;
        public static int w_r4 = 0x7f0800de;
        public static int w_r5 = 0x7f0800df;
        public static int w_r6 = 0x7f0800e0;
        public static int w_r7 = 0x7f0800e1;
        public static int w_r8 = 0x7f0800e2;
        public static int w_status = 0x7f0800e3;
        public static int w_sub = 0x7f0800e4;
        public static int w_v1 = 0x7f0800e5;
        public static int w_v2 = 0x7f0800e6;
        public static int w_v3 = 0x7f0800e7;
        public static int w_v4 = 0x7f0800e8;
        public static int w_v5 = 0x7f0800e9;
        public static int w_v6 = 0x7f0800ea;
        public static int w_v7 = 0x7f0800eb;
        public static int w_v8 = 0x7f0800ec;
        public static int widget_root = 0x7f0800ef;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int monitor_widget = 0x7f0b0024;
        public static int widget_link = 0x7f0b0031;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int isrg_root_x1 = 0x7f0d0001;
        public static int isrg_root_x2 = 0x7f0d0002;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0037;
        public static int gcm_defaultSenderId = 0x7f0e003c;
        public static int google_api_key = 0x7f0e003d;
        public static int google_app_id = 0x7f0e003e;
        public static int google_crash_reporting_api_key = 0x7f0e003f;
        public static int google_storage_bucket = 0x7f0e0040;
        public static int monitor_widget_description = 0x7f0e0041;
        public static int package_name = 0x7f0e0043;
        public static int project_id = 0x7f0e0044;
        public static int title_activity_main = 0x7f0e0047;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int monitor_widget_info = 0x7f110003;
        public static int network_security_config = 0x7f110004;

        private xml() {
        }
    }
}
