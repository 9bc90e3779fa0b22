package com.zallaro.printservice;

public final class R {
  private R() {}

  public static final class color {

    public static int accent = 0x7f050019;

    public static int background_light = 0x7f050020;

    public static int bg_app = 0x7f050023;

    public static int black = 0x7f050024;

    public static int card_bg = 0x7f050033;

    public static int card_stroke = 0x7f050034;

    public static int gradient_bg_end = 0x7f050072;

    public static int gradient_bg_start = 0x7f050073;

    public static int gradient_header_end = 0x7f050074;

    public static int gradient_header_start = 0x7f050075;

    public static int primary = 0x7f050306;

    public static int primary_dark = 0x7f050307;

    public static int primary_light = 0x7f05030a;

    public static int status_offline = 0x7f050317;

    public static int status_online = 0x7f050318;

    public static int status_unknown = 0x7f050319;

    public static int text_dark = 0x7f050320;

    public static int text_hint = 0x7f050321;

    public static int text_label = 0x7f050322;

    public static int text_light = 0x7f050323;

    public static int text_on_pink = 0x7f050324;

    public static int text_primary = 0x7f050325;

    public static int text_secondary = 0x7f050326;

    public static int white = 0x7f050329;

    private color() {}
  }

  public static final class drawable {

    public static int btn_dark_secondary = 0x7f07007d;

    public static int btn_pink_gradient = 0x7f07007e;

    public static int button_glass_secondary = 0x7f070083;

    public static int button_gradient_accent = 0x7f070084;

    public static int button_gradient_primary = 0x7f070085;

    public static int button_gradient_secondary = 0x7f070086;

    public static int button_gradient_success = 0x7f070087;

    public static int button_outline_pink = 0x7f070088;

    public static int button_printer_item = 0x7f070089;

    public static int button_reset_printer = 0x7f07008a;

    public static int card_background = 0x7f07008b;

    public static int card_glass = 0x7f07008c;

    public static int circle_dark_alpha = 0x7f07008d;

    public static int circle_white_alpha = 0x7f07008e;

    public static int edit_text_background = 0x7f0700a7;

    public static int gradient_background = 0x7f0700aa;

    public static int header_background = 0x7f0700ab;

    public static int ic_barcode = 0x7f0700ae;

    public static int ic_check_circle = 0x7f0700b5;

    public static int ic_clear_ticket = 0x7f0700b7;

    public static int ic_edit = 0x7f0700b9;

    public static int ic_globe = 0x7f0700ba;

    public static int ic_info = 0x7f0700bb;

    public static int ic_launcher = 0x7f0700bd;

    public static int ic_launcher_background = 0x7f0700be;

    public static int ic_launcher_foreground = 0x7f0700bf;

    public static int ic_launcher_logo = 0x7f0700c0;

    public static int ic_link = 0x7f0700c1;

    public static int ic_pdf = 0x7f0700c9;

    public static int ic_printer = 0x7f0700ca;

    public static int ic_scan_wifi = 0x7f0700cb;

    public static int ic_settings = 0x7f0700cd;

    public static int input_background = 0x7f0700ce;

    public static int logo_zallaro = 0x7f0700cf;

    public static int personal_ticket_preview_background = 0x7f070118;

    public static int pill_connected = 0x7f070119;

    public static int pill_dark_alpha = 0x7f07011a;

    public static int pill_disconnected = 0x7f07011b;

    public static int pill_white = 0x7f07011c;

    public static int status_indicator = 0x7f07011e;

    private drawable() {}
  }

  public static final class font {

    public static int rubik_bold = 0x7f080000;

    public static int rubik_light = 0x7f080001;

    public static int rubik_regular = 0x7f080002;

    private font() {}
  }

  public static final class id {

    public static int actions_card = 0x7f090045;

    public static int btn_copy_device_id = 0x7f09006b;

    public static int btn_zallaro_setup_home = 0x7f09006c;

    public static int btn_info = 0x7f09006d;

    public static int btn_nav_device = 0x7f09006e;

    public static int btn_nav_history = 0x7f09006f;

    public static int btn_nav_pdf = 0x7f090070;

    public static int btn_nav_printer = 0x7f090071;

