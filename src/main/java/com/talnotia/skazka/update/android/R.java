package com.talnotia.skazka.update.android;

/** Resource reference namespace for the update screens. */
public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int skazka_update_action_back = 2130968634;
    public static int skazka_update_action_cancel = 2130968635;
    public static int skazka_update_action_check = 2130968636;
    public static int skazka_update_action_details = 2130968637;
    public static int skazka_update_action_download = 2130968638;
    public static int skazka_update_action_export = 2130968639;
    public static int skazka_update_action_history = 2130968640;
    public static int skazka_update_action_history_more = 2130968641;
    public static int skazka_update_action_install = 2130968642;
    public static int skazka_update_action_notes_details = 2130968643;
    public static int skazka_update_action_preferences = 2130968644;
    public static int skazka_update_action_refresh = 2130968645;
    public static int skazka_update_action_support = 2130968646;
    public static int skazka_update_auto_check = 2130968647;
    public static int skazka_update_auto_download = 2130968648;
    public static int skazka_update_auto_prompt = 2130968649;
    public static int skazka_update_gallery_close = 2130968650;
    public static int skazka_update_gallery_counter = 2130968651;
    public static int skazka_update_gallery_image = 2130968652;
    public static int skazka_update_gallery_next = 2130968653;
    public static int skazka_update_gallery_previous = 2130968654;
    public static int skazka_update_history_notes_0 = 2130968655;
    public static int skazka_update_history_release_0 = 2130968656;
    public static int skazka_update_title = 2130968657;
  }

  public static final class string {
    private string() {}

    public static int update_access_unavailable = 2131230933;
    public static int update_allow_install = 2131230934;
    public static int update_allow_install_help = 2131230935;
    public static int update_auto_check = 2131230936;
    public static int update_auto_download = 2131230937;
    public static int update_auto_prompt = 2131230938;
    public static int update_automation_help = 2131230939;
    public static int update_available = 2131230940;
    public static int update_back = 2131230941;
    public static int update_busy = 2131230942;
    public static int update_cancel = 2131230943;
    public static int update_cancel_download = 2131230944;
    public static int update_channel = 2131230945;
    public static int update_channel_preview = 2131230946;
    public static int update_channel_private = 2131230947;
    public static int update_channel_private_test = 2131230948;
    public static int update_channel_public = 2131230949;
    public static int update_channel_stable = 2131230950;
    public static int update_check = 2131230951;
    public static int update_checked = 2131230952;
    public static int update_close = 2131230953;
    public static int update_copy_node = 2131230954;
    public static int update_current = 2131230955;
    public static int update_date_missing = 2131230956;
    public static int update_details = 2131230957;
    public static int update_download = 2131230958;
    public static int update_error_cancelled = 2131230959;
    public static int update_error_failed = 2131230960;
    public static int update_error_history = 2131230961;
    public static int update_error_screenshot = 2131230962;
    public static int update_export = 2131230963;
    public static int update_external_dispatched = 2131230964;
    public static int update_external_install = 2131230965;
    public static int update_gallery = 2131230966;
    public static int update_gallery_item = 2131230967;
    public static int update_gallery_locale_missing = 2131230968;
    public static int update_gallery_next = 2131230969;
    public static int update_gallery_previous = 2131230970;
    public static int update_hide_details = 2131230971;
    public static int update_history = 2131230972;
    public static int update_history_empty = 2131230973;
    public static int update_history_more = 2131230974;
    public static int update_history_offline = 2131230975;
    public static int update_history_refresh = 2131230976;
    public static int update_incompatible = 2131230977;
    public static int update_install = 2131230978;
    public static int update_install_incomplete = 2131230979;
    public static int update_install_ready = 2131230980;
    public static int update_install_success = 2131230981;
    public static int update_install_waiting = 2131230982;
    public static int update_installed = 2131230983;
    public static int update_latest = 2131230984;
    public static int update_managed_channel = 2131230985;
    public static int update_no_newer = 2131230986;
    public static int update_no_release = 2131230987;
    public static int update_node_id = 2131230988;
    public static int update_notes = 2131230989;
    public static int update_notes_missing = 2131230990;
    public static int update_notification_channel = 2131230991;
    public static int update_notification_ready = 2131230992;
    public static int update_open_settings = 2131230993;
    public static int update_release_changes = 2131230994;
    public static int update_release_fixed = 2131230995;
    public static int update_release_important = 2131230996;
    public static int update_release_improved = 2131230997;
    public static int update_release_new = 2131230998;
    public static int update_rollout_pending = 2131230999;
    public static int update_runtime = 2131231000;
    public static int update_settings = 2131231001;
    public static int update_show_details = 2131231002;
    public static int update_status_checking = 2131231003;
    public static int update_status_downloading = 2131231004;
    public static int update_status_verifying = 2131231005;
    public static int update_support = 2131231006;
    public static int update_title = 2131231007;
    public static int update_version_label = 2131231008;
  }
}
