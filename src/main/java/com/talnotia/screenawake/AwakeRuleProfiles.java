/*
 * Builds the settings map for one of four preset profiles and gives each profile its display name.
 * values starts from the map returned by AwakeSettings.values and turns the schedule off. It then
 * overwrites default minutes, charging, battery threshold and maximum awake time for the chosen
 * profile. Only NIGHT sets schedule times and turns the schedule back on.
 */
package com.talnotia.screenawake;

import android.content.Context;

import org.json.JSONObject;

final class AwakeRuleProfiles {

    static final int READING = 0;
    static final int CHARGING = 1;
    static final int NIGHT = 2;
    static final int MONITORING = 3;

    private AwakeRuleProfiles() {
    }

    /**
     * Throws IllegalArgumentException for a profile number outside 0..3; keys not overwritten here
     * keep whatever AwakeSettings.values returned.
     */
    static JSONObject values(Context context, int profile) throws Exception {
        JSONObject values = AwakeSettings.values(context);
        values.put("schedule_enabled", false);
        switch (profile) {
            case READING:
                values.put("default_minutes", 60)
                        .put("charging_enabled", false)
                        .put("battery_threshold", 15)
                        .put("max_awake_minutes", 120);
                break;
            case CHARGING:
                values.put("default_minutes", 0)
                        .put("charging_enabled", true)
                        .put("battery_threshold", 0)
                        .put("max_awake_minutes", 480);
                break;
            case NIGHT:
                // The window runs from minute 1380 (23:00) to minute 420 (07:00), so its end is
                // lower than its start.
                values.put("default_minutes", 0)
                        .put("charging_enabled", false)
                        .put("battery_threshold", 20)
                        .put("schedule_start_minute", 23 * 60)
                        .put("schedule_end_minute", 7 * 60)
                        .put("schedule_days_mode", AwakeRulePreferences.DAYS_ALL)
                        .put("schedule_enabled", true)
                        .put("max_awake_minutes", 480);
                break;
            case MONITORING:
                values.put("default_minutes", 0)
                        .put("charging_enabled", true)
                        .put("battery_threshold", 15)
                        .put("max_awake_minutes", 240);
                break;
            default:
                throw new IllegalArgumentException("profile_unknown");
        }
        return values;
    }

    static String profileName(Context context, int profile) {
        switch (profile) {
            case READING:
                return context.getString(R.string.lite_profile_reading);
            case CHARGING:
                return context.getString(R.string.lite_profile_charging);
            case NIGHT:
                return context.getString(R.string.lite_profile_night);
            case MONITORING:
                return context.getString(R.string.lite_profile_monitoring);
            // Unknown profile numbers give an empty name here, while values throws for them.
            default:
                return "";
        }
    }
}
