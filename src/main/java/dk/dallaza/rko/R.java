package dk.dallaza.rko;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int alpha_flash = 0x7f01000c;
        public static int fade_in = 0x7f010019;
        public static int fade_out = 0x7f01001a;
        public static int popup_options_menu_enter = 0x7f01001c;
        public static int popup_options_menu_exit = 0x7f01001d;
        public static int textview_appear_in_left = 0x7f01001e;
        public static int textview_appear_in_right = 0x7f01001f;
        public static int view_transition_in_left = 0x7f010020;
        public static int view_transition_out_right = 0x7f010021;

        private anim() {
        }
    }

    public static final class array {
        public static int download_pref_entries = 0x7f030000;
        public static int download_pref_values = 0x7f030001;
        public static int scan_pref_entries = 0x7f030002;
        public static int scan_pref_values = 0x7f030003;

        private array() {
        }
    }

    public static final class attr {
        public static int bufferingImage = 0x7f04003a;

        private attr() {
        }
    }

    public static final class color {
        public static int black = 0x7f060021;
        public static int header = 0x7f060034;
        public static int light_blue_accent = 0x7f060037;
        public static int list_bg = 0x7f060038;
        public static int list_bg_playing = 0x7f060039;
        public static int list_caption = 0x7f06003a;
        public static int list_divider = 0x7f06003b;
        public static int list_title = 0x7f06003c;
        public static int media_button_icon_color = 0x7f060049;
        public static int media_button_outline_color = 0x7f06004a;
        public static int navigation_bar_color = 0x7f06004b;
        public static int notificationBackground = 0x7f06004c;
        public static int notification_text_color = 0x7f060050;
        public static int now_playing_bg = 0x7f060051;
        public static int transparent = 0x7f060068;
        public static int white = 0x7f06006b;

        private color() {
        }
    }

    public static final class dimen {
        public static int bottom_bar_text_size = 0x7f070051;
        public static int close_button_bottom_margin = 0x7f070052;
        public static int comment_scroller_text_size = 0x7f070053;
        public static int comments_scroller_fading_edge_size = 0x7f070054;
        public static int fetching_comments_text_size = 0x7f070061;
        public static int notification_text_size_large = 0x7f070079;
        public static int notification_text_size_small = 0x7f07007a;
        public static int now_playing_bottom_extra_space = 0x7f07007d;
        public static int now_playing_space_scroll_up_to_art = 0x7f07007e;
        public static int now_playing_space_up_to_scroller = 0x7f07007f;
        public static int now_playing_vote_launcher_top_margin = 0x7f070080;
        public static int page_info_bar_text_size = 0x7f070081;
        public static int player_now_playing_shortcut_size = 0x7f070082;
        public static int track_item_file_info_text_size = 0x7f07008f;
        public static int track_item_header_text_size = 0x7f070090;
        public static int track_item_text_size = 0x7f070091;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int about_title_gradient = 0x7f08005d;
        public static int alert_dialog_gradient_bg = 0x7f08005e;
        public static int blue_media_button = 0x7f08005f;
        public static int blue_media_button_disabled_bg = 0x7f080060;
        public static int blue_media_button_normal_bg = 0x7f080061;
        public static int blue_media_button_pressed_bg = 0x7f080062;
        public static int bottom_bar_gradient = 0x7f080063;
        public static int glass_overlay = 0x7f08006c;
        public static int green_media_button = 0x7f08006d;
        public static int green_media_button_normal_bg = 0x7f08006e;
        public static int green_media_button_pressed_bg = 0x7f08006f;
        public static int help_shortcut = 0x7f080070;
        public static int ic_account = 0x7f080071;
        public static int ic_account_not_filled = 0x7f080072;
        public static int ic_artist = 0x7f080073;
        public static int ic_cbm_logo = 0x7f08007a;
        public static int ic_chevron_double_left = 0x7f08007b;
        public static int ic_chevron_double_right = 0x7f08007c;
        public static int ic_chevron_left = 0x7f08007d;
        public static int ic_chevron_right = 0x7f08007e;
        public static int ic_close = 0x7f08007f;
        public static int ic_cloud_download = 0x7f080080;
        public static int ic_cloud_outline = 0x7f080081;
        public static int ic_delete = 0x7f080082;
        public static int ic_dots_vertical = 0x7f080083;
        public static int ic_download = 0x7f080084;
        public static int ic_file_download_done = 0x7f080085;
        public static int ic_folder_download = 0x7f080086;
        public static int ic_headphones = 0x7f080087;
        public static int ic_home = 0x7f080088;
        public static int ic_info = 0x7f080089;
        public static int ic_launcher = 0x7f08008a;
        public static int ic_login = 0x7f08008b;
        public static int ic_logout = 0x7f08008c;
        public static int ic_magnify = 0x7f08008d;
        public static int ic_music = 0x7f08008e;
        public static int ic_music_note = 0x7f08008f;
        public static int ic_offline = 0x7f080090;
        public static int ic_pause = 0x7f080091;
        public static int ic_play = 0x7f080092;
        public static int ic_refresh = 0x7f080093;
        public static int ic_settings = 0x7f080094;
        public static int ic_sort = 0x7f080095;
        public static int ic_stat_notify_playing = 0x7f080096;
        public static int ic_stop = 0x7f080097;
        public static int ic_visibility_off = 0x7f080098;
        public static int ic_visibility_on = 0x7f080099;
        public static int ic_web_action = 0x7f08009a;
        public static int item_gradient_playing = 0x7f08009b;
        public static int loading_screen = 0x7f08009c;
        public static int logo_gradient = 0x7f08009d;
        public static int media_button = 0x7f08009e;
        public static int media_button_disabled_bg = 0x7f08009f;
        public static int media_button_normal_bg = 0x7f0800a0;
        public static int media_button_pressed_bg = 0x7f0800a1;
        public static int music = 0x7f0800a2;
        public static int new_marker_background = 0x7f0800a3;
        public static int new_progress_bar_buffering = 0x7f0800a4;
        public static int new_progress_bar_empty = 0x7f0800a5;
        public static int new_progress_bar_full = 0x7f0800a6;
        public static int notification_background_no_art = 0x7f0800a8;
        public static int options_menu_gradient_bg = 0x7f0800b5;
        public static int page_info_bar_gradient = 0x7f0800b6;
        public static int preferences_gradient_background = 0x7f0800b7;
        public static int rating_0 = 0x7f0800b8;
        public static int rating_1 = 0x7f0800b9;
        public static int rating_2 = 0x7f0800ba;
        public static int rating_3 = 0x7f0800bb;
        public static int rating_4 = 0x7f0800bc;
        public static int rating_5 = 0x7f0800bd;
        public static int rating_6 = 0x7f0800be;
        public static int remix64_header_logo = 0x7f0800bf;
        public static int rko_cover = 0x7f0800c0;
        public static int rko_logo = 0x7f0800c1;
        public static int rounded_corner = 0x7f0800c2;
        public static int rounded_corner_border = 0x7f0800c3;
        public static int spectrum_bar_scalable = 0x7f0800c4;
        public static int test_cover_pic = 0x7f0800c5;
        public static int track_control_bar_gradient = 0x7f0800c9;
        public static int track_control_bar_gradient_playing = 0x7f0800ca;

        private drawable() {
        }
    }

    public static final class id {
        public static int QuitMenuId = 0x7f090004;
        public static int RefreshMenuId = 0x7f090005;
        public static int Settings = 0x7f090008;
        public static int arrangerTextView = 0x7f090043;
        public static int backButton = 0x7f090045;
        public static int bottomBarLayout = 0x7f090049;
        public static int composeHelperView = 0x7f090055;
        public static int composerTextView = 0x7f090057;
        public static int controlsLayout = 0x7f09005b;
        public static int coverArtImageView = 0x7f09005c;
        public static int coverImageView = 0x7f09005d;
        public static int dateTextView = 0x7f090060;
        public static int downloadImageView = 0x7f090065;
        public static int downloadedContentIcon = 0x7f090066;
        public static int downloadedContentOption = 0x7f090067;
        public static int downloadsMenuId = 0x7f090068;
        public static int fetchingText = 0x7f09006f;
        public static int fileInfoTextView = 0x7f090070;
        public static int firstPageButton = 0x7f090074;
        public static int homeMenuId = 0x7f09007d;
        public static int lastPageButton = 0x7f090087;
        public static int listFlashLayer = 0x7f09008b;
        public static int listFlipper = 0x7f09008c;
        public static int listLayout = 0x7f09008d;
        public static int newMarker = 0x7f090095;
        public static int nextPageButton = 0x7f090096;
        public static int nowPlayingListItem = 0x7f09009c;
        public static int nowPlayingMenuId = 0x7f09009d;
        public static int nowPlayingShortCutButton = 0x7f09009e;
        public static int nowPlayingView = 0x7f09009f;
        public static int onlineContentIcon = 0x7f0900a2;
        public static int onlineContentOption = 0x7f0900a3;
        public static int onlineIndication = 0x7f0900a4;
        public static int onlineStateText = 0x7f0900a5;
        public static int optionGroup = 0x7f0900a6;
        public static int optionImageView = 0x7f0900a7;
        public static int optionTextView = 0x7f0900a8;
        public static int optionsRecyclerView = 0x7f0900a9;
        public static int orderByMenuId = 0x7f0900aa;
        public static int pageText = 0x7f0900ab;
        public static int pauseButtonFlipper = 0x7f0900ad;
        public static int pauseImageView = 0x7f0900ae;
        public static int playButtonFlipper = 0x7f0900af;
        public static int playImageView = 0x7f0900b0;
        public static int playProgressView = 0x7f0900b1;
        public static int popupMenuButton = 0x7f0900b3;
        public static int previousPageButton = 0x7f0900b4;
        public static int profileComposeView = 0x7f0900b5;
        public static int ratingImage = 0x7f0900b9;
        public static int ratingInfoScroller = 0x7f0900ba;
        public static int resumeImageView = 0x7f0900bc;
        public static int rkoLogo = 0x7f0900c0;
        public static int rootLayout = 0x7f0900c1;
        public static int searchField = 0x7f0900c6;
        public static int searchMenuId = 0x7f0900c7;
        public static int spectrumAnalyzer = 0x7f0900d9;
        public static int stopImageView = 0x7f0900e0;
        public static int textView = 0x7f0900f7;
        public static int trackListView = 0x7f0900fe;
        public static int trackTitleTextView = 0x7f0900ff;
        public static int voteComposeView = 0x7f09010a;

        private id() {
        }
    }

    public static final class integer {
        public static int comments_scroller_sleep_delay = 0x7f0a0003;
        public static int cover_image_border_corner_radius = 0x7f0a0005;
        public static int cover_image_border_thickness = 0x7f0a0006;
        public static int cover_image_horizontal_padding_percent = 0x7f0a0007;
        public static int cover_image_horizontal_padding_percent_softkeys = 0x7f0a0008;

        private integer() {
        }
    }

    public static final class layout {
        public static int about = 0x7f0c001c;
        public static int about_title = 0x7f0c001d;
        public static int bottom_bar = 0x7f0c001e;
        public static int item_popupmenu = 0x7f0c0022;
        public static int main = 0x7f0c0023;
        public static int now_playing = 0x7f0c0033;
        public static int now_playing_item = 0x7f0c0034;
        public static int page_info_bar = 0x7f0c0035;
        public static int player = 0x7f0c0036;
        public static int popup_options_menu = 0x7f0c0037;
        public static int search = 0x7f0c0038;
        public static int track_items = 0x7f0c003d;
        public static int welcome_tip = 0x7f0c003e;

        private layout() {
        }
    }

    public static final class menu {
        public static int options_menu = 0x7f0d0000;

        private menu() {
        }
    }

    public static final class raw {
        public static int notices = 0x7f0e001e;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int bottom_bar_infoText_filter = 0x7f0f001e;
        public static int bottom_bar_infoText_offline = 0x7f0f001f;
        public static int bottom_bar_infoText_online = 0x7f0f0020;
        public static int cancel = 0x7f0f0021;
        public static int comments_scroller_speed = 0x7f0f002a;
        public static int context_menu_arranger_search = 0x7f0f002b;
        public static int context_menu_arranger_site = 0x7f0f002c;
        public static int context_menu_composer_search = 0x7f0f002d;
        public static int context_menu_delete = 0x7f0f002e;
        public static int context_menu_share = 0x7f0f002f;
        public static int context_menu_title_search = 0x7f0f0030;
        public static int context_menu_youtube_search = 0x7f0f0031;
        public static int csv_password = 0x7f0f0032;
        public static int csv_url = 0x7f0f0033;
        public static int csv_user_name = 0x7f0f0034;
        public static int csv_version_accept = 0x7f0f0035;
        public static int download_complete = 0x7f0f0038;
        public static int download_path = 0x7f0f0039;
        public static int fetchingCommentsText = 0x7f0f003b;
        public static int file_move_dialog_failed_message_none = 0x7f0f003c;
        public static int file_move_dialog_failed_message_some = 0x7f0f003d;
        public static int file_move_dialog_message = 0x7f0f003e;
        public static int file_move_dialog_not_enough_space = 0x7f0f003f;
        public static int file_move_dialog_success_button = 0x7f0f0040;
        public static int file_move_dialog_success_message = 0x7f0f0041;
        public static int file_move_dialog_success_title = 0x7f0f0042;
        public static int go = 0x7f0f0044;
        public static int http_error_for_comments = 0x7f0f0043;
        public static int io_error_for_comments = 0x7f0f0046;
        public static int local_path_download_folder = 0x7f0f0047;
        public static int local_path_sd_card = 0x7f0f0048;
        public static int local_storage_not_available = 0x7f0f0049;
        public static int login_complete_message = 0x7f0f004a;
        public static int login_dialog_body = 0x7f0f004b;
        public static int login_dialog_cancel_button = 0x7f0f004c;
        public static int login_dialog_create_account = 0x7f0f004d;
        public static int login_dialog_login_button = 0x7f0f004e;
        public static int login_dialog_password_placeholder = 0x7f0f004f;
        public static int login_dialog_title = 0x7f0f0050;
        public static int login_dialog_username_placeholder = 0x7f0f0051;
        public static int login_expired_message = 0x7f0f0052;
        public static int login_failed_message = 0x7f0f0053;
        public static int login_wrong_credentials_message = 0x7f0f0054;
        public static int logout_complete_message = 0x7f0f0055;
        public static int logout_confirmation_dialog_cancel_button = 0x7f0f0056;
        public static int logout_confirmation_dialog_confirm_button = 0x7f0f0057;
        public static int logout_confirmation_dialog_message = 0x7f0f0058;
        public static int logout_confirmation_dialog_tile = 0x7f0f0059;
        public static int main_document = 0x7f0f005a;
        public static int main_url = 0x7f0f005b;
        public static int no_content_for_comments = 0x7f0f005e;
        public static int no_network_for_comments = 0x7f0f005f;
        public static int now_playing_comments_scroller_error_text1 = 0x7f0f0064;
        public static int now_playing_comments_scroller_error_text2 = 0x7f0f0065;
        public static int now_playing_comments_scroller_no_comments = 0x7f0f0066;
        public static int option_menu_downloads = 0x7f0f0067;
        public static int option_menu_front_page = 0x7f0f0068;
        public static int option_menu_now_playing = 0x7f0f0069;
        public static int option_menu_order_by = 0x7f0f006a;
        public static int option_menu_quit = 0x7f0f006b;
        public static int option_menu_refresh = 0x7f0f006c;
        public static int option_menu_search = 0x7f0f006d;
        public static int option_menu_settings = 0x7f0f006e;
        public static int order_by_date = 0x7f0f006f;
        public static int order_by_dialog_title = 0x7f0f0070;
        public static int order_by_rating = 0x7f0f0071;
        public static int order_by_shuffle = 0x7f0f0072;
        public static int order_by_title = 0x7f0f0073;
        public static int playback_error_not_found = 0x7f0f0074;
        public static int prefs_custom_location_selected = 0x7f0f0075;
        public static int prefs_dialog_move_files_message = 0x7f0f0076;
        public static int prefs_dialog_move_files_negative_button = 0x7f0f0077;
        public static int prefs_dialog_move_files_positive_button = 0x7f0f0078;
        public static int prefs_dialog_move_files_title = 0x7f0f0079;
        public static int prefs_download_location_reverted = 0x7f0f007a;
        public static int profile_dialog_country_label = 0x7f0f007b;
        public static int profile_dialog_dismiss_button = 0x7f0f007c;
        public static int profile_dialog_display_name_label = 0x7f0f007d;
        public static int profile_dialog_edit_button = 0x7f0f007e;
        public static int profile_dialog_email_label = 0x7f0f007f;
        public static int profile_dialog_first_name_label = 0x7f0f0080;
        public static int profile_dialog_last_name_label = 0x7f0f0081;
        public static int profile_dialog_logout_button = 0x7f0f0082;
        public static int profile_dialog_notice = 0x7f0f0083;
        public static int profile_dialog_privacy_label = 0x7f0f0084;
        public static int profile_dialog_title = 0x7f0f0085;
        public static int quit_dialog_message = 0x7f0f0086;
        public static int quit_dialog_neg_button = 0x7f0f0087;
        public static int quit_dialog_pos_button = 0x7f0f0088;
        public static int quit_dialog_title = 0x7f0f0089;
        public static int rating_comments_document = 0x7f0f008c;
        public static int rating_comments_host = 0x7f0f008d;
        public static int remi64_whats_new_dialog_dismiss_button = 0x7f0f008e;
        public static int remi64_whats_new_dialog_login_button = 0x7f0f008f;
        public static int remi64_whats_new_dialog_message = 0x7f0f0090;
        public static int remi64_whats_new_dialog_title = 0x7f0f0091;
        public static int rko_album_name = 0x7f0f0092;
        public static int search_dialog_negative_button = 0x7f0f0093;
        public static int search_dialog_positive_button = 0x7f0f0094;
        public static int search_dialog_title = 0x7f0f0095;
        public static int share_title = 0x7f0f0098;
        public static int text_external_storage = 0x7f0f00a1;
        public static int text_internal_storage = 0x7f0f00a2;
        public static int unknown_error_for_comments = 0x7f0f00a5;
        public static int vote_confirmation_dialog_cancel_button = 0x7f0f00a6;
        public static int vote_confirmation_dialog_confirm_button = 0x7f0f00a7;
        public static int vote_confirmation_dialog_message = 0x7f0f00a8;
        public static int vote_confirmation_dialog_title = 0x7f0f00a9;
        public static int vote_dialog_cancel_button = 0x7f0f00aa;
        public static int vote_dialog_delete_button = 0x7f0f00ab;
        public static int vote_dialog_rating_selection_caption = 0x7f0f00ac;
        public static int vote_dialog_shout_box_input_placeholder = 0x7f0f00ad;
        public static int vote_dialog_submit_button = 0x7f0f00ae;
        public static int vote_launcher_caption = 0x7f0f00af;
        public static int vote_launcher_cast_vote_button = 0x7f0f00b0;
        public static int vote_launcher_change_vote_button = 0x7f0f00b1;
        public static int vote_launcher_login = 0x7f0f00b2;
        public static int vote_launcher_offline_message = 0x7f0f00b3;
        public static int youtube_search_keywords = 0x7f0f00b4;

        private string() {
        }
    }

    public static final class style {
        public static int AboutHeadingTextAppearance = 0x7f100000;
        public static int NotificationText = 0x7f1000a5;
        public static int NotificationTitle = 0x7f1000a6;
        public static int PopupOptionMenuAnimation = 0x7f1000b2;
        public static int RKOAlertTheme = 0x7f1000b3;
        public static int RKOPrefsStyle = 0x7f1000b4;
        public static int RKOStyle = 0x7f1000b5;
        public static int green_media_button = 0x7f10016f;
        public static int info_text_style = 0x7f100170;
        public static int media_button = 0x7f100171;

        private style() {
        }
    }

    public static final class styleable {
        public static int PlayProgressView_bufferingImage = 0;
        public static int[] PlayProgressView = {0x7f04003a};

        private styleable() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f120000;
        public static int network_security_configuration = 0x7f120001;
        public static int preferences = 0x7f120002;

        private xml() {
        }
    }
}
