package com.pelvelix.schedule;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2130968577;
        public static int day_cell = 2130968578;
        public static int item_shift_row = 2130968581;
        public static int activity_cycle_setup = 2130968576;
        public static int dialog_about = 2130968579;
        public static int view_calendar = 2130968582;
        public static int dialog_about_brief = 2130968580;
        public static int widget_5x1 = 2130968583;
        public static int widget_day_item = 2130968584;
        public static int widget_day_item_highlight = 2130968585;

        private layout() {}
    }
    public static final class id {
        public static int calendar_header = 2130903052;
        public static int weekday_row = 2130903097;
        public static int day_grid = 2130903061;
        public static int day_sub = 2130903063;
        public static int tv_date_month = 2130903091;
        public static int return_today_text = 2130903074;
        public static int detail_date_text = 2130903064;
        public static int detail_shift_text = 2130903066;
        public static int tv_summary = 2130903096;
        public static int note_row = 2130903070;
        public static int detail_note_text = 2130903065;
        public static int btn_add_shift = 2130903040;
        public static int shift_list = 2130903085;
        public static int shift_name_text = 2130903086;
        public static int shift_time_text = 2130903087;
        public static int shift_color_dot = 2130903081;
        public static int shift_edit_btn = 2130903083;
        public static int shift_delete_btn = 2130903082;
        public static int day_cell_root = 2130903059;
        public static int day_number = 2130903062;
        public static int shift_label = 2130903084;
        public static int btn_widget_settings = 2130903051;
        public static int widget_btn_settings = 2130903098;
        public static int widget_title_bar = 2130903105;
        public static int widget_title_en = 2130903106;
        public static int widget_days = 2130903101;
        public static int widget_week = 2130903107;
        public static int widget_day = 2130903100;
        public static int widget_shift = 2130903103;
        public static int widget_stroke = 2130903104;
        public static int widget_cell = 2130903099;
        public static int widget_root = 2130903102;

        public static int calendar_scroll = 2130903054;
        public static int calendar_panel = 2130903053;
        public static int day_detail_card = 2130903060;
        public static int fab_edit = 2130903067;
        public static int header_dog = 2130903068;
        public static int screen_container = 2130903079;
        public static int tv_round_count = 2130903092;
        public static int tv_shift_count = 2130903095;
        public static int round_list = 2130903077;
        public static int btn_back = 2130903042;
        public static int btn_date_prev = 2130903044;
        public static int btn_date_next = 2130903043;
        public static int btn_start_date = 2130903050;
        public static int btn_end_date = 2130903045;
        public static int btn_scope_pick = 2130903049;
        public static int cb_var_workday = 2130903058;
        public static int cb_var_weekend = 2130903057;
        public static int cb_var_holiday = 2130903055;
        public static int cb_var_specific = 2130903056;
        public static int btn_apply_config = 2130903041;
        public static int btn_load_config = 2130903046;
        public static int btn_save_config = 2130903048;
        public static int btn_reset_default = 2130903047;
        public static int rg_range_type = 2130903075;
        public static int rb_month = 2130903072;
        public static int rb_year = 2130903073;
        public static int rb_custom = 2130903071;
        public static int month_text = 2130903069;
        public static int year_text = 2130903108;
        public static int selected_date_grid = 2130903080;
        public static int specific_date_grid = 2130903088;
        public static int stat_grid = 2130903089;
        public static int stat_title = 2130903090;
        public static int root_layout = 2130903076;
        public static int scheduled_dates_box = 2130903078;
        public static int tv_scheduled_title = 2130903093;
        public static int tv_selected_dates_hint = 2130903094;

        private id() {}
    }
    public static final class drawable {
        public static int ic_launcher_foreground_png = 2130837527;
        public static int ic_launcher_legacy_png = 2130837528;
        public static int ic_launcher_background = 2130837526;
        public static int ic_spark_white = 2130837530;
        public static int ic_plus = 2130837529;
        public static int day_selected_bg = 2130837507;
        public static int fab_bg = 2130837521;
        public static int soft_green_bg = 2130837533;
        public static int widget_bg = 2130837534;
        public static int widget_title_bar = 2130837560;
        public static int widget_cell_today = 2130837540;
        public static int widget_cell_tomorrow = 2130837541;
        public static int widget_cell_transparent = 2130837542;
        public static int widget_schedule_title = 2130837544;
        public static int widget_ic_settings = 2130837543;

        // 桌面小组件：描边
        public static int widget_stroke_w1_a0 = 2130837545;
        public static int widget_stroke_w1_a1 = 2130837546;
        public static int widget_stroke_w1_a2 = 2130837547;
        public static int widget_stroke_w1_a3 = 2130837548;
        public static int widget_stroke_w1_a4 = 2130837549;
        public static int widget_stroke_w2_a0 = 2130837550;
        public static int widget_stroke_w2_a1 = 2130837551;
        public static int widget_stroke_w2_a2 = 2130837552;
        public static int widget_stroke_w2_a3 = 2130837553;
        public static int widget_stroke_w2_a4 = 2130837554;
        public static int widget_stroke_w3_a0 = 2130837555;
        public static int widget_stroke_w3_a1 = 2130837556;
        public static int widget_stroke_w3_a2 = 2130837557;
        public static int widget_stroke_w3_a3 = 2130837558;
        public static int widget_stroke_w3_a4 = 2130837559;

        public static int calendar_panel_bg = 2130837504;
        public static int header_scene = 2130837522;
        public static int card_bg = 2130837505;
        public static int dog_avatar = 2130837508;
        public static int dog_kiss_00 = 2130837509;
        public static int dog_kiss_08 = 2130837517;
        public static int dog_kiss_07 = 2130837516;
        public static int dog_kiss_06 = 2130837515;
        public static int dog_kiss_05 = 2130837514;
        public static int dog_kiss_04 = 2130837513;
        public static int dog_kiss_03 = 2130837512;
        public static int dog_kiss_02 = 2130837511;
        public static int dog_kiss_01 = 2130837510;
        public static int dog_kiss_09 = 2130837518;
        public static int widget_bg_20 = 2130837536;
        public static int widget_bg_80 = 2130837539;
        public static int widget_bg_60 = 2130837538;
        public static int widget_bg_40 = 2130837537;
        public static int widget_bg_0 = 2130837535;
        public static int dog_kiss_static = 2130837520;
        public static int dog_kiss_anim = 2130837519;
        public static int ic_arrow_right = 2130837523;
        public static int ic_edit = 2130837525;
        public static int primary_action_bg = 2130837531;
        public static int circle_green_bg = 2130837506;
        public static int secondary_action_bg = 2130837532;
        public static int ic_bell = 2130837524;

        private drawable() {}
    }
    public static final class mipmap { public static int ic_launcher = 2131034112; public static int ic_launcher_round = 2131034113; private mipmap() {} }
    public static final class string {
        public static int app_name = 2131099650;
        public static int back_today = 2131099651;
        public static int add_shift = 2131099649;
        public static int no_shift = 2131099652;
        public static int add_note = 2131099648;
        public static int widget_description = 2131099653;

        private string() {}
    }
    public static final class style { public static int AppTheme = 2131165184; private style() {} }
    public static final class xml {
        public static int appwidget_info = 2131230720;

        private xml() {}
    }
    public static final class color {
        public static int green_primary = 2130771969;
        public static int text_dark = 2130771971;
        public static int text_gray = 2130771972;
        public static int white = 2130771973;
        public static int orange = 2130771970;
        public static int cb_green = 2130771968;

        private color() {}
    }
}
