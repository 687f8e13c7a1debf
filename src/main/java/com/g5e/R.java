package com.g5e;

/** Auto-generated resource references */
public final class R {

    public static final class style {
        public static final int NotificationText         = 0x7f050000;
        public static final int NotificationTextShadow   = 0x7f050001;
        public static final int NotificationTitle        = 0x7f050002;
        public static final int ButtonBackground         = 0x7f050003;
    }

    public static final class string {
        public static final int notification_download_complete          = 0x7f040000;
        public static final int notification_download_failed            = 0x7f040001;
        public static final int notification_time_remaining             = 0x7f040002;
        public static final int state_unknown                           = 0x7f040003;
        public static final int state_idle                              = 0x7f040004;
        public static final int state_fetching_url                      = 0x7f040005;
        public static final int state_connecting                        = 0x7f040006;
        public static final int state_downloading                       = 0x7f040007;
        public static final int state_completed                         = 0x7f040008;
        public static final int state_paused_network_unavailable        = 0x7f040009;
        public static final int state_paused_network_setup_failure      = 0x7f04000a;
        public static final int state_paused_by_request                 = 0x7f04000b;
        public static final int state_paused_need_cellular_permission   = 0x7f04000c;
        public static final int state_paused_wifi_disabled              = 0x7f04000d;
        public static final int state_paused_roaming                    = 0x7f04000e;
        public static final int state_paused_sdcard_unavailable         = 0x7f04000f;
        public static final int state_failed_unlicensed                 = 0x7f040010;
        public static final int state_failed_fetching_url               = 0x7f040011;
        public static final int state_failed_sdcard_full                = 0x7f040012;
        public static final int state_failed_cancelled                  = 0x7f040013;
        public static final int state_failed                            = 0x7f040014;
        public static final int text_paused_cellular                    = 0x7f040015;
        public static final int text_button_resume_cellular             = 0x7f040016;
        public static final int text_button_wifi_settings               = 0x7f040017;
        public static final int text_close                              = 0x7f040018;
        public static final int text_button_yes                         = 0x7f040019;
        public static final int text_button_no                          = 0x7f04001a;
        public static final int text_button_cancel                      = 0x7f04001b;

        public static final int offers_text1          = 0x7f040025;
        public static final int offers_text2          = 0x7f040026;
        public static final int zong                  = 0x7f040023;
        public static final int logtag                = 0x7f040024;

        public static final int exit_prompt_text      = 0x7f040020;
        public static final int exit_prompt_yes       = 0x7f040021;
        public static final int exit_prompt_no        = 0x7f040022;

        public static final int exit_text             = 0x7f04001f;
        public static final int resume_text           = 0x7f04001e;

        public static final int app_name              = 0x7f04001c;
        public static final int app_name_full         = 0x7f04001d;

        public static final int free                  = 0x7f040027;
        public static final int earn_flames           = 0x7f040028;
        public static final int buy_flames            = 0x7f040029;
        public static final int buy_amount            = 0x7f04002a;
        public static final int currency_flames       = 0x7f04002b;

        public static final int do_purchase_now       = 0x7f04002f;
        public static final int accept_offer          = 0x7f04002c;
        public static final int more_offers           = 0x7f04002d;
        public static final int no_connection         = 0x7f04002e;
    }

    public static final class layout {
        public static final int status_bar_ongoing_event_progress_bar = 0x7f030000;
        public static final int wings = 0x7f030001;
    }

    public static final class id {
        public static final int appIcon            = 0x7f070000;
        public static final int progress_text      = 0x7f070001;
        public static final int title              = 0x7f070002;
        public static final int time_remaining     = 0x7f070003;
        public static final int progress_bar_frame = 0x7f070004;
        public static final int progress_bar       = 0x7f070005;
        public static final int description        = 0x7f070006;
        public static final int paused_text        = 0x7f070007;
        public static final int layout_wings       = 0x7f070008;
    }

    public static final class drawable {
        public static final int icon                              = 0x7f020000;
        public static final int logo                              = 0x7f020001;
        public static final int wings                             = 0x7f020002;
    }

    public final static class color {
        public static final int CodeEntry          = 0x7f060000;
        public static final int error_message      = 0x7f060001;
        public static final int black              = 0x7f060002;
        public static final int white              = 0x7f060003;
        public static final int yellow_bright      = 0x7f060004;
        public static final int yellow_dark        = 0x7f060005;
    }

    public static final class attr {
    }
}
