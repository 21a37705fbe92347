package ai.juliet.runtime;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_action_glow_rings = 2131165305;
        public static int bg_action_gradient = 2131165306;
        public static int bg_bottom_dock = 2131165307;
        public static int bg_button_gradient_purple = 2131165308;
        public static int bg_card_amber = 2131165309;
        public static int bg_card_emerald = 2131165310;
        public static int bg_card_indigo = 2131165311;
        public static int bg_card_magenta = 2131165312;
        public static int bg_chip = 2131165313;
        public static int bg_circle_button = 2131165314;
        public static int bg_execution_aurora = 2131165315;
        public static int bg_pill_capsule = 2131165316;
        public static int bg_sheet = 2131165317;
        public static int ic_attachment = 2131165332;
        public static int ic_back = 2131165333;
        public static int ic_bell = 2131165334;
        public static int ic_bolt = 2131165335;
        public static int ic_check = 2131165342;
        public static int ic_close = 2131165345;
        public static int ic_menu = 2131165350;
        public static int ic_mic = 2131165351;
        public static int ic_more = 2131165352;
        public static int ic_pause = 2131165357;
        public static int ic_plus = 2131165358;
        public static int ic_shield = 2131165360;
        public static int ic_sparkle = 2131165361;
        public static int ic_volume = 2131165362;

        private drawable() {}
    }

    public static final class id {
        public static int badge_capsule = 2131230801;
        public static int bottom_dock_container = 2131230808;
        public static int btn_audio_toggle = 2131230810;
        public static int btn_dialog_save_key = 2131230811;
        public static int btn_dialog_test_key = 2131230812;
        public static int btn_dock_action = 2131230813;
        public static int btn_dock_attach = 2131230814;
        public static int btn_dock_plus = 2131230815;
        public static int btn_exec_back = 2131230816;
        public static int btn_exec_more = 2131230817;
        public static int btn_exec_pause = 2131230818;
        public static int btn_exec_pulse_indicator = 2131230819;
        public static int btn_exec_stop = 2131230820;
        public static int btn_get_gemini_key = 2131230821;
        public static int btn_get_groq_key = 2131230822;
        public static int btn_hub_close = 2131230823;
        public static int btn_hub_legal = 2131230824;
        public static int btn_open_hub = 2131230825;
        public static int btn_sheet_close = 2131230826;
        public static int btn_sheet_execute = 2131230827;
        public static int btn_sheet_send_busy = 2131230828;
        public static int card_hub_a11y = 2131230831;
        public static int card_hub_groq = 2131230832;
        public static int card_hub_notif = 2131230833;
        public static int card_hub_safety = 2131230834;
        public static int chip_busy_whatsapp = 2131230844;
        public static int chip_callback_whatsapp = 2131230845;
        public static int chip_camera = 2131230846;
        public static int chip_chrome = 2131230847;
        public static int chip_instagram = 2131230848;
        public static int chip_maps = 2131230849;
        public static int chip_open_whatsapp = 2131230850;
        public static int chip_safety_shield = 2131230851;
        public static int chip_send_photo = 2131230852;
        public static int chip_shopkeeper = 2131230853;
        public static int chip_summarize = 2131230854;
        public static int chip_telegram_reached = 2131230855;
        public static int chip_wifi = 2131230856;
        public static int chip_youtube = 2131230857;
        public static int chip_yt_music = 2131230858;
        public static int edit_dialog_gemini_key = 2131230908;
        public static int edit_dialog_groq_key = 2131230909;
        public static int edit_goal_input = 2131230910;
        public static int edit_preset_contact_name = 2131230911;
        public static int edit_sheet_prompt = 2131230913;
        public static int exec_info_container = 2131230922;
        public static int exec_top_bar = 2131230923;
        public static int exec_waveform_view = 2131230924;
        public static int layout_assistant = 2131230973;
        public static int layout_execution = 2131230974;
        public static int layout_gemini_config = 2131230975;
        public static int layout_groq_config = 2131230976;
        public static int layout_hub = 2131230977;
        public static int layout_offline_config = 2131230978;
        public static int orb_view = 2131231076;
        public static int preset_callback = 2131231093;
        public static int preset_injection = 2131231094;
        public static int preset_shopkeeper = 2131231095;
        public static int preset_telegram = 2131231096;
        public static int root_layout = 2131231109;
        public static int spinner_dialog_gemini_model = 2131231148;
        public static int spinner_dialog_model = 2131231149;
        public static int spinner_dialog_provider = 2131231150;
        public static int top_bar = 2131231207;
        public static int tv_dialog_groq_status = 2131231220;
        public static int tv_exec_goal = 2131231221;
        public static int tv_exec_header_title = 2131231222;
        public static int tv_exec_status = 2131231223;
        public static int tv_exec_step_logs = 2131231224;
        public static int tv_exec_timer = 2131231225;
        public static int tv_hub_a11y_status = 2131231226;
        public static int tv_hub_diagnostics = 2131231227;
        public static int tv_hub_groq_status = 2131231228;
        public static int tv_hub_notif_status = 2131231229;
        public static int tv_hub_safety_status = 2131231230;
        public static int tv_sheet_mode_badge = 2131231231;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int dialog_groq_config = 2131427373;
        public static int layout_tool_sheet = 2131427376;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Juliet = 2131755559;

        private style() {}
    }

    public static final class string {
        public static int accessibility_service_description = 2131689499;
        public static int accessibility_service_label = 2131689500;
        public static int app_name = 2131689502;

        private string() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131886080;

        private xml() {}
    }
}
