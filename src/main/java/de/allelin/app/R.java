package de.allelin.app;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f020004;
        public static int widget_status_off = 0x7f020009;
        public static int widget_status_on = 0x7f02000a;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_widget_volume = 0x7f040008;
        public static int ic_widget_volume_off = 0x7f040009;
        public static int widget_bg = 0x7f040019;
        public static int widget_btn_bg = 0x7f04001a;
        public static int widget_preview = 0x7f04001b;
        public static int ic_widget_volume_off_stale = 0x7f04000a;
        public static int ic_widget_volume_stale = 0x7f04000b;
    }

    public static final class id {
        private id() {
        }

        public static int widget_btn_minus = 0x7f050059;
        public static int widget_btn_mute = 0x7f05005a;
        public static int widget_btn_plus = 0x7f05005b;
        public static int widget_root = 0x7f05005c;
    }

    public static final class layout {
        private layout() {
        }

        public static int widget_mute = 0x7f070009;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {
        }

        public static int action_undo = 0x7f090000;
        public static int add_and_connect = 0x7f090001;
        public static int add_server = 0x7f090002;
        public static int app_name = 0x7f090004;
        public static int app_version = 0x7f090005;
        public static int back = 0x7f090006;
        public static int badge_standard = 0x7f090007;
        public static int cancel = 0x7f09000f;
        public static int clear_filter = 0x7f090010;
        public static int clear_search = 0x7f090011;
        public static int confirm_restart_msg = 0x7f090014;
        public static int confirm_restart_title = 0x7f090015;
        public static int confirm_shutdown_msg = 0x7f090016;
        public static int confirm_shutdown_title = 0x7f090017;
        public static int connect = 0x7f090018;
        public static int connected_label = 0x7f090019;
        public static int connected_with_name = 0x7f09001a;
        public static int connecting = 0x7f09001b;
        public static int connection_title = 0x7f09001c;
        public static int cpu_short = 0x7f09001d;
        public static int current_label = 0x7f09001e;
        public static int current_server = 0x7f09001f;
        public static int current_server_named = 0x7f090020;
        public static int delay_30s = 0x7f090023;
        public static int delay_5min = 0x7f090024;
        public static int delay_sofort = 0x7f090025;
        public static int delay_sofort_lower = 0x7f090026;
        public static int device_filter_title = 0x7f090027;
        public static int device_search_hint = 0x7f090028;
        public static int device_standard_suffix = 0x7f090029;
        public static int devices_apps_count = 0x7f09002a;
        public static int devices_details_id = 0x7f09002b;
        public static int devices_details_muted = 0x7f09002c;
        public static int devices_details_name = 0x7f09002d;
        public static int devices_details_title = 0x7f09002e;
        public static int devices_details_volume = 0x7f09002f;
        public static int devices_menu_details = 0x7f090030;
        public static int devices_menu_rename = 0x7f090031;
        public static int devices_menu_set_default = 0x7f090032;
        public static int devices_menu_show_apps = 0x7f090033;
        public static int devices_no_input_cta = 0x7f090034;
        public static int devices_no_output_cta = 0x7f090035;
        public static int devices_rename_hint = 0x7f090036;
        public static int devices_rename_title = 0x7f090037;
        public static int devices_segment_input = 0x7f090038;
        public static int devices_segment_output = 0x7f090039;
        public static int devices_set_default_input_snack = 0x7f09003a;
        public static int devices_set_default_output_snack = 0x7f09003b;
        public static int disconnect = 0x7f09003c;
        public static int disconnected = 0x7f09003d;
        public static int discover = 0x7f09003e;
        public static int discovered_servers = 0x7f09003f;
        public static int dynamic_color = 0x7f090041;
        public static int filter_active = 0x7f090042;
        public static int filter_all = 0x7f090043;
        public static int filter_muted = 0x7f090044;
        public static int filter_on_device = 0x7f090045;
        public static int filter_on_device_short = 0x7f090046;
        public static int input = 0x7f090049;
        public static int ip_address = 0x7f09004a;
        public static int louder = 0x7f09004b;
        public static int manage_servers = 0x7f090085;
        public static int manual_entry = 0x7f090086;
        public static int master_volume_title = 0x7f090087;
        public static int mdns = 0x7f090088;
        public static int mdns_hint = 0x7f090089;
        public static int menu_details = 0x7f09008a;
        public static int menu_pick_input = 0x7f09008b;
        public static int menu_pick_output = 0x7f09008c;
        public static int menu_reset_routing = 0x7f09008d;
        public static int mixer_apps_count = 0x7f09008e;
        public static int mixer_details = 0x7f09008f;
        public static int mixer_empty_cta = 0x7f090090;
        public static int mixer_search_hint = 0x7f090091;
        public static int mute = 0x7f090092;
        public static int no = 0x7f090094;
        public static int no_active_apps = 0x7f090095;
        public static int no_active_apps_hint = 0x7f090096;
        public static int no_active_player = 0x7f090097;
        public static int no_input_devices = 0x7f090098;
        public static int no_input_devices_empty = 0x7f090099;
        public static int no_output_devices = 0x7f09009a;
        public static int no_output_devices_empty = 0x7f09009b;
        public static int no_saved_servers = 0x7f09009c;
        public static int no_saved_servers_cta = 0x7f09009d;
        public static int no_server_connected = 0x7f09009e;
        public static int no_system_data = 0x7f09009f;
        public static int offline_last_server = 0x7f0900a1;
        public static int offline_title = 0x7f0900a2;
        public static int ok = 0x7f0900a3;
        public static int output = 0x7f0900a4;
        public static int pairing_code_label = 0x7f0900a5;
        public static int pairing_code_source = 0x7f0900a6;
        public static int pairing_connect_to = 0x7f0900a7;
        public static int pairing_required = 0x7f0900a8;
        public static int pairing_too_many_attempts = 0x7f0900a9;
        public static int pause = 0x7f0900aa;
        public static int pick_input_device = 0x7f0900ab;
        public static int pick_output_device = 0x7f0900ac;
        public static int picker_title_input = 0x7f0900ad;
        public static int picker_title_output = 0x7f0900ae;
        public static int play = 0x7f0900af;
        public static int port = 0x7f0900b0;
        public static int power_cancelled_snack = 0x7f0900b1;
        public static int power_lock = 0x7f0900b2;
        public static int power_locked_snack = 0x7f0900b3;
        public static int power_offline_hint = 0x7f0900b4;
        public static int power_restart = 0x7f0900b5;
        public static int power_restart_now_snack = 0x7f0900b6;
        public static int power_restart_scheduled_snack = 0x7f0900b7;
        public static int power_scheduled_restart = 0x7f0900b8;
        public static int power_scheduled_shutdown = 0x7f0900b9;
        public static int power_shutdown = 0x7f0900ba;
        public static int power_shutdown_now_snack = 0x7f0900bb;
        public static int power_shutdown_scheduled_snack = 0x7f0900bc;
        public static int power_sleep = 0x7f0900bd;
        public static int power_sleeping_snack = 0x7f0900be;
        public static int protocol_version = 0x7f0900bf;
        public static int qa_lock = 0x7f0900c0;
        public static int qa_mute = 0x7f0900c1;
        public static int qa_sleep = 0x7f0900c2;
        public static int quick_actions = 0x7f0900c3;
        public static int quieter = 0x7f0900c4;
        public static int ram_short = 0x7f0900c5;
        public static int reconnect = 0x7f0900c8;
        public static int reconnect_btn = 0x7f0900c9;
        public static int remove = 0x7f0900ca;
        public static int remove_server_current_msg = 0x7f0900cb;
        public static int remove_server_msg = 0x7f0900cc;
        public static int remove_server_title = 0x7f0900cd;
        public static int repair_hint = 0x7f0900ce;
        public static int repair_label = 0x7f0900cf;
        public static int reset_to_system_default = 0x7f0900d0;
        public static int saved_servers = 0x7f0900d1;
        public static int searching = 0x7f0900d2;
        public static int section_about = 0x7f0900d3;
        public static int section_connection = 0x7f0900d4;
        public static int section_design = 0x7f0900d5;
        public static int section_discovery = 0x7f0900d6;
        public static int section_pairing = 0x7f0900d7;
        public static int section_power = 0x7f0900d8;
        public static int section_server = 0x7f0900d9;
        public static int section_sleeptimer = 0x7f0900da;
        public static int skip_next = 0x7f0900dc;
        public static int skip_previous = 0x7f0900dd;
        public static int st_action_label = 0x7f0900df;
        public static int st_action_media_stop = 0x7f0900e0;
        public static int st_action_shutdown = 0x7f0900e1;
        public static int st_action_sleep = 0x7f0900e2;
        public static int st_active_countdown = 0x7f0900e3;
        public static int st_cancel = 0x7f0900e4;
        public static int st_confirm_media_stop = 0x7f0900e5;
        public static int st_confirm_shutdown = 0x7f0900e6;
        public static int st_confirm_sleep = 0x7f0900e7;
        public static int st_confirm_title = 0x7f0900e8;
        public static int st_custom_error = 0x7f0900e9;
        public static int st_custom_ok = 0x7f0900ea;
        public static int st_custom_time = 0x7f0900eb;
        public static int st_custom_title = 0x7f0900ec;
        public static int st_duration_label = 0x7f0900ed;
        public static int st_ends_at = 0x7f0900ee;
        public static int st_fired_generic = 0x7f0900ef;
        public static int st_fired_media_stop = 0x7f0900f0;
        public static int st_fired_shutdown = 0x7f0900f1;
        public static int st_fired_sleep = 0x7f0900f2;
        public static int st_hours = 0x7f0900f3;
        public static int st_minutes = 0x7f0900f4;
        public static int st_offline_hint = 0x7f0900f5;
        public static int st_start = 0x7f0900f6;
        public static int st_timer_inactive = 0x7f0900f7;
        public static int status_connecting = 0x7f0900fc;
        public static int status_offline = 0x7f0900fd;
        public static int status_pairing = 0x7f0900fe;
        public static int stop = 0x7f0900ff;
        public static int system = 0x7f090101;
        public static int system_summary = 0x7f090102;
        public static int tab_dashboard = 0x7f090104;
        public static int tab_devices = 0x7f090105;
        public static int tab_mixer = 0x7f090106;
        public static int tab_settings = 0x7f090107;
        public static int tab_system = 0x7f090108;
        public static int tab_touchpad = 0x7f090109;
        public static int theme_dark = 0x7f09010b;
        public static int theme_light = 0x7f09010c;
        public static int theme_system = 0x7f09010d;
        public static int touchpad_active = 0x7f090110;
        public static int touchpad_center = 0x7f090111;
        public static int touchpad_hint = 0x7f090112;
        public static int touchpad_hint_pc_mouse = 0x7f090113;
        public static int touchpad_sensitivity = 0x7f090114;
        public static int udp_broadcast = 0x7f090115;
        public static int udp_hint = 0x7f090116;
        public static int unmute = 0x7f090117;
        public static int uptime_short = 0x7f090118;
        public static int vpn_tip = 0x7f090119;
        public static int wake_err_auth = 0x7f09011a;
        public static int wake_err_network = 0x7f09011b;
        public static int wake_err_rate = 0x7f09011c;
        public static int wake_err_server = 0x7f09011d;
        public static int wake_failed = 0x7f09011e;
        public static int wake_pc_btn = 0x7f09011f;
        public static int wake_sending = 0x7f090120;
        public static int wake_waiting = 0x7f090121;
        public static int widget_busy = 0x7f090122;
        public static int widget_cd_muted = 0x7f090123;
        public static int widget_cd_unmuted = 0x7f090124;
        public static int widget_error_generic = 0x7f090125;
        public static int widget_error_not_paired = 0x7f090126;
        public static int widget_error_rejected = 0x7f090127;
        public static int widget_error_unreachable = 0x7f090128;
        public static int widget_hint_toggle = 0x7f090129;
        public static int widget_mute_description = 0x7f09012a;
        public static int widget_mute_label = 0x7f09012b;
        public static int widget_permission_desc = 0x7f09012c;
        public static int widget_permission_label = 0x7f09012d;
        public static int widget_state_muted = 0x7f09012e;
        public static int widget_state_unmuted = 0x7f09012f;
        public static int widget_title = 0x7f090130;
        public static int widget_toast_muted = 0x7f090131;
        public static int widget_toast_unmuted = 0x7f090132;
        public static int widget_toast_volume = 0x7f090133;
        public static int wole_confirm = 0x7f090134;
        public static int wole_host = 0x7f090135;
        public static int wole_incomplete = 0x7f090136;
        public static int wole_not_configured = 0x7f090137;
        public static int wole_port = 0x7f090138;
        public static int wole_remove = 0x7f090139;
        public static int wole_test_bad_token = 0x7f09013a;
        public static int wole_test_fail = 0x7f09013b;
        public static int wole_test_hint = 0x7f09013c;
        public static int wole_test_rate_limited = 0x7f09013d;
        public static int wole_test_server = 0x7f09013e;
        public static int wole_test_woken = 0x7f09013f;
        public static int wole_title = 0x7f090140;
        public static int wole_token = 0x7f090141;
        public static int yes = 0x7f090142;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PhoneControl = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {
        }

        public static int mute_widget_info = 0x7f0c0000;
    }
}
