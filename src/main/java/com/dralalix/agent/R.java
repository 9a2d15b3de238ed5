package com.dralalix.agent;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07005d;
        public static int ic_launcher_foreground = 0x7f07005e;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        private xml() {}
    }

    public static final class string {
        public static int agent_app_name = 0x7f0d001b;
        public static int agent_badge_agent_version = 0x7f0d001c;
        public static int agent_badge_main_version = 0x7f0d001d;
        public static int agent_badge_not_checked = 0x7f0d001e;
        public static int agent_badge_placeholder = 0x7f0d001f;
        public static int agent_badge_up_to_date = 0x7f0d0020;
        public static int agent_badge_update_available = 0x7f0d0021;
        public static int agent_btn_check_update = 0x7f0d0022;
        public static int agent_btn_checking = 0x7f0d0023;
        public static int agent_btn_clear_log = 0x7f0d0024;
        public static int agent_btn_disable_battery_opt = 0x7f0d0025;
        public static int agent_header_subtitle = 0x7f0d0026;
        public static int agent_header_title = 0x7f0d0027;
        public static int agent_label_agent_version = 0x7f0d0028;
        public static int agent_label_device = 0x7f0d0029;
        public static int agent_label_last_check = 0x7f0d002a;
        public static int agent_label_main_app = 0x7f0d002b;
        public static int agent_label_root = 0x7f0d002c;
        public static int agent_label_watchdog = 0x7f0d002d;
        public static int agent_log_empty = 0x7f0d002e;
        public static int agent_log_title = 0x7f0d002f;
        public static int agent_log_ui_opened = 0x7f0d0030;
        public static int agent_time_days_ago = 0x7f0d0031;
        public static int agent_time_hours_ago = 0x7f0d0032;
        public static int agent_time_just_now = 0x7f0d0033;
        public static int agent_time_minutes_ago = 0x7f0d0034;
        public static int agent_time_seconds_ago = 0x7f0d0035;
        public static int agent_value_never_checked = 0x7f0d0036;
        public static int agent_value_not_installed = 0x7f0d0037;
        public static int agent_value_root_no = 0x7f0d0038;
        public static int agent_value_root_yes = 0x7f0d0039;
        public static int agent_value_version_format = 0x7f0d003a;
        public static int agent_value_watchdog_battopt_on = 0x7f0d003b;
        public static int agent_value_watchdog_ok = 0x7f0d003c;
        private string() {}
    }
}
