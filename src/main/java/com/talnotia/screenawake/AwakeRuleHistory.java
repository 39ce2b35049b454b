/*
 * Keeps a rolling log of rule events as one JSON array string in its own preferences file, and
 * turns that log into readable text. record reads the whole array, drops the oldest entries so
 * that at most MAX_EVENTS remain after appending, and writes the array back. formatted reads the
 * same string and renders the newest entries newest-first, mapping event codes through eventLabel
 * and reason codes through human. The public methods are synchronized on the class, so
 * read-modify-write calls within one process never interleave.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

final class AwakeRuleHistory {

    private static final String PREFS = "screen_awake_lite_rule_history";
    private static final String KEY_EVENTS = "events_json";
    /**
     * Upper bound on stored entries; record trims before it appends, so a write never leaves more
     * than this.
     */
    private static final int MAX_EVENTS = 40;
    private static final int DISPLAY_EVENTS = 12;

    private AwakeRuleHistory() {
    }

    /**
     * The entry holds the wall-clock time under "t", the event under "e" and the reason under "d";
     * a null event or reason is stored as an empty string.
     */
    static synchronized void record(Context context, String event, String reason) {
        SharedPreferences prefs = prefs(context);
        JSONArray current = read(prefs);
        JSONArray trimmed = new JSONArray();
        // Keeps the last MAX_EVENTS - 1 entries to leave room for the new one: with 40 stored,
        // start is 1, 39 are copied and the append brings the total back to 40; with 5 stored,
        // start is 0 and all are kept.
        int start = Math.max(0, current.length() - MAX_EVENTS + 1);
        for (int i = start; i < current.length(); i++) {
            trimmed.put(current.opt(i));
        }
        JSONObject item = new JSONObject();
        try {
            item.put("t", System.currentTimeMillis());
            item.put("e", event == null ? "" : event);
            item.put("d", reason == null ? "" : reason);
        } catch (Exception ignored) {
            return;
        }
        trimmed.put(item);
        prefs.edit().putString(KEY_EVENTS, trimmed.toString()).apply();
    }

    static synchronized String formatted(Context context) {
        JSONArray events = read(prefs(context));
        if (events.length() == 0) {
            return context.getString(R.string.lite_rules_history_empty);
        }
        StringBuilder out = new StringBuilder();
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Index of the oldest entry to show: with 30 stored, first is 18, so indices 29 down to 18
        // are rendered, newest first.
        int first = Math.max(0, events.length() - DISPLAY_EVENTS);
        for (int i = events.length() - 1; i >= first; i--) {
            JSONObject item = events.optJSONObject(i);
            // Entries that are not JSON objects are skipped without leaving a blank line.
            if (item == null) {
                continue;
            }
            // The separator goes before every line but the first, so the result has no trailing
            // newline.
            if (out.length() > 0) {
                out.append('\n');
            }
            // A missing time falls back to 0 and is formatted in the device's short date and time
            // style.
            out.append(format.format(new Date(item.optLong("t", 0L))))
                    .append(" · ")
                    .append(eventLabel(context, item.optString("e", "")));
            String reason = item.optString("d", "");
            if (!reason.isBlank()) {
                out.append(" · ").append(human(context, reason));
            }
        }
        return out.toString();
    }

    static synchronized void clear(Context context) {
        prefs(context).edit().remove(KEY_EVENTS).apply();
    }

    /**
     * Any unknown or empty event code falls back to the generic "other" reason text.
     */
    private static String eventLabel(Context context, String event) {
        switch (event) {
            case "resume":
                return context.getString(R.string.lite_rules_history_resume);
            case "manual_pause":
                return context.getString(R.string.lite_rules_history_pause);
            case "charging":
                return context.getString(R.string.lite_rules_history_charging);
            case "schedule":
                return context.getString(R.string.lite_rules_history_schedule);
            case "max":
                return context.getString(R.string.lite_rules_history_max);
            case "profile":
                return context.getString(R.string.lite_rules_history_profile);
            case "stop":
                return context.getString(R.string.lite_rules_history_stop);
            case "start":
                return context.getString(R.string.lite_rules_history_start);
            default:
                return context.getString(R.string.reason_other);
        }
    }

    /**
     * Null or blank input means the manual reason; any unrecognised code shows the generic "other"
     * text rather than the raw value.
     */
    static String human(Context context, String raw) {
        if (raw == null || raw.isBlank()) {
            return context.getString(R.string.reason_manual);
        }
        // Compound reasons are split once and each side is translated recursively, so "schedule /
        // window_end" becomes the schedule and window-end texts joined by " · ". A right side with
        // more separators is split again on recursion.
        if (raw.contains(" / ")) {
            String[] parts = raw.split(" / ", 2);
            return human(context, parts[0]) + " · " + human(context, parts[1]);
        }
        // The text after the six-character prefix is passed unchanged as the format argument, so
        // "start=23:00" yields the start-time string filled with "23:00"; "end=" works the same
        // way with four characters.
        if (raw.startsWith("start=")) {
            return context.getString(R.string.reason_start_time, raw.substring(6));
        }
        if (raw.startsWith("end=")) {
            return context.getString(R.string.reason_end_time, raw.substring(4));
        }
        switch (raw) {
            case "tile":
                return context.getString(R.string.reason_tile);
            case "widget":
                return context.getString(R.string.reason_widget);
            case "rules_screen":
            case "rules_pause":
                return context.getString(R.string.reason_rules_screen);
            case "hour":
                return context.getString(R.string.reason_hour);
            case "until_resume":
                return context.getString(R.string.reason_until_resume);
            case "schedule":
                return context.getString(R.string.reason_schedule);
            case "window":
                return context.getString(R.string.reason_window);
            case "window_start":
                return context.getString(R.string.reason_window_start);
            case "window_end":
                return context.getString(R.string.reason_window_end);
            case "connected":
                return context.getString(R.string.reason_connected);
            case "disconnected":
                return context.getString(R.string.reason_disconnected);
            case "preset":
                return context.getString(R.string.reason_preset);
            case "battery":
                return context.getString(R.string.reason_battery);
            case "charging":
                return context.getString(R.string.reason_charging);
            case "max_time":
                return context.getString(R.string.reason_max);
            case "app":
            case "session":
                return context.getString(R.string.reason_manual);
            case "timer":
                return context.getString(R.string.reason_timer);
            case "external_change":
                return context.getString(R.string.reason_external);
            case "edition_handoff":
            case "charging_handoff":
            case "handoff_from_schedule":
                return context.getString(R.string.reason_handoff);
            case "disabled":
                return context.getString(R.string.reason_disabled);
            case "enabled":
                return context.getString(R.string.reason_enabled);
            case "notification":
                return context.getString(R.string.reason_notification);
            // Each profile case accepts two spellings, and both map to the same profile label.
            case "Monitoring":
            case "\u041c\u043e\u043d\u0438\u0442\u043e\u0440\u0438\u043d\u0433":
                return context.getString(R.string.lite_profile_monitoring);
            case "Reading":
            case "Чтение":
                return context.getString(R.string.lite_profile_reading);
            case "Night":
            case "Ночь":
                return context.getString(R.string.lite_profile_night);
            case "Charging":
            case "\u0417\u0430\u0440\u044f\u0434\u043a\u0430":
                return context.getString(R.string.lite_profile_charging);
            case "import":
                return context.getString(R.string.reason_import);
            default:
                return context.getString(R.string.reason_other);
        }
    }

    /**
     * A missing key parses as "[]"; a stored value that is not a valid JSON array yields an empty
     * array, so the next record starts a fresh log.
     */
    private static JSONArray read(SharedPreferences prefs) {
        try {
            return new JSONArray(prefs.getString(KEY_EVENTS, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
