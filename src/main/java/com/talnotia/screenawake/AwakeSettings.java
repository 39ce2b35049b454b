/*
 * The user's settings store, shared by mode options, schedule rules and the theme, and its JSON
 * form for profiles. values reads every setting through its own reader, so defaults match what the
 * app uses. validate accepts only an object holding exactly the ten keys, each of its type and in
 * the range its setter keeps; apply validates and then commits all of them in one edit.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

final class AwakeSettings {
    private static final String PREFS = "screen_awake_settings";
    private static final int KEY_COUNT = 10;

    private AwakeSettings() {}

    /** The context's own store, so it also works on a base context before attachment. */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONObject values(Context context) throws JSONException {
        return new JSONObject()
                .put("default_minutes", ModePreferences.defaultMinutes(context))
                .put("charging_enabled", ModePreferences.chargingEnabled(context))
                .put("battery_threshold", ModePreferences.batteryThreshold(context))
                .put("quick_presets", ModePreferences.presetsText(context))
                .put("schedule_enabled", AwakeRulePreferences.scheduleEnabled(context))
                .put("schedule_start_minute", AwakeRulePreferences.startMinute(context))
                .put("schedule_end_minute", AwakeRulePreferences.endMinute(context))
                .put("schedule_days_mode", AwakeRulePreferences.daysMode(context))
                .put("max_awake_minutes", AwakeRulePreferences.maxMinutes(context))
                .put("theme_mode", AwakeTheme.mode(context));
    }

    /** Throws IllegalArgumentException naming the first key that is missing, mistyped or out of range. */
    static void validate(JSONObject settings) {
        if (settings == null || settings.length() != KEY_COUNT) throw new IllegalArgumentException("settings_keys");
        number(settings, "default_minutes", 0, 1440);
        flag(settings, "charging_enabled");
        oneOf(settings, "battery_threshold", 0, 5, 10, 15, 20);
        if (!(settings.opt("quick_presets") instanceof String presets) || !ModePreferences.validPresets(presets)) {
            throw new IllegalArgumentException("quick_presets");
        }
        flag(settings, "schedule_enabled");
        number(settings, "schedule_start_minute", 0, 24 * 60 - 1);
        number(settings, "schedule_end_minute", 0, 24 * 60 - 1);
        number(settings, "schedule_days_mode", AwakeRulePreferences.DAYS_ALL, AwakeRulePreferences.DAYS_WEEKENDS);
        oneOf(settings, "max_awake_minutes", 0, 30, 60, 120, 240, 480);
        Object theme = settings.opt("theme_mode");
        if (!(theme instanceof String) || !theme.equals(AwakeTheme.MODES[AwakeTheme.index((String) theme)])) {
            throw new IllegalArgumentException("theme_mode");
        }
    }

    /** Returns false, writing nothing, for invalid settings or when the commit fails. */
    static boolean apply(Context context, JSONObject settings) {
        try {
            validate(settings);
            return prefs(context).edit()
                    .putInt("default_minutes", settings.getInt("default_minutes"))
                    .putBoolean("charging_enabled", settings.getBoolean("charging_enabled"))
                    .putInt("battery_threshold", settings.getInt("battery_threshold"))
                    .putString("quick_presets", settings.getString("quick_presets"))
                    .putBoolean("schedule_enabled", settings.getBoolean("schedule_enabled"))
                    .putInt("schedule_start_minute", settings.getInt("schedule_start_minute"))
                    .putInt("schedule_end_minute", settings.getInt("schedule_end_minute"))
                    .putInt("schedule_days_mode", settings.getInt("schedule_days_mode"))
                    .putInt("max_awake_minutes", settings.getInt("max_awake_minutes"))
                    .putString("theme_mode", settings.getString("theme_mode"))
                    .commit();
        } catch (IllegalArgumentException | JSONException invalid) {
            return false;
        }
    }

    private static void number(JSONObject settings, String key, int min, int max) {
        if (!(settings.opt(key) instanceof Integer value) || value < min || value > max) {
            throw new IllegalArgumentException(key);
        }
    }

    private static void flag(JSONObject settings, String key) {
        if (!(settings.opt(key) instanceof Boolean)) throw new IllegalArgumentException(key);
    }

    private static void oneOf(JSONObject settings, String key, int... allowed) {
        Object value = settings.opt(key);
        for (int candidate : allowed) {
            if (value instanceof Integer number && number == candidate) return;
        }
        throw new IllegalArgumentException(key);
    }
}
