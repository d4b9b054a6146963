package no_org.com.emailchat;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int black = 2131034145;

    public static int purple_200 = 2131034192;

    public static int purple_500 = 2131034193;

    public static int purple_700 = 2131034194;

    public static int teal_200 = 2131034207;

    public static int teal_700 = 2131034208;

    public static int white = 2131034213;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_background = 2131165277;

    public static int ic_launcher_foreground = 2131165278;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }

  public static final class plurals {
    private plurals() {
    }

    public static int member_count = 2131558400;

    public static int message_count = 2131558401;

    public static int unread_count = 2131558402;
  }

  public static final class string {
    private string() {
    }

    public static int action_add = 2131623963;

    public static int action_add_member = 2131623964;

    public static int action_approve = 2131623965;

    public static int action_archive = 2131623966;

    public static int action_back = 2131623967;

    public static int action_block = 2131623968;

    public static int action_cancel = 2131623969;

    public static int action_clear = 2131623970;

    public static int action_close = 2131623971;

    public static int action_copy = 2131623972;

    public static int action_copy_link = 2131623973;

    public static int action_create = 2131623974;

    public static int action_delete = 2131623975;

    public static int action_dismiss = 2131623976;

    public static int action_done = 2131623977;

    public static int action_download = 2131623978;

    public static int action_downloading = 2131623979;

    public static int action_edit = 2131623980;

    public static int action_edit_contact = 2131623981;

    public static int action_leave = 2131623982;

    public static int action_leave_channel = 2131623983;

    public static int action_leave_group = 2131623984;

    public static int action_mute = 2131623985;

    public static int action_ok = 2131623986;

    public static int action_open = 2131623987;

    public static int action_opening = 2131623988;

    public static int action_pin = 2131623989;

    public static int action_reject = 2131623990;

    public static int action_remove = 2131623991;

    public static int action_remove_account = 2131623992;

    public static int action_remove_download = 2131623993;

    public static int action_reply = 2131623994;

    public static int action_retry = 2131623995;

    public static int action_save = 2131623996;

    public static int action_scroll_to_latest = 2131623997;

    public static int action_search_conversation = 2131623998;

    public static int action_send = 2131623999;

    public static int action_share = 2131624000;

    public static int action_share_link = 2131624001;

    public static int action_share_open_in = 2131624002;

    public static int action_sign_out = 2131624003;

    public static int action_sign_out_confirm_message = 2131624004;

    public static int action_sign_out_confirm_title = 2131624005;

    public static int action_unarchive = 2131624006;

    public static int action_unblock = 2131624007;

    public static int action_unmute = 2131624008;

    public static int action_unpin = 2131624009;

    public static int action_unsubscribe = 2131624010;

    public static int add_members_added = 2131624011;

    public static int add_members_confirm_format = 2131624012;

    public static int add_members_select_button = 2131624013;

    public static int add_members_title = 2131624014;

    public static int app_name = 2131624016;

    public static int attachment_error_fallback = 2131624017;

    public static int attachment_error_title = 2131624018;

    public static int attachment_kind_audio = 2131624019;

    public static int attachment_kind_file = 2131624020;

    public static int attachment_kind_image = 2131624021;

    public static int attachment_kind_video = 2131624022;

    public static int attachment_picker_document = 2131624023;

    public static int attachment_picker_document_subtitle = 2131624024;

    public static int attachment_picker_files_subtitle = 2131624025;

    public static int attachment_picker_photo = 2131624026;

    public static int attachment_picker_photo_subtitle = 2131624027;

    public static int attachment_picker_photos_subtitle = 2131624028;

    public static int attachment_picker_sheet_title = 2131624029;

    public static int attachment_picker_title = 2131624030;

    public static int attachment_size_unknown = 2131624031;

    public static int attachment_status_downloading = 2131624032;

    public static int attachment_status_error_format = 2131624033;

    public static int attachment_tap_to_retry = 2131624034;

    public static int attachment_type_audio = 2131624035;

    public static int attachment_type_file = 2131624036;

    public static int attachment_type_image = 2131624037;

    public static int attachment_type_video = 2131624038;

    public static int auth_method_app_password_option = 2131624039;

    public static int auth_method_chooser_prompt = 2131624040;

    public static int auth_method_oauth_google_option = 2131624041;

    public static int channel_info_admin_section = 2131624049;

    public static int channel_info_description_placeholder = 2131624050;

    public static int channel_info_fallback_title = 2131624051;

    public static int channel_info_invite_link_section = 2131624052;

    public static int channel_info_leave_dialog_message = 2131624053;

    public static int channel_info_leave_title = 2131624054;

    public static int channel_info_name_placeholder = 2131624055;

    public static int channel_info_no_subscribers = 2131624056;

    public static int channel_info_pending_approval_section = 2131624057;

    public static int channel_info_remove_confirmation_format = 2131624058;

    public static int channel_info_remove_message = 2131624059;

    public static int channel_info_smtp_warning = 2131624060;

    public static int channel_info_subscriber_count_format = 2131624061;

    public static int channel_info_subscriber_default = 2131624062;

    public static int channel_info_subscribers_section = 2131624063;

    public static int channel_info_title = 2131624064;

    public static int channel_info_unsubscribe_confirmation_format = 2131624065;

    public static int channel_info_unsubscribe_message = 2131624066;

    public static int channel_list_empty_subtitle = 2131624067;

    public static int channel_list_empty_title = 2131624068;

    public static int channel_list_no_results_title = 2131624069;

    public static int channel_list_search_prompt = 2131624070;

    public static int channel_list_title = 2131624071;

    public static int chat_fallback_title = 2131624072;

    public static int chat_list_action_start = 2131624073;

    public static int chat_list_empty_subtitle = 2131624074;

    public static int chat_list_empty_title = 2131624075;

    public static int chat_list_no_results_title = 2131624076;

    public static int chat_list_search_prompt = 2131624077;

    public static int chat_list_title = 2131624078;

    public static int clipboard_label_message = 2131624079;

    public static int composer_attaching = 2131624082;

    public static int composer_attachment_default = 2131624083;

    public static int composer_placeholder = 2131624084;

    public static int composer_sending = 2131624085;

    public static int contact_editor_first_name_label = 2131624086;

    public static int contact_editor_last_name_label = 2131624087;

    public static int conversation_delete_confirm_message = 2131624088;

    public static int conversation_delete_confirm_title = 2131624089;

    public static int conversation_empty = 2131624090;

    public static int conversation_fallback_title = 2131624091;

    public static int date_today = 2131624093;

    public static int date_yesterday = 2131624094;

    public static int dm_info_block_message = 2131624097;

    public static int dm_info_block_title = 2131624098;

    public static int dm_info_blocked_status = 2131624099;

    public static int dm_info_mute_toggle = 2131624100;

    public static int dm_info_shared_files_section = 2131624101;

    public static int dm_info_shared_media_files_empty_subtitle = 2131624102;

    public static int dm_info_shared_media_files_empty_title = 2131624103;

    public static int dm_info_shared_media_files_tab = 2131624104;

    public static int dm_info_shared_media_photos_empty_subtitle = 2131624105;

    public static int dm_info_shared_media_photos_empty_title = 2131624106;

    public static int dm_info_shared_media_photos_tab = 2131624107;

    public static int dm_info_shared_media_section = 2131624108;

    public static int dm_info_title = 2131624109;

    public static int dm_info_unblock_message = 2131624110;

    public static int dm_info_unblock_title = 2131624111;

    public static int error_account_conflict_app_password_exists = 2131624113;

    public static int error_account_conflict_oauth_exists = 2131624114;

    public static int error_add_files_failed = 2131624115;

    public static int error_add_photos_failed = 2131624116;

    public static int error_attachment_preparation_failed = 2131624117;

    public static int error_attachment_unavailable = 2131624118;

    public static int error_auth_failed = 2131624119;

    public static int error_channel_fanout_warning = 2131624120;

    public static int error_channel_name_empty = 2131624121;

    public static int error_clear_media_cache_failed = 2131624122;

    public static int error_clear_messages_failed = 2131624123;

    public static int error_contacts_permission_denied = 2131624124;

    public static int error_conversation_account_not_found = 2131624125;

    public static int error_conversation_not_found = 2131624126;

    public static int error_conversation_unavailable = 2131624127;

    public static int error_create_channel_failed = 2131624128;

    public static int error_create_group_failed = 2131624129;

    public static int error_delete_message_failed = 2131624130;

    public static int error_download_failed = 2131624131;

    public static int error_enter_channel_name = 2131624132;

    public static int error_enter_email = 2131624133;

    public static int error_enter_imap_host = 2131624134;

    public static int error_enter_smtp_host = 2131624135;

    public static int error_gmail_app_password_auth_failed = 2131624136;

    public static int error_imap_sync = 2131624137;

    public static int error_invalid_email = 2131624138;

    public static int error_invalid_imap_port = 2131624139;

    public static int error_invalid_smtp_port = 2131624140;

    public static int error_invalid_smtp_port_fallback = 2131624141;

    public static int error_invite_unavailable = 2131624142;

    public static int error_load_conversation_failed = 2131624143;

    public static int error_network = 2131624144;

    public static int error_no_active_account = 2131624145;

    public static int error_no_oauth_provider = 2131624146;

    public static int error_retry_message_failed = 2131624147;

    public static int error_smtp_send = 2131624148;

    public static int error_storage_unavailable = 2131624149;

    public static int error_unable_to_create_conversation = 2131624150;

    public static int error_unknown = 2131624151;

    public static int file_preview_download_error = 2131624155;

    public static int file_preview_no_app_open = 2131624156;

    public static int file_preview_no_app_share = 2131624157;

    public static int file_preview_pdf_error = 2131624158;

    public static int file_preview_pdf_page_description = 2131624159;

    public static int file_preview_share_error = 2131624160;

    public static int file_preview_share_sheet_title = 2131624161;

    public static int file_preview_unsupported = 2131624162;

    public static int file_size_unknown = 2131624163;

    public static int gmail_app_password_field_hint = 2131624164;

    public static int gmail_app_password_instructions = 2131624165;

    public static int gmail_app_password_open_google = 2131624166;

    public static int group_info_fallback_title = 2131624167;

    public static int group_info_leave_confirmation = 2131624168;

    public static int group_info_leave_dialog_message = 2131624169;

    public static int group_info_leave_message = 2131624170;

    public static int group_info_leave_title = 2131624171;

    public static int group_info_participants_section = 2131624172;

    public static int group_info_title = 2131624173;

    public static int group_info_unknown_participant = 2131624174;

    public static int group_list_empty_subtitle = 2131624175;

    public static int group_list_empty_title = 2131624176;

    public static int group_list_no_results_title = 2131624177;

    public static int group_list_no_subject = 2131624178;

    public static int group_list_search_prompt = 2131624179;

    public static int group_list_title = 2131624180;

    public static int image_viewer_load_error = 2131624181;

    public static int image_viewer_share_sheet_title = 2131624182;

    public static int initial_sync_complete = 2131624185;

    public static int initial_sync_connecting = 2131624186;

    public static int initial_sync_downloading = 2131624187;

    public static int initial_sync_failed = 2131624188;

    public static int initial_sync_inline_subtitle = 2131624189;

    public static int initial_sync_inline_title = 2131624190;

    public static int initial_sync_offline = 2131624191;

    public static int initial_sync_preparing = 2131624192;

    public static int initial_sync_processing = 2131624193;

    public static int initial_sync_reidentifying_groups = 2131624194;

    public static int invite_link_clipboard_label = 2131624195;

    public static int invite_link_share_format = 2131624196;

    public static int invite_link_share_prompt_format = 2131624197;

    public static int invite_link_share_sheet_title = 2131624198;

    public static int invite_link_title = 2131624199;

    public static int invite_link_unavailable = 2131624200;

    public static int loading = 2131624201;

    public static int main_tab_channels = 2131624259;

    public static int main_tab_chats = 2131624260;

    public static int main_tab_groups = 2131624261;

    public static int main_tab_settings = 2131624262;

    public static int manual_login_advanced_settings = 2131624263;

    public static int manual_login_connect_button = 2131624264;

    public static int manual_login_credentials_section = 2131624265;

    public static int manual_login_custom_config_title = 2131624266;

    public static int manual_login_domain_label = 2131624267;

    public static int manual_login_domain_placeholder = 2131624268;

    public static int manual_login_email_label = 2131624269;

    public static int manual_login_email_placeholder = 2131624270;

    public static int manual_login_ews_endpoint_label = 2131624271;

    public static int manual_login_imap_host_label = 2131624272;

    public static int manual_login_imap_host_placeholder = 2131624273;

    public static int manual_login_imap_label = 2131624274;

    public static int manual_login_imap_section = 2131624275;

    public static int manual_login_password_label = 2131624276;

    public static int manual_login_password_placeholder = 2131624277;

    public static int manual_login_port_placeholder = 2131624278;

    public static int manual_login_sign_in_to_format = 2131624279;

    public static int manual_login_smtp_host_label = 2131624280;

    public static int manual_login_smtp_host_placeholder = 2131624281;

    public static int manual_login_smtp_label = 2131624282;

    public static int manual_login_smtp_section = 2131624283;

    public static int manual_login_username_label = 2131624284;

    public static int manual_login_username_placeholder = 2131624285;

    public static int message_hydrating = 2131624286;

    public static int message_status_delivered = 2131624287;

    public static int message_status_failed = 2131624288;

    public static int message_status_queued = 2131624289;

    public static int message_status_read = 2131624290;

    public static int message_status_sending = 2131624291;

    public static int message_status_sent = 2131624292;

    public static int new_channel_create_button = 2131624294;

    public static int new_channel_description_placeholder = 2131624295;

    public static int new_channel_name_placeholder = 2131624296;

    public static int new_channel_private_footer = 2131624297;

    public static int new_channel_public_footer = 2131624298;

    public static int new_channel_public_toggle = 2131624299;

    public static int new_channel_title = 2131624300;

    public static int new_chat_account_picker = 2131624301;

    public static int new_chat_contacts_denied = 2131624302;

    public static int new_chat_contacts_section = 2131624303;

    public static int new_chat_contacts_section_header = 2131624304;

    public static int new_chat_email_placeholder = 2131624305;

    public static int new_chat_from_account_section = 2131624306;

    public static int new_chat_import_contacts = 2131624307;

    public static int new_chat_no_contacts_match_title = 2131624308;

    public static int new_chat_no_contacts_subtitle = 2131624309;

    public static int new_chat_no_contacts_title = 2131624310;

    public static int new_chat_no_matching_contacts = 2131624311;

    public static int new_chat_recent_contacts = 2131624312;

    public static int new_chat_refresh_contacts = 2131624313;

    public static int new_chat_start_button = 2131624314;

    public static int new_chat_start_by_typing = 2131624315;

    public static int new_chat_start_section = 2131624316;

    public static int new_chat_title = 2131624317;

    public static int new_group_create_button = 2131624318;

    public static int new_group_info_section = 2131624319;

    public static int new_group_members_section = 2131624320;

    public static int new_group_members_selected_format = 2131624321;

    public static int new_group_name_placeholder = 2131624322;

    public static int new_group_no_members = 2131624323;

    public static int new_group_selected_format = 2131624324;

    public static int new_group_subject_placeholder = 2131624325;

    public static int new_group_title = 2131624326;

    public static int oauth_browser_prompt = 2131624328;

    public static int oauth_connecting = 2131624329;

    public static int oauth_continue_format = 2131624330;

    public static int oauth_description = 2131624331;

    public static int oauth_email_label = 2131624332;

    public static int oauth_email_placeholder = 2131624333;

    public static int oauth_gmail_android_note = 2131624334;

    public static int oauth_google_test_mode_note = 2131624335;

    public static int oauth_provider_label_format = 2131624336;

    public static int oauth_reconnect_description = 2131624337;

    public static int oauth_reconnect_format = 2131624338;

    public static int oauth_sign_in_format = 2131624339;

    public static int oauth_status_authenticating_format = 2131624340;

    public static int oauth_status_idle_format = 2131624341;

    public static int oauth_status_validating = 2131624342;

    public static int photo_picker_error_encoding = 2131624343;

    public static int photo_picker_error_no_usable = 2131624344;

    public static int provider_picker_choose_section = 2131624345;

    public static int provider_picker_corporate_email = 2131624346;

    public static int provider_picker_other_email = 2131624347;

    public static int provider_picker_title = 2131624348;

    public static int retry_button_title = 2131624351;

    public static int roadmap_feature_ai_voice_transcription_pro = 2131624352;

    public static int roadmap_feature_creator_tools_analytics = 2131624353;

    public static int roadmap_feature_dms_groups_channels = 2131624354;

    public static int roadmap_feature_emoji_reactions = 2131624355;

    public static int roadmap_feature_exchange_servers = 2131624356;

    public static int roadmap_feature_full_parity_ios = 2131624357;

    public static int roadmap_feature_gmail_sign_in = 2131624358;

    public static int roadmap_feature_link_previews = 2131624359;

    public static int roadmap_feature_lite_subscription = 2131624360;

    public static int roadmap_feature_multiple_accounts_free = 2131624361;

    public static int roadmap_feature_native_desktop_browser_clients = 2131624362;

    public static int roadmap_feature_photos_files = 2131624363;

    public static int roadmap_feature_push_notifications = 2131624364;

    public static int roadmap_feature_voice_messages_waveform = 2131624365;

    public static int roadmap_feature_voice_video_calls_pro = 2131624366;

    public static int roadmap_header_subtitle = 2131624367;

    public static int roadmap_header_title = 2131624368;

    public static int roadmap_live = 2131624369;

    public static int roadmap_platform_android = 2131624370;

    public static int roadmap_platform_desktop_web = 2131624371;

    public static int roadmap_platform_ios = 2131624372;

    public static int roadmap_platform_ios_android = 2131624373;

    public static int roadmap_release_april = 2131624374;

    public static int roadmap_release_may = 2131624375;

    public static int roadmap_release_now = 2131624376;

    public static int roadmap_title = 2131624377;

    public static int search_all_chats_prompt = 2131624378;

    public static int search_chat_title = 2131624379;

    public static int search_clear_description = 2131624380;

    public static int search_contacts_prompt = 2131624381;

    public static int search_empty_state = 2131624382;

    public static int search_empty_subtitle = 2131624383;

    public static int search_error_messages = 2131624384;

    public static int search_in_conversation_prompt = 2131624385;

    public static int search_matching_format = 2131624386;

    public static int search_messages_label = 2131624388;

    public static int search_no_results = 2131624389;

    public static int search_no_results_subtitle = 2131624390;

    public static int search_results_header_format = 2131624391;

    public static int search_title = 2131624392;

    public static int sender_unknown = 2131624394;

    public static int sender_you = 2131624395;

    public static int settings_account_credential = 2131624396;

    public static int settings_account_display_name_label = 2131624397;

    public static int settings_account_not_set = 2131624398;

    public static int settings_account_receive_transport = 2131624399;

    public static int settings_account_send_transport = 2131624400;

    public static int settings_account_title = 2131624401;

    public static int settings_accounts_section = 2131624402;

    public static int settings_add_account = 2131624403;

    public static int settings_allow_notifications = 2131624404;

    public static int settings_cached_data_format = 2131624405;

    public static int settings_calculating = 2131624406;

    public static int settings_clear_cache = 2131624407;

    public static int settings_clear_cache_alert_message = 2131624408;

    public static int settings_clear_cache_alert_title = 2131624409;

    public static int settings_clear_cache_confirm = 2131624410;

    public static int settings_clear_messages = 2131624411;

    public static int settings_clear_messages_alert_message = 2131624412;

    public static int settings_clear_messages_alert_title = 2131624413;

    public static int settings_clearing_cache = 2131624414;

    public static int settings_clearing_messages = 2131624415;

    public static int settings_email_address_section = 2131624416;

    public static int settings_enable_in_app_notifications = 2131624417;

    public static int settings_imap_host = 2131624418;

    public static int settings_imap_port = 2131624419;

    public static int settings_main_title = 2131624420;

    public static int settings_muted_conversations_section = 2131624421;

    public static int settings_notification_sound = 2131624422;

    public static int settings_notifications_disabled = 2131624423;

    public static int settings_notifications_enabled = 2131624424;

    public static int settings_notifications_footer = 2131624425;

    public static int settings_notifications_title = 2131624426;

    public static int settings_open_system_settings = 2131624427;

    public static int settings_provider = 2131624428;

    public static int settings_provider_section = 2131624429;

    public static int settings_remove_account_alert_message = 2131624430;

    public static int settings_remove_account_alert_title = 2131624431;

    public static int settings_remove_account_footer = 2131624432;

    public static int settings_removing_account = 2131624433;

    public static int settings_selected_account = 2131624434;

    public static int settings_smtp_host = 2131624435;

    public static int settings_smtp_port = 2131624436;

    public static int settings_sound_default = 2131624437;

    public static int settings_sound_none = 2131624438;

    public static int settings_storage_footer = 2131624439;

    public static int settings_storage_media = 2131624440;

    public static int settings_storage_messages_data = 2131624441;

    public static int settings_storage_title = 2131624442;

    public static int settings_storage_used_by = 2131624443;

    public static int shared_media_files_tab_format = 2131624444;

    public static int shared_media_photos_tab_format = 2131624445;

    public static int smtp_blocked_hint = 2131624446;

    public static int snippet_attachment = 2131624447;

    public static int snippet_message = 2131624448;

    public static int snippet_system_message = 2131624449;

    public static int snippet_voice_message = 2131624450;

    public static int subscribe_admin_section = 2131624455;

    public static int subscribe_already_subscribed = 2131624456;

    public static int subscribe_button_title = 2131624457;

    public static int subscribe_join_title = 2131624458;

    public static int subscribe_open_channel = 2131624459;

    public static int subscribe_private = 2131624460;

    public static int subscribe_private_channel = 2131624461;

    public static int subscribe_private_description = 2131624462;

    public static int subscribe_public = 2131624463;

    public static int subscribe_public_channel = 2131624464;

    public static int subscribe_request_sent = 2131624465;

    public static int subscribe_subscribed = 2131624466;

    public static int subscribe_subscribing = 2131624467;

    public static int subscribe_unnamed_channel = 2131624468;

    public static int subscribe_with_account = 2131624469;

    public static int system_message_fallback = 2131624471;

    public static int welcome_get_started = 2131624476;

    public static int welcome_get_started_button = 2131624477;

    public static int welcome_subtitle = 2131624478;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_EmailChat = 2131689744;
  }

  public static final class xml {
    private xml() {
    }

    public static int backup_rules = 2131820544;

    public static int data_extraction_rules = 2131820545;

    public static int file_paths = 2131820546;

    public static int locales_config = 2131820548;
  }
}
