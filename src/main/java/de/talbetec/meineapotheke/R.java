package de.talbetec.meineapotheke;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int bundled_libs = 0x7f030001;
        public static int country_codes = 0x7f030002;
        public static int load_local_libs = 0x7f030007;
        public static int preferences_front_light_options = 0x7f030008;
        public static int preferences_front_light_values = 0x7f030009;
        public static int qt_libs = 0x7f03000a;
    }

    public static final class color {
        private color() {}

        public static int contents_text = 0x7f060050;
        public static int encode_view = 0x7f06007b;
        public static int possible_result_points = 0x7f060313;
        public static int result_minor_text = 0x7f06031c;
        public static int result_points = 0x7f06031d;
        public static int result_text = 0x7f06031e;
        public static int result_view = 0x7f06031f;
        public static int status_text = 0x7f060326;
        public static int transparent = 0x7f06032f;
        public static int viewfinder_laser = 0x7f060332;
        public static int viewfinder_mask = 0x7f060333;
    }

    public static final class dimen {
        private dimen() {}

        public static int half_padding = 0x7f0700a6;
        public static int standard_padding = 0x7f07032f;
    }

    public static final class drawable {
        private drawable() {}

        public static int checkmark_green = 0x7f080081;
        public static int darkrounded_corner = 0x7f0800ac;
        public static int icon = 0x7f0800c8;
        public static int icon_silhouette = 0x7f0800c9;
        public static int meineapotheke = 0x7f0800e0;
        public static int notification_icon = 0x7f080117;
        public static int rounded_corner = 0x7f08011e;
        public static int share_via_barcode = 0x7f08011f;
    }

    public static final class id {
        private id() {}

        public static int app_picker_list_item_icon = 0x7f090054;
        public static int app_picker_list_item_label = 0x7f090055;
        public static int barcode_image_view = 0x7f09005e;
        public static int barcode_text = 0x7f09005f;
        public static int bookmark_title = 0x7f090066;
        public static int bookmark_url = 0x7f090067;
        public static int btCancel = 0x7f090073;
        public static int btFinish = 0x7f090074;
        public static int camera_view = 0x7f090079;
        public static int contents_supplement_text_view = 0x7f0900a2;
        public static int contents_text_view = 0x7f0900a3;
        public static int decode = 0x7f0900b2;
        public static int decode_failed = 0x7f0900b3;
        public static int decode_succeeded = 0x7f0900b4;
        public static int format_text_view = 0x7f0900f4;
        public static int graphicOverlay = 0x7f0900fd;
        public static int help_contents = 0x7f090102;
        public static int history_detail = 0x7f090106;
        public static int history_title = 0x7f090107;
        public static int image_view = 0x7f090113;
        public static int imvCheckmark = 0x7f090115;
        public static int launch_product_query = 0x7f090124;
        public static int lbNumPrescriptions = 0x7f090126;
        public static int menu_encode = 0x7f09014b;
        public static int menu_help = 0x7f09014c;
        public static int menu_history = 0x7f09014d;
        public static int menu_history_clear_text = 0x7f09014e;
        public static int menu_history_send = 0x7f09014f;
        public static int menu_settings = 0x7f090150;
        public static int menu_share = 0x7f090151;
        public static int meta_text_view = 0x7f090154;
        public static int meta_text_view_label = 0x7f090155;
        public static int page_number_view = 0x7f0901a1;
        public static int preview = 0x7f0901b1;
        public static int preview_view = 0x7f0901b2;
        public static int query_button = 0x7f0901b6;
        public static int query_text_view = 0x7f0901b7;
        public static int quit = 0x7f0901b8;
        public static int restart_preview = 0x7f0901bd;
        public static int result_button_view = 0x7f0901be;
        public static int result_list_view = 0x7f0901bf;
        public static int result_view = 0x7f0901c0;
        public static int return_scan_result = 0x7f0901c1;
        public static int share_app_button = 0x7f0901e0;
        public static int share_bookmark_button = 0x7f0901e1;
        public static int share_clipboard_button = 0x7f0901e2;
        public static int share_contact_button = 0x7f0901e3;
        public static int share_text_view = 0x7f0901e4;
        public static int snippet_view = 0x7f0901f4;
        public static int status_view = 0x7f090209;
        public static int time_text_view = 0x7f09022e;
        public static int topLayout = 0x7f090234;
        public static int type_text_view = 0x7f090242;
        public static int view = 0x7f09024a;
        public static int view2 = 0x7f09024b;
        public static int viewfinder_view = 0x7f090252;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
        public static int app_picker_list_item = 0x7f0c001d;
        public static int barcode_capture = 0x7f0c001e;
        public static int biometrics_activity = 0x7f0c001f;
        public static int bookmark_picker_list_item = 0x7f0c0020;
        public static int capture = 0x7f0c0023;
        public static int encode = 0x7f0c0039;
        public static int help = 0x7f0c003b;
        public static int history_list_item = 0x7f0c003c;
        public static int search_book_contents = 0x7f0c0087;
        public static int search_book_contents_header = 0x7f0c0088;
        public static int search_book_contents_list_item = 0x7f0c0089;
        public static int share = 0x7f0c008d;
    }

    public static final class menu {
        private menu() {}

        public static int capture = 0x7f0e0000;
        public static int encode = 0x7f0e0001;
        public static int history = 0x7f0e0002;
    }

    public static final class raw {
        private raw() {}

        public static int beep = 0x7f100000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;
        public static int app_picker_name = 0x7f11001d;
        public static int bookmark_picker_name = 0x7f11001f;
        public static int bundle_local_qt_libs = 0x7f110026;
        public static int button_add_calendar = 0x7f110027;
        public static int button_add_contact = 0x7f110028;
        public static int button_book_search = 0x7f110029;
        public static int button_cancel = 0x7f11002a;
        public static int button_custom_product_search = 0x7f11002b;
        public static int button_dial = 0x7f11002c;
        public static int button_email = 0x7f11002d;
        public static int button_get_directions = 0x7f11002e;
        public static int button_mms = 0x7f11002f;
        public static int button_ok = 0x7f110030;
        public static int button_open_browser = 0x7f110031;
        public static int button_product_search = 0x7f110032;
        public static int button_search_book_contents = 0x7f110033;
        public static int button_share_app = 0x7f110034;
        public static int button_share_bookmark = 0x7f110035;
        public static int button_share_by_email = 0x7f110036;
        public static int button_share_by_sms = 0x7f110037;
        public static int button_share_clipboard = 0x7f110038;
        public static int button_share_contact = 0x7f110039;
        public static int button_show_map = 0x7f11003a;
        public static int button_sms = 0x7f11003b;
        public static int button_web_search = 0x7f11003c;
        public static int button_wifi = 0x7f11003d;
        public static int contents_contact = 0x7f110075;
        public static int contents_email = 0x7f110076;
        public static int contents_location = 0x7f110077;
        public static int contents_phone = 0x7f110078;
        public static int contents_sms = 0x7f110079;
        public static int contents_text = 0x7f11007a;
        public static int default_notification_channel_id = 0x7f11007d;
        public static int default_web_client_id = 0x7f11007f;
        public static int facebook_app_id = 0x7f110086;
        public static int facebook_client_token = 0x7f110087;
        public static int fatal_error_msg = 0x7f110088;
        public static int fb_login_protocol_scheme = 0x7f110089;
        public static int firebase_database_url = 0x7f110092;
        public static int gcm_defaultSenderId = 0x7f110093;
        public static int google_api_key = 0x7f110097;
        public static int google_app_id = 0x7f110098;
        public static int google_crash_reporting_api_key = 0x7f110099;
        public static int google_storage_bucket = 0x7f11009a;
        public static int history_clear_one_history_text = 0x7f11009c;
        public static int history_clear_text = 0x7f11009d;
        public static int history_email_title = 0x7f11009e;
        public static int history_empty = 0x7f11009f;
        public static int history_empty_detail = 0x7f1100a0;
        public static int history_send = 0x7f1100a1;
        public static int history_title = 0x7f1100a2;
        public static int menu_encode_mecard = 0x7f1100cd;
        public static int menu_encode_vcard = 0x7f1100ce;
        public static int menu_help = 0x7f1100cf;
        public static int menu_history = 0x7f1100d0;
        public static int menu_settings = 0x7f1100d1;
        public static int menu_share = 0x7f1100d2;
        public static int msg_bulk_mode_scanned = 0x7f1100d4;
        public static int msg_camera_framework_bug = 0x7f1100d5;
        public static int msg_default_format = 0x7f1100d6;
        public static int msg_default_meta = 0x7f1100d7;
        public static int msg_default_mms_subject = 0x7f1100d8;
        public static int msg_default_status = 0x7f1100d9;
        public static int msg_default_time = 0x7f1100da;
        public static int msg_default_type = 0x7f1100db;
        public static int msg_encode_contents_failed = 0x7f1100dc;
        public static int msg_google_books = 0x7f1100dd;
        public static int msg_google_product = 0x7f1100de;
        public static int msg_intent_failed = 0x7f1100df;
        public static int msg_redirect = 0x7f1100e0;
        public static int msg_sbc_book_not_searchable = 0x7f1100e1;
        public static int msg_sbc_failed = 0x7f1100e2;
        public static int msg_sbc_no_page_returned = 0x7f1100e3;
        public static int msg_sbc_page = 0x7f1100e4;
        public static int msg_sbc_results = 0x7f1100e5;
        public static int msg_sbc_searching_book = 0x7f1100e6;
        public static int msg_sbc_snippet_unavailable = 0x7f1100e7;
        public static int msg_share_explanation = 0x7f1100e8;
        public static int msg_share_text = 0x7f1100e9;
        public static int msg_sure = 0x7f1100ea;
        public static int msg_unmount_usb = 0x7f1100eb;
        public static int preferences_actions_title = 0x7f110133;
        public static int preferences_auto_focus_title = 0x7f110134;
        public static int preferences_bulk_mode_summary = 0x7f110135;
        public static int preferences_bulk_mode_title = 0x7f110136;
        public static int preferences_copy_to_clipboard_title = 0x7f110137;
        public static int preferences_custom_product_search_summary = 0x7f110138;
        public static int preferences_custom_product_search_title = 0x7f110139;
        public static int preferences_decode_1D_industrial_title = 0x7f11013a;
        public static int preferences_decode_1D_product_title = 0x7f11013b;
        public static int preferences_decode_Aztec_title = 0x7f11013c;
        public static int preferences_decode_Data_Matrix_title = 0x7f11013d;
        public static int preferences_decode_PDF417_title = 0x7f11013e;
        public static int preferences_decode_QR_title = 0x7f11013f;
        public static int preferences_device_bug_workarounds_title = 0x7f110140;
        public static int preferences_disable_continuous_focus_summary = 0x7f110141;
        public static int preferences_disable_continuous_focus_title = 0x7f110142;
        public static int preferences_disable_exposure_title = 0x7f110143;
        public static int preferences_front_light_auto = 0x7f110144;
        public static int preferences_front_light_off = 0x7f110145;
        public static int preferences_front_light_on = 0x7f110146;
        public static int preferences_front_light_summary = 0x7f110147;
        public static int preferences_front_light_title = 0x7f110148;
        public static int preferences_general_title = 0x7f110149;
        public static int preferences_invert_scan_summary = 0x7f11014a;
        public static int preferences_invert_scan_title = 0x7f11014b;
        public static int preferences_name = 0x7f11014c;
        public static int preferences_play_beep_title = 0x7f11014d;
        public static int preferences_remember_duplicates_summary = 0x7f11014e;
        public static int preferences_remember_duplicates_title = 0x7f11014f;
        public static int preferences_result_title = 0x7f110150;
        public static int preferences_scanning_title = 0x7f110151;
        public static int preferences_search_country = 0x7f110152;
        public static int preferences_supplemental_summary = 0x7f110153;
        public static int preferences_supplemental_title = 0x7f110154;
        public static int preferences_try_bsplus = 0x7f110155;
        public static int preferences_try_bsplus_summary = 0x7f110156;
        public static int preferences_vibrate_title = 0x7f110157;
        public static int project_id = 0x7f110158;
        public static int result_address_book = 0x7f11015b;
        public static int result_calendar = 0x7f11015c;
        public static int result_email_address = 0x7f11015d;
        public static int result_geo = 0x7f11015e;
        public static int result_isbn = 0x7f11015f;
        public static int result_product = 0x7f110160;
        public static int result_sms = 0x7f110161;
        public static int result_tel = 0x7f110162;
        public static int result_text = 0x7f110163;
        public static int result_uri = 0x7f110164;
        public static int result_wifi = 0x7f110165;
        public static int sbc_name = 0x7f110166;
        public static int static_init_classes = 0x7f11016e;
        public static int system_libs_prefix = 0x7f110171;
        public static int unsupported_android_version = 0x7f110174;
        public static int use_local_qt_libs = 0x7f110175;
        public static int wifi_changing_network = 0x7f110176;
        public static int wifi_ssid_label = 0x7f110177;
        public static int wifi_type_label = 0x7f110178;
    }

    public static final class style {
        private style() {}

        public static int CaptureTheme = 0x7f12011f;
        public static int ResultButton = 0x7f120156;
        public static int ShareButton = 0x7f1201a6;
    }

    public static final class xml {
        private xml() {}

        public static int analytics = 0x7f140001;
        public static int analytics_global_config = 0x7f140002;
        public static int filepaths = 0x7f140003;
        public static int nfc_tech_list = 0x7f140005;
        public static int preferences = 0x7f140006;
        public static int qtprovider_paths = 0x7f140007;
    }
}
