/*
 * Exports the app's settings to a JSON document the user picks and imports them back through the
 * system document picker, showing a summary and asking for confirmation before anything is
 * applied. choose opens the picker, and the calling activity must forward its activity result to
 * result. result then either writes the profile, or reads, size-limits and checks the file before
 * passing its settings to preview. preview also serves presets, and applying reruns the rule
 * engine and refreshes the tile, widgets and activity. Every failure ends in the same
 * invalid-profile toast.
 */
package com.talnotia.screenawake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ProfileTransfer {
    /**
     * Request codes for startActivityForResult; result ignores all other codes, so an activity can
     * forward every result here.
     */
    static final int EXPORT = 501;
    static final int IMPORT = 502;
    /**
     * Import cap of 65536 bytes, checked while reading so a large file is rejected before it is
     * fully buffered.
     */
    private static final int MAX_BYTES = 64 * 1024;

    private ProfileTransfer() {}

    static void choose(Activity activity, boolean export) {
        Intent intent = new Intent(export ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json");
        // Only a suggested name for the new document; the picker decides the final one.
        if (export) intent.putExtra(Intent.EXTRA_TITLE, "Screen-Awake-Profiles.json");
        try {
            activity.startActivityForResult(intent, export ? EXPORT : IMPORT);
        } catch (RuntimeException ignored) {
            fail(activity);
        }
    }

    static void result(Activity activity, int request, int result, Intent intent) {
        // Cancelled picks, foreign request codes and results without a URI return silently,
        // without the failure toast.
        if ((request != EXPORT && request != IMPORT) || result != Activity.RESULT_OK
                || intent == null || intent.getData() == null) return;
        Uri uri = intent.getData();
        try {
            if (request == EXPORT) {
                // The exported object has exactly three keys, which the import check below relies
                // on.
                JSONObject profile = new JSONObject()
                        .put("schema", "screen-awake-profile")
                        .put("version", 1)
                        .put("settings", AwakeSettings.values(activity));
                // Mode wt truncates an existing document, so a shorter profile leaves no old bytes
                // behind.
                try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new IllegalStateException("profile_output");
                    output.write(profile.toString(2).getBytes(StandardCharsets.UTF_8));
                }
                Toast.makeText(activity, R.string.profile_exported, Toast.LENGTH_SHORT).show();
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IllegalStateException("profile_input");
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write: with 4096-byte reads, a 65537-byte file fails on
                    // the read that would push the total past 65536.
                    if (bytes.size() + read > MAX_BYTES) throw new IllegalArgumentException("profile_size");
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject profile = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            // Needs exactly three top-level keys, schema equal to screen-awake-profile and version
            // as the integer 1; a version written as 1.0 or as the string "1" fails the instanceof
            // check. A missing settings object throws in getJSONObject below.
            if (profile.length() != 3 || !"screen-awake-profile".equals(profile.getString("schema"))
                    || !(profile.get("version") instanceof Integer) || profile.getInt("version") != 1) {
                throw new IllegalArgumentException("profile_schema");
            }
            preview(activity, profile.getJSONObject("settings"), R.string.profile_import, false);
        } catch (Exception ignored) {
            fail(activity);
        }
    }

    /**
     * Validates first, then builds a two-part summary; nothing is saved until the positive button.
     * preset decides the history tag and whether automation resumes or is reconciled.
     */
    static void preview(Activity activity, JSONObject settings, int title, boolean preset) throws Exception {
        AwakeSettings.validate(settings);
        String[] themes = activity.getResources().getStringArray(R.array.theme_entries);
        // These typed getters throw JSONException on a missing or mistyped key, and preview passes
        // that on to its caller.
        String useful = activity.getString(
                R.string.profile_preview,
                ModePreferences.durationLabel(activity, settings.getInt("default_minutes")),
                activity.getString(settings.getBoolean("charging_enabled")
                        ? R.string.profile_on : R.string.profile_off),
                settings.getInt("battery_threshold"),
                activity.getString(settings.getBoolean("schedule_enabled")
                        ? R.string.profile_on : R.string.profile_off),
                AwakeRuleEngine.timeText(settings.getInt("schedule_start_minute")),
                AwakeRuleEngine.timeText(settings.getInt("schedule_end_minute")),
                settings.getInt("max_awake_minutes"),
                themes[AwakeTheme.index(settings.getString("theme_mode"))]);
        String complete = useful + "\n" + activity.getString(
                R.string.profile_preview_extra,
                activity.getResources().getStringArray(R.array.lite_rules_day_modes)[
                        settings.getInt("schedule_days_mode")],
                settings.getString("quick_presets"));
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(complete)
                .setPositiveButton(R.string.profile_apply_confirm, (dialog, which) -> {
                    try {
                        // A false return from apply becomes an exception so it ends in the same
                        // failure toast.
                        if (!AwakeSettings.apply(activity, settings)) throw new IllegalStateException("profile_save");
                        AwakeRuleHistory.record(activity, "profile", preset ? "preset" : "import");
                        // Presets resume automation; imports reconcile the rules with the
                        // profile_import reason.
                        if (preset) AwakeRuleEngine.resumeAutomation(activity);
                        else AwakeRuleEngine.reconcile(activity, "profile_import");
                        ScreenAwakeTileService.requestRefresh(activity);
                        ScreenAwakeWidget.updateAll(activity);
                        // Recreating the activity reloads it so its views show the newly applied
                        // settings.
                        activity.recreate();
                    } catch (Exception ignored) {
                        fail(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void fail(Activity activity) {
        Toast.makeText(activity, R.string.profile_invalid, Toast.LENGTH_LONG).show();
    }
}
