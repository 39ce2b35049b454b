/*
 * Writes one of four fixed presets, chosen by an int id, across mode and Lite rule preferences,
 * then resumes automation and logs the change under "profile" with the preset's localized name.
 * apply makes every preference write before calling LiteRuleEngine.resumeAutomation, so the engine
 * sees the whole preset. profileName supplies the history text and returns an empty string for an
 * unknown id.
 */
package com.talnotia.screenawake;

import android.content.Context;

/**
 * Applies preset combinations of mode and rule preferences.
 */
final class LiteRuleProfiles {
    /**
     * The ids double as spinner positions, since LiteRulesActivity passes getSelectedItemPosition
     * straight to apply, so the spinner's entries must follow this order.
     */
    static final int READING = 0;
    static final int CHARGING = 1;
    static final int NIGHT = 2;
    static final int MONITORING = 3;

    private LiteRuleProfiles() {
    }

    static void apply(Context context, int profile) {
        Context app = context.getApplicationContext();
        switch (profile) {
            case READING:
                ModePreferences.setDefaultMinutes(app, 60);
                ModePreferences.setChargingEnabled(app, false);
                ModePreferences.setBatteryThreshold(app, 15);
                LiteRulePreferences.setScheduleEnabled(app, false);
                LiteRulePreferences.setMaxMinutes(app, 120);
                break;
            case CHARGING:
                ModePreferences.setDefaultMinutes(app, 0);
                ModePreferences.setChargingEnabled(app, true);
                ModePreferences.setBatteryThreshold(app, 0);
                LiteRulePreferences.setScheduleEnabled(app, false);
                LiteRulePreferences.setMaxMinutes(app, 480);
                break;
            // Only NIGHT sets the schedule window: start 1380 (23:00) lies after end 420 (07:00).
            // The other presets only switch the schedule off and keep whatever times were stored.
            case NIGHT:
                ModePreferences.setDefaultMinutes(app, 0);
                ModePreferences.setChargingEnabled(app, false);
                ModePreferences.setBatteryThreshold(app, 20);
                LiteRulePreferences.setStartMinute(app, 23 * 60);
                LiteRulePreferences.setEndMinute(app, 7 * 60);
                LiteRulePreferences.setDaysMode(app, LiteRulePreferences.DAYS_ALL);
                LiteRulePreferences.setScheduleEnabled(app, true);
                LiteRulePreferences.setMaxMinutes(app, 480);
                break;
            case MONITORING:
                ModePreferences.setDefaultMinutes(app, 0);
                ModePreferences.setChargingEnabled(app, true);
                ModePreferences.setBatteryThreshold(app, 15);
                LiteRulePreferences.setScheduleEnabled(app, false);
                LiteRulePreferences.setMaxMinutes(app, 240);
                break;
            // An unknown id, including -1 from a spinner with nothing selected, returns before
            // resuming automation or writing history, so no preference changes.
            default:
                return;
        }
        LiteRuleEngine.resumeAutomation(app);
        LiteRuleHistory.record(app, "profile", profileName(app, profile));
    }

    static String profileName(Context context, int profile) {
        switch (profile) {
            case READING: return context.getString(R.string.lite_profile_reading);
            case CHARGING: return context.getString(R.string.lite_profile_charging);
            case NIGHT: return context.getString(R.string.lite_profile_night);
            case MONITORING: return context.getString(R.string.lite_profile_monitoring);
            default: return "";
        }
    }
}
