/*
 * Translates the updater's dotted text keys, such as "update.history_more", into Android string
 * resource ids and into a per-key length limit. Both lookups are plain string switches over the
 * same 76 keys. A key added to one switch must also be added to the other, or that lookup will
 * throw IllegalArgumentException for it. Neither method keeps any state, so they can be called in
 * any order and from any thread.
 */
package com.talnotia.skazka.update.android;

/**
 * Package-private and final, with only static methods. The key strings are the only link between
 * callers and the generated R.string fields, so renaming a resource means changing its case here
 * as well.
 */
final class UpdateTextKeys {
    /**
     * Returns the generated R.string id for the key by exact, case-sensitive match; for example,
     * "update.status.verifying" yields R.string.update_status_verifying. Dots in the key line up
     * with underscores in the resource name, but each case spells this out rather than computing
     * it, so a key and its resource can be renamed independently.
     */
    static int resource(String key) {
        // Switching on a null String throws NullPointerException before any case is tried, so a
        // null key never reaches the default branch.
        switch (key) {
            case "update.title": return R.string.update_title;
            case "update.close": return R.string.update_close;
            case "update.current": return R.string.update_current;
            case "update.available": return R.string.update_available;
            case "update.install_ready": return R.string.update_install_ready;
            case "update.install_success": return R.string.update_install_success;
            case "update.install_incomplete": return R.string.update_install_incomplete;
            case "update.install_waiting": return R.string.update_install_waiting;
            case "update.installed": return R.string.update_installed;
            case "update.download": return R.string.update_download;
            case "update.install": return R.string.update_install;
            case "update.cancel": return R.string.update_cancel;
            case "update.check": return R.string.update_check;
            case "update.cancel_download": return R.string.update_cancel_download;
            case "update.status.checking": return R.string.update_status_checking;
            case "update.status.downloading": return R.string.update_status_downloading;
            case "update.status.verifying": return R.string.update_status_verifying;
            case "update.settings": return R.string.update_settings;
            case "update.history": return R.string.update_history;
            case "update.automation_help": return R.string.update_automation_help;
            case "update.auto_check": return R.string.update_auto_check;
            case "update.auto_download": return R.string.update_auto_download;
            case "update.auto_prompt": return R.string.update_auto_prompt;
            case "update.notification_channel": return R.string.update_notification_channel;
            case "update.notification_ready": return R.string.update_notification_ready;
            case "update.runtime": return R.string.update_runtime;
            case "update.details": return R.string.update_details;
            case "update.show_details": return R.string.update_show_details;
            case "update.hide_details": return R.string.update_hide_details;
            case "update.version_label": return R.string.update_version_label;
            case "update.channel": return R.string.update_channel;
            case "update.channel_preview": return R.string.update_channel_preview;
            case "update.channel_private_test": return R.string.update_channel_private_test;
            case "update.channel_private": return R.string.update_channel_private;
            case "update.channel_public": return R.string.update_channel_public;
            case "update.channel_stable": return R.string.update_channel_stable;
            case "update.node_id": return R.string.update_node_id;
            case "update.support": return R.string.update_support;
            case "update.copy_node": return R.string.update_copy_node;
            case "update.back": return R.string.update_back;
            case "update.gallery": return R.string.update_gallery;
            case "update.history_refresh": return R.string.update_history_refresh;
            case "update.gallery_previous": return R.string.update_gallery_previous;
            case "update.gallery_next": return R.string.update_gallery_next;
            case "update.notes": return R.string.update_notes;
            case "update.notes_missing": return R.string.update_notes_missing;
            case "update.no_newer": return R.string.update_no_newer;
            case "update.no_release": return R.string.update_no_release;
            case "update.managed_channel": return R.string.update_managed_channel;
            case "update.rollout_pending": return R.string.update_rollout_pending;
            case "update.external_dispatched": return R.string.update_external_dispatched;
            case "update.access_unavailable": return R.string.update_access_unavailable;
            case "update.incompatible": return R.string.update_incompatible;
            case "update.error.cancelled": return R.string.update_error_cancelled;
            case "update.error.screenshot": return R.string.update_error_screenshot;
            case "update.error.failed": return R.string.update_error_failed;
            case "update.busy": return R.string.update_busy;
            case "update.external_install": return R.string.update_external_install;
            case "update.allow_install": return R.string.update_allow_install;
            case "update.allow_install_help": return R.string.update_allow_install_help;
            case "update.open_settings": return R.string.update_open_settings;
            case "update.latest": return R.string.update_latest;
            case "update.checked": return R.string.update_checked;
            case "update.date_missing": return R.string.update_date_missing;
            case "update.history_offline": return R.string.update_history_offline;
            case "update.history_empty": return R.string.update_history_empty;
            case "update.history_more": return R.string.update_history_more;
            case "update.release_important": return R.string.update_release_important;
            case "update.release_fixed": return R.string.update_release_fixed;
            case "update.release_improved": return R.string.update_release_improved;
            case "update.release_new": return R.string.update_release_new;
            case "update.release_changes": return R.string.update_release_changes;
            case "update.error.history": return R.string.update_error_history;
            case "update.export": return R.string.update_export;
            case "update.gallery_locale_missing": return R.string.update_gallery_locale_missing;
            case "update.gallery_item": return R.string.update_gallery_item;
            // An unknown key fails with the key in the message instead of returning a fallback id,
            // so a mistyped key surfaces at its first lookup.
            default: throw new IllegalArgumentException("Unknown updater text key: " + key);
        }
    }

