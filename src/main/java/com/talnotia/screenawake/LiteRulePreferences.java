/*
 * Reads and writes the Lite rule settings and the runtime state shared with LiteRuleEngine in a
 * private preferences file: session owner, charging suppression and schedule suppression time.
 * Setters force values into the ranges readers expect, and the days-mode getter also checks the
 * stored value. All writes use apply(), so they are asynchronous, and every call opens the file
 * through the application context.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/** Persisted inputs for the Lite automation rules before they are reconciled. */
final class LiteRulePreferences {
    /**
     * Day-mode codes; any other stored or given value is treated as DAYS_ALL.
     */
    static final int DAYS_ALL = 0;
    static final int DAYS_WEEKDAYS = 1;
    static final int DAYS_WEEKENDS = 2;

    private static final String PREFS = "screen_awake_lite_rules";
    private static final String KEY_SCHEDULE_ENABLED = "schedule_enabled";
    private static final String KEY_START_MINUTE = "schedule_start_minute";
    private static final String KEY_END_MINUTE = "schedule_end_minute";
    private static final String KEY_DAYS_MODE = "schedule_days_mode";
    private static final String KEY_MAX_MINUTES = "max_awake_minutes";
    private static final String KEY_SESSION_OWNER = "session_owner";
    private static final String KEY_CHARGING_SUPPRESSED = "charging_suppressed";
    private static final String KEY_SCHEDULE_SUPPRESSED_UNTIL = "schedule_suppressed_until";

    private LiteRulePreferences() {
    }

    static boolean scheduleEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SCHEDULE_ENABLED, false);
    }

    static void setScheduleEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_SCHEDULE_ENABLED, enabled).apply();
    }

    static int startMinute(Context context) {
        // Defaults to 480 (08:00); with the 1380 (23:00) end default, this window applies once the
        // schedule is turned on.
        return prefs(context).getInt(KEY_START_MINUTE, 8 * 60);
    }

    static void setStartMinute(Context context, int minuteOfDay) {
        prefs(context).edit().putInt(KEY_START_MINUTE, clampMinute(minuteOfDay)).apply();
    }

    static int endMinute(Context context) {
        return prefs(context).getInt(KEY_END_MINUTE, 23 * 60);
    }

    static void setEndMinute(Context context, int minuteOfDay) {
        prefs(context).edit().putInt(KEY_END_MINUTE, clampMinute(minuteOfDay)).apply();
    }

    static int daysMode(Context context) {
        int mode = prefs(context).getInt(KEY_DAYS_MODE, DAYS_ALL);
        return mode < DAYS_ALL || mode > DAYS_WEEKENDS ? DAYS_ALL : mode;
    }

    static void setDaysMode(Context context, int mode) {
        int safeMode = mode < DAYS_ALL || mode > DAYS_WEEKENDS ? DAYS_ALL : mode;
        prefs(context).edit().putInt(KEY_DAYS_MODE, safeMode).apply();
    }

    /**
     * 0 means there is no maximum.
     */
    static int maxMinutes(Context context) {
        return prefs(context).getInt(KEY_MAX_MINUTES, 0);
    }

    static void setMaxMinutes(Context context, int minutes) {
        // Only these five values are stored; anything else, such as 45, is saved as 0 and turns
        // the maximum off.
        int safeValue = minutes == 30 || minutes == 60 || minutes == 120 || minutes == 240 || minutes == 480
                ? minutes
                : 0;
        prefs(context).edit().putInt(KEY_MAX_MINUTES, safeValue).apply();
    }

    static String sessionOwner(Context context) {
        // An empty string means no owner. After clearSessionOwner removes the key, this default
        // comes back.
        return prefs(context).getString(KEY_SESSION_OWNER, "");
    }

    static void setSessionOwner(Context context, String owner) {
        prefs(context).edit().putString(KEY_SESSION_OWNER, owner == null ? "" : owner).apply();
    }

    static void clearSessionOwner(Context context) {
        prefs(context).edit().remove(KEY_SESSION_OWNER).apply();
    }

    /**
     * 0 or any past time means the schedule is not suppressed.
     */
    static long scheduleSuppressedUntil(Context context) {
        return prefs(context).getLong(KEY_SCHEDULE_SUPPRESSED_UNTIL, 0L);
    }

    static void suppressScheduleUntil(Context context, long wallClockMillis) {
        // Negative input is stored as 0, so a suppression can't point before the epoch.
        prefs(context).edit().putLong(KEY_SCHEDULE_SUPPRESSED_UNTIL, Math.max(0L, wallClockMillis)).apply();
    }

    /**
     * A time equal to now counts as expired, matching the at-or-before-now test in
     * allowAutomaticStart. A stored 0 is removed as well, which reads back as the same 0.
     */
    static void clearExpiredScheduleSuppression(Context context, long now) {
        if (scheduleSuppressedUntil(context) <= now) {
            prefs(context).edit().remove(KEY_SCHEDULE_SUPPRESSED_UNTIL).apply();
        }
    }

    static boolean chargingSuppressed(Context context) {
        return prefs(context).getBoolean(KEY_CHARGING_SUPPRESSED, false);
    }

    static void setChargingSuppressed(Context context, boolean suppressed) {
        prefs(context).edit().putBoolean(KEY_CHARGING_SUPPRESSED, suppressed).apply();
    }

    /**
     * Takes a Calendar.DAY_OF_WEEK value. Weekdays mode selects Monday through Friday and weekends
     * mode selects Saturday and Sunday.
     */
    static boolean daySelected(Context context, int calendarDay) {
        int mode = daysMode(context);
        if (mode == DAYS_ALL) {
            return true;
        }
        boolean weekend = calendarDay == Calendar.SATURDAY || calendarDay == Calendar.SUNDAY;
        return mode == DAYS_WEEKENDS ? weekend : !weekend;
    }

    private static int clampMinute(int value) {
        // Clamps to one day's minutes, so -5 becomes 0 and 1440 becomes 1439.
        return Math.max(0, Math.min(1439, value));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
