package com.mellario.payjar;

public final class R {

    public static final class anim {
        public static final int sm_bank_info_scale = 2130968576;
        public static final int sm_cycle_7 = 2130968577;
        public static final int sm_image_scale = 2130968578;
        public static final int sm_popup_enter = 2130968579;
        public static final int sm_popup_exit = 2130968580;
        public static final int sm_shake = 2130968581;
    }

    public static final class color {
        public static final int back_button_focus = 2131099665;
        public static final int back_button_normal = 2131099663;
        public static final int back_button_shadow_focus = 2131099666;
        public static final int back_button_shadow_normal = 2131099664;
        public static final int dialog_transparent_background = 2131099649;
        public static final int green = 2131099650;
        public static final int input_edit_content = 2131099654;
        public static final int input_edit_hint = 2131099653;
        public static final int input_hint = 2131099652;
        public static final int input_title = 2131099651;
        public static final int query_list_even_bg = 2131099657;
        public static final int query_list_item_1 = 2131099659;
        public static final int query_list_item_2 = 2131099660;
        public static final int query_list_item_3 = 2131099661;
        public static final int query_list_item_4 = 2131099662;
        public static final int query_list_odd_bg = 2131099658;
        public static final int tab_font = 2131099656;
        public static final int transparent_background = 2131099648;
        public static final int user_hint = 2131099655;
    }

    public static final class dimen {
        public static final int bottom_tab_font_size = 2131165185;
        public static final int bottom_tab_padding_drawable = 2131165187;
        public static final int bottom_tab_padding_up = 2131165186;
        public static final int button_height = 2131165184;
        public static final int switch_logo_bottom_padding = 2131165188;
    }

    public static final class drawable {
        public static final int sm_auth_btn_bg_gray = 2130837507;
        public static final int sm_auth_btn_bg_normal = 2130837508;
        public static final int sm_auth_btn_bg_select = 2130837509;
        public static final int sm_auth_button = 2130837510;
        public static final int sm_close_btn = 2130837511;
        public static final int sm_close_btn_normal = 2130837512;
        public static final int sm_close_btn_select = 2130837513;
        public static final int sm_pay_bg = 2130837514;
        public static final int sm_pay_comfirm_button = 2130837515;
        public static final int sm_pay_comfirm_normal = 2130837516;
        public static final int sm_pay_comfirm_selected = 2130837517;
        public static final int sm_phone = 2130837518;
    }

    public static final class id {
        public static final int auth_btn = 2131296269;
        public static final int cancel_btn = 2131296272;
        public static final int comfirm_btn = 2131296283;
        public static final int hint_progressBar = 2131296280;
        public static final int iv_user_phone = 2131296270;
        public static final int main_sky_pay_button_ll = 2131296282;
        public static final int main_sky_pay_button_rl = 2131296281;
        public static final int main_sky_pay_inside_ll = 2131296267;
        public static final int main_sky_pay_ll = 2131296265;
        public static final int main_sky_pay_middle_inside_rl = 2131296276;
        public static final int main_sky_pay_middle_rl = 2131296273;
        public static final int main_sky_pay_rl = 2131296266;
        public static final int main_sky_pay_sv = 2131296274;
        public static final int main_sky_pay_sv_ll = 2131296275;
        public static final int main_sky_pay_top_rl = 2131296268;
        public static final int main_sm_sky_pay_fl = 2131296264;
        public static final int pay_progressBar = 2131296277;
        public static final int tv_cp_hint = 2131296278;
        public static final int tv_hint = 2131296279;
        public static final int tv_user_phone = 2131296271;
    }

    public static final class layout {
        public static final int main_sm_sky_pay = 2130903042;
    }