    /**
     * Returns the length limit for a key's text, and 160 is the common value. Only a few longer
     * messages get more room: install_waiting gets 176, allow_install_help gets 170,
     * automation_help gets 250, and the diagnostic and channel group ending at access_unavailable
     * gets 240. For example, maxLength("update.node_id") falls through the grouped labels to
     * return 240.
     */
    static int maxLength(String key) {
        // As in resource, a null key throws NullPointerException here rather than the
        // IllegalArgumentException from the default branch.
        switch (key) {
            case "update.title":
            case "update.close":
            case "update.current":
            case "update.available":
            case "update.install_ready":
            case "update.install_success":
            case "update.installed":
            case "update.latest":
            case "update.checked":
            case "update.no_release":
            case "update.no_newer":
            case "update.history_refresh":
            case "update.download":
            case "update.install":
            case "update.cancel":
            case "update.check":
            case "update.cancel_download":
            case "update.status.checking":
            case "update.status.downloading":
            case "update.status.verifying":
            case "update.settings":
            case "update.history":
            case "update.auto_check":
            case "update.auto_download":
            case "update.auto_prompt":
            case "update.notification_channel":
            case "update.notification_ready":
            case "update.show_details":
            case "update.hide_details":
            case "update.channel_preview":
            case "update.channel_private_test":
            case "update.channel_private":
            case "update.channel_public":
            case "update.channel_stable":
            case "update.release_important":
            case "update.release_fixed":
            case "update.release_improved":
            case "update.release_new":
            case "update.release_changes":
            case "update.notes":
            case "update.notes_missing":
            case "update.back":
            case "update.gallery":
            case "update.gallery_previous":
            case "update.gallery_next":
            case "update.details":
            case "update.version_label":
            case "update.date_missing":
            case "update.history_offline":
            case "update.gallery_locale_missing":
            case "update.error.failed":
            // Consecutive case labels fall through, so every key from update.title down to this
            // line shares this single return of 160.
            case "update.error.screenshot": return 160;
            case "update.history_empty":
            // The separate groups below that also return 160 give the same value as the first
            // group, so moving a key between them changes nothing.
            case "update.error.history": return 160;
            // update.install_waiting is the only key with a limit of 176.
            case "update.install_waiting": return 176;
            case "update.history_more": return 160;
            case "update.allow_install_help": return 170;
            // At 250, this is the largest limit in the table, and only update.automation_help
            // receives it.
            case "update.automation_help": return 250;
            case "update.install_incomplete": return 160;
            case "update.busy":
            case "update.allow_install":
            case "update.open_settings":
            case "update.incompatible":
            case "update.error.cancelled": return 160;
            case "update.runtime":
            case "update.channel":
            case "update.managed_channel":
            case "update.node_id":
            case "update.support":
            case "update.copy_node":
            case "update.export":
            case "update.rollout_pending":
            case "update.external_dispatched":
            case "update.external_install":
            // Eleven keys fall through to 240 here, from update.runtime through
            // update.access_unavailable, including update.export and update.rollout_pending.
            case "update.access_unavailable": return 240;
            case "update.gallery_item": return 160;
            // Unlike resource, this message leaves out the key, so a failing key has to be traced
            // from the call site or the stack trace.
            default: throw new IllegalArgumentException("Unknown updater key");
        }
    }
}