    public static int btn_nav_ticket = 0x7f090072;

    public static int btn_partner_hub = 0x7f090073;

    public static int btn_personal_ticket_clear = 0x7f090074;

    public static int btn_personal_ticket_preview_fullscreen = 0x7f090075;

    public static int btn_personal_ticket_print = 0x7f090076;

    public static int btn_personal_ticket_reset_sizes = 0x7f090077;

    public static int btn_print_pdf = 0x7f090078;

    public static int btn_printer_setup = 0x7f090079;

    public static int btn_save_printer_name_home = 0x7f09007a;

    public static int btn_scan_wifi = 0x7f09007b;

    public static int btn_verify = 0x7f09007c;

    public static int device_card = 0x7f0900b1;

    public static int device_link_icon = 0x7f0900b2;

    public static int et_gateway = 0x7f0900d1;

    public static int et_ip = 0x7f0900d2;

    public static int et_personal_ticket_message = 0x7f0900d3;

    public static int et_personal_ticket_signature_brand = 0x7f0900d4;

    public static int et_personal_ticket_signature_extra = 0x7f0900d5;

    public static int et_printer_name_home = 0x7f0900d6;

    public static int et_subnet = 0x7f0900d7;

    public static int history_card = 0x7f0900f7;

    public static int iv_personal_ticket_preview = 0x7f09010c;

    public static int ll_history_container = 0x7f09011a;

    public static int logo_zallaro_home = 0x7f09011c;

    public static int main_content_container = 0x7f09011f;

    public static int personal_ticket_card = 0x7f09018c;

    public static int pill_status = 0x7f09018d;

    public static int printer_card = 0x7f090195;

    public static int quick_nav = 0x7f090198;

    public static int root_scroll = 0x7f0901a3;

    public static int seek_personal_ticket_message_size = 0x7f0901bb;

    public static int seek_personal_ticket_signature_size = 0x7f0901bc;

    public static int status_connection = 0x7f0901e4;

    public static int status_connection_icon = 0x7f0901e5;

    public static int status_printer = 0x7f0901e6;

    public static int sw_dhcp = 0x7f0901ec;

    public static int tv_device_id = 0x7f09021c;

    public static int tv_device_status = 0x7f09021d;

    public static int tv_no_history = 0x7f09021e;

    public static int tv_personal_ticket_counter = 0x7f09021f;

    public static int tv_personal_ticket_message_size = 0x7f090220;

    public static int tv_personal_ticket_preview_hint = 0x7f090221;

    public static int tv_personal_ticket_signature = 0x7f090222;

    public static int tv_personal_ticket_signature_size = 0x7f090223;

    public static int tv_printer_details = 0x7f090224;

    private id() {}
  }

  public static final class layout {

    public static int activity_main = 0x7f0c001c;

    public static int dialog_set_ip = 0x7f0c002f;

    private layout() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {}
  }

  public static final class string {

    public static int app_name = 0x7f11001c;

    public static int connection_failed = 0x7f110041;

    public static int default_web_client_id = 0x7f110044;

    public static int gcm_defaultSenderId = 0x7f11004e;

    public static int google_api_key = 0x7f11004f;

    public static int google_app_id = 0x7f110050;

    public static int google_crash_reporting_api_key = 0x7f110051;

    public static int google_storage_bucket = 0x7f110052;

    public static int network_unavailable = 0x7f1100ba;

    public static int permissions_required = 0x7f1100c1;

    public static int print_error = 0x7f1100c3;

    public static int print_success = 0x7f1100c4;

    public static int printer_discovery = 0x7f1100c5;

    public static int printer_not_found = 0x7f1100c6;

    public static int printer_settings = 0x7f1100c7;

    public static int project_id = 0x7f1100c8;

    public static int select_printer = 0x7f1100cd;

    private string() {}
  }

  public static final class style {

    public static int AppDialogTheme = 0x7f12000b;

    public static int GlassEditText = 0x7f120124;

    public static int SectionLabel = 0x7f120177;

    public static int Theme_ZallaroPrintService = 0x7f12024a;

    private style() {}
  }

  public static final class xml {

    public static int printservice = 0x7f140001;

    private xml() {}
  }
}