    public static final class string {
        public static final int APP_INFO_ERROR_HINT = 2131034145;
        public static final int ENTER_CHARGE_CENTER_WAITING_HINT = 2131034146;
        public static final int ERROR_DIALOG_TITLE = 2131034143;
        public static final int GET_DATA_TIMROUT_HINT = 2131034149;
        public static final int GET_DATA_WAITING_HINT = 2131034148;
        public static final int GRID_UNABLE_HINT = 2131034147;
        public static final int HELP_ACTIVITY_TITLE = 2131034158;
        public static final int INPUT_NULL_AMOUNT_HINT = 2131034152;
        public static final int INPUT_NULL_CARD_ERROR_HINT = 2131034153;
        public static final int INPUT_NULL_CONFIRM_INFO_ERROR_HINT = 2131034166;
        public static final int INPUT_NULL_ERROR_HINT = 2131034150;
        public static final int INPUT_WRONG_AREA_LENTH_ERROR_HINT = 2131034164;
        public static final int INPUT_WRONG_BANKCARD_LENTH_ERROR_HINT = 2131034161;
        public static final int INPUT_WRONG_CARD_LENTH_ERROR_HINT = 2131034154;
        public static final int INPUT_WRONG_ID_LENTH_ERROR_HINT = 2131034163;
        public static final int INPUT_WRONG_LENTH_ERROR_HINT = 2131034151;
        public static final int INPUT_WRONG_NAME_LENTH_ERROR_HINT = 2131034162;
        public static final int INPUT_WRONG_PASSWORD_LENTH_ERROR_HINT = 2131034155;
        public static final int INPUT_WRONG_PHONE_LENTH_ERROR_HINT = 2131034165;
        public static final int QUERY_HISTORY_NULL = 2131034159;
        public static final int QUERY_POPUP_TITLE = 2131034144;
        public static final int STRING_HINT_CANCEL = 2131034122;
        public static final int STRING_HINT_CHANNEL_INFO_ERROR = 2131034134;
        public static final int STRING_HINT_CONFIRM = 2131034121;
        public static final int STRING_HINT_EXIT = 2131034123;
        public static final int STRING_HINT_FAILED = 2131034142;
        public static final int STRING_HINT_FIRST_CONFIRM = 2131034136;
        public static final int STRING_HINT_FORCE_DOWNLOAD_ERROR = 2131034135;
        public static final int STRING_HINT_GET_CHANNEL = 2131034131;
        public static final int STRING_HINT_IS_PAYING_ERROR = 2131034130;
        public static final int STRING_HINT_NETWORK_ERROR = 2131034132;
        public static final int STRING_HINT_NO_MEM_ERROR = 2131034129;
        public static final int STRING_HINT_NO_NETWORK_ERROR = 2131034127;
        public static final int STRING_HINT_NO_SIM_ERROR = 2131034128;
        public static final int STRING_HINT_ORDER_INFO_ERROR_CODE = 2131034125;
        public static final int STRING_HINT_ORDER_INFO_LEGAL_ERROR = 2131034126;
        public static final int STRING_HINT_SENDING_SMS = 2131034137;
        public static final int STRING_HINT_SERVER_RET_ERROR = 2131034133;
        public static final int STRING_HINT_SET_MOBILE_DATA_FAILED = 2131034139;
        public static final int STRING_HINT_SIMULATE_PAY_TIP = 2131034140;
        public static final int STRING_HINT_SUCCESS = 2131034141;
        public static final int STRING_HINT_SYN_DATA = 2131034138;
        public static final int STRING_PAY_FAILED = 2131034124;
        public static final int SUBMIT_FAILED = 2131034156;
        public static final int SUBMIT_SUCCESS = 2131034157;
        public static final int TEXT_INFO_NULL_ERROR = 2131034160;
        public static final int app_name = 2131034112;
        public static final int day = 2131034118;
        public static final int month = 2131034120;
        public static final int week = 2131034119;
    }

    public static final class style {
        public static final int PopupAnimation = 2131230722;
        public static final int back_button_normal = 2131230724;
        public static final int dialog = 2131230723;
        public static final int mytheme = 2131230720;
        public static final int transparent = 2131230721;
    }
}
