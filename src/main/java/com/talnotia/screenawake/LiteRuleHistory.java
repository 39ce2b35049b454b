/*
 * Keeps a rolling log of up to 40 automation events as one JSON array string in its own
 * preferences file. record appends an entry {t: wall-clock millis, e: event key, d: detail}, and
 * formatted turns the newest 12 into display lines. All public methods are synchronized on the
 * class, so the read, trim and write in record don't interleave with other calls in the same
 * process.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/** A tiny local event trail for automation decisions, kept in shared preferences. */
final class LiteRuleHistory {
    private static final String PREFS = "screen_awake_lite_rule_history";
    private static final String KEY_EVENTS = "events_json";
    /**
     * The cap on stored entries, applied when a new entry is recorded.
     */
    private static final int MAX_EVENTS = 40;
    /**
     * The number of newest entries that formatted shows.
     */
    private static final int DISPLAY_EVENTS = 12;

    private LiteRuleHistory() {
    }

    /**
     * Copies only the last 39 old entries before appending, so the array never exceeds 40.
     * Example: with 40 stored, copying starts at index 1, keeps 39 and appends one, giving 40. If
     * building the entry throws, the event is dropped without changing what is stored. apply()
     * writes in the background.
     */
    static synchronized void record(Context context, String event, String detail) {
        SharedPreferences prefs = prefs(context);
        JSONArray source = read(prefs);
        JSONArray trimmed = new JSONArray();
        for (int index = Math.max(0, source.length() - MAX_EVENTS + 1); index < source.length(); index++) {
            trimmed.put(source.opt(index));
        }
        JSONObject object = new JSONObject();
        try {
            object.put("t", System.currentTimeMillis());
            object.put("e", event == null ? "" : event);
            object.put("d", detail == null ? "" : detail);
        } catch (Exception ignored) {
            return;
        }
        trimmed.put(object);
        prefs.edit().putString(KEY_EVENTS, trimmed.toString()).apply();
    }

    /**
     * Lists newest first, one per line, as "date time · label · detail", leaving out the detail
     * when it is blank. Entries that are not objects are skipped, and a missing timestamp shows
     * the date for 0 millis.
     */
    static synchronized String formatted(Context context) {
        JSONArray array = read(prefs(context));
        if (array.length() == 0) {
            return context.getString(R.string.lite_rules_history_empty);
        }
        StringBuilder builder = new StringBuilder();
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        int oldest = Math.max(0, array.length() - DISPLAY_EVENTS);
        for (int index = array.length() - 1; index >= oldest; index--) {
            JSONObject object = array.optJSONObject(index);
            if (object == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(format.format(new Date(object.optLong("t", 0L)))).append(" · ")
                    .append(label(context, object.optString("e", "")));
            String detail = object.optString("d", "");
            if (!detail.isBlank()) {
                builder.append(" · ").append(detail);
            }
        }
        return builder.toString();
    }

    static synchronized void clear(Context context) {
        prefs(context).edit().remove(KEY_EVENTS).apply();
    }

    /**
     * Unknown keys are shown as the raw key.
     */
    private static String label(Context context, String event) {
        switch (event) {
            case "start":
                return context.getString(R.string.lite_rules_history_start);
            case "stop":
                return context.getString(R.string.lite_rules_history_stop);
            case "max":
                return context.getString(R.string.lite_rules_history_max);
            case "schedule":
                return context.getString(R.string.lite_rules_history_schedule);
            case "charging":
                return context.getString(R.string.lite_rules_history_charging);
            case "profile":
                return context.getString(R.string.lite_rules_history_profile);
            case "manual_pause":
                return context.getString(R.string.lite_rules_history_pause);
            case "resume":
                return context.getString(R.string.lite_rules_history_resume);
            default:
                return event;
        }
    }

    /**
     * Missing or unreadable JSON yields an empty array, so the next record starts a fresh log over
     * it.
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
