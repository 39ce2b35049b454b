/*
 * Stores the automation settings for schedule, days, maximum awake time, session owner,
 * suppressions and a global pause. Schedule flags, minutes, days mode and maximum minutes live in
 * the store returned by AwakeSettings.prefs, while owner, suppression and pause values live in
 * this class's own preferences file. Setters normalise input before writing, and daysMode
 * re-checks what it reads, so out-of-range numbers never reach callers. A timed pause is stored as
 * both a wall-clock and a monotonic deadline plus the boot count, and globallyPaused and
 * pauseRemaining choose between them the same way.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Calendar;

final class AwakeRulePreferences {

    private static final String PREFS = "screen_awake_lite_rules";
    private static final String KEY_SCHEDULE_ENABLED = "schedule_enabled";
    private static final String KEY_START_MINUTE = "schedule_start_minute";
    private static final String KEY_END_MINUTE = "schedule_end_minute";
    private static final String KEY_DAYS_MODE = "schedule_days_mode";
    private static final String KEY_MAX_MINUTES = "max_awake_minutes";
    private static final String KEY_SESSION_OWNER = "session_owner";
    private static final String KEY_SCHEDULE_SUPPRESSED_UNTIL = "schedule_suppressed_until";
    private static final String KEY_CHARGING_SUPPRESSED = "charging_suppressed";

    /**
     * Days modes; any other value is treated as DAYS_ALL.
     */
    static final int DAYS_ALL = 0;
    static final int DAYS_WEEKDAYS = 1;
    static final int DAYS_WEEKENDS = 2;

    private AwakeRulePreferences() {
    }

    static boolean scheduleEnabled(Context context) {
        return AwakeSettings.prefs(context).getBoolean(KEY_SCHEDULE_ENABLED, false);
    }

    static void setScheduleEnabled(Context context, boolean enabled) {
        AwakeSettings.prefs(context).edit().putBoolean(KEY_SCHEDULE_ENABLED, enabled).apply();
    }

    static int startMinute(Context context) {
        // Default start is minute 480 of the day, which is 08:00.
        return AwakeSettings.prefs(context).getInt(KEY_START_MINUTE, 8 * 60);
    }

    static void setStartMinute(Context context, int minute) {
        AwakeSettings.prefs(context).edit().putInt(KEY_START_MINUTE, clampMinute(minute)).apply();
    }

    static int endMinute(Context context) {
        // Default end is minute 1380, which is 23:00.
        return AwakeSettings.prefs(context).getInt(KEY_END_MINUTE, 23 * 60);
    }

    static void setEndMinute(Context context, int minute) {
        AwakeSettings.prefs(context).edit().putInt(KEY_END_MINUTE, clampMinute(minute)).apply();
    }

    static int daysMode(Context context) {
        int value = AwakeSettings.prefs(context).getInt(KEY_DAYS_MODE, DAYS_ALL);
        // Covers values written outside setDaysMode; anything outside 0..2 reads as DAYS_ALL.
        return value >= DAYS_ALL && value <= DAYS_WEEKENDS ? value : DAYS_ALL;
    }

    static void setDaysMode(Context context, int mode) {
        int value = mode < DAYS_ALL || mode > DAYS_WEEKENDS ? DAYS_ALL : mode;
        AwakeSettings.prefs(context).edit().putInt(KEY_DAYS_MODE, value).apply();
    }

    static int maxMinutes(Context context) {
        return AwakeSettings.prefs(context).getInt(KEY_MAX_MINUTES, 0);
    }

    static void setMaxMinutes(Context context, int minutes) {
        // Only these five durations are accepted; any other value, such as 90 or a negative
        // number, is stored as 0.
        int value = minutes == 30 || minutes == 60 || minutes == 120
                || minutes == 240 || minutes == 480 ? minutes : 0;
        AwakeSettings.prefs(context).edit().putInt(KEY_MAX_MINUTES, value).apply();
    }

    static String sessionOwner(Context context) {
        return prefs(context).getString(KEY_SESSION_OWNER, "");
    }

    static void setSessionOwner(Context context, String owner) {
        // Null becomes the empty string, which is also what sessionOwner returns when nothing was
        // stored.
        prefs(context).edit().putString(KEY_SESSION_OWNER, owner == null ? "" : owner).apply();
    }

    static void clearSessionOwner(Context context) {
        prefs(context).edit().remove(KEY_SESSION_OWNER).apply();
    }

    static long scheduleSuppressedUntil(Context context) {
        return prefs(context).getLong(KEY_SCHEDULE_SUPPRESSED_UNTIL, 0L);
    }

    static void suppressScheduleUntil(Context context, long untilMillis) {
        // Negative deadlines are stored as 0.
        prefs(context).edit().putLong(KEY_SCHEDULE_SUPPRESSED_UNTIL, Math.max(0L, untilMillis)).apply();
    }

    static void clearExpiredScheduleSuppression(Context context, long nowMillis) {
        long until = scheduleSuppressedUntil(context);
        // A missing key reads as 0 and its removal does nothing; a deadline equal to now counts as
        // expired.
        if (until <= nowMillis) {
            prefs(context).edit().remove(KEY_SCHEDULE_SUPPRESSED_UNTIL).apply();
        }
    }

    static boolean chargingSuppressed(Context context) {
        return prefs(context).getBoolean(KEY_CHARGING_SUPPRESSED, false);
    }

    private static final String KEY_AUTOMATION_PAUSE_UNTIL = "automation_pause_until";
    private static final String KEY_AUTOMATION_PAUSE_ELAPSED = "automation_pause_elapsed";
    private static final String KEY_AUTOMATION_PAUSE_BOOT = "automation_pause_boot";

    /**
     * Long.MAX_VALUE marks an open-ended pause, and globallyPaused checks for it before anything
     * else. commit writes synchronously, so the marker is stored before the call returns.
     */
    static void pauseUntilResume(Context context) {
        prefs(context).edit().putLong(KEY_AUTOMATION_PAUSE_UNTIL, Long.MAX_VALUE).commit();
    }

    /**
     * Stores the deadline one hour ahead both as wall-clock time and as elapsedRealtime, tagged
     * with the current boot count so globallyPaused can tell whether the monotonic deadline still
     * applies.
     */
    static void pauseForHour(Context context) {
        prefs(context).edit()
                .putLong(KEY_AUTOMATION_PAUSE_UNTIL, System.currentTimeMillis() + 3_600_000L)
                .putLong(KEY_AUTOMATION_PAUSE_ELAPSED, SystemClock.elapsedRealtime() + 3_600_000L)
                .putInt(KEY_AUTOMATION_PAUSE_BOOT,
                        Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0))
                .commit();
    }

    // Within the same boot the monotonic clock is trusted; after a reboot the wall clock is used.
    static boolean globallyPaused(Context context) {
        long until = prefs(context).getLong(KEY_AUTOMATION_PAUSE_UNTIL, 0L);
        if (until == Long.MAX_VALUE) {
            return true;
        }
        int currentBoot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        // The stored boot defaults to -1, so a pause written without a boot count does not match
        // the current count, which itself defaults to 0.
        if (prefs(context).getInt(KEY_AUTOMATION_PAUSE_BOOT, -1) == currentBoot) {
            return prefs(context).getLong(KEY_AUTOMATION_PAUSE_ELAPSED, 0L) > SystemClock.elapsedRealtime();
        }
        return until > System.currentTimeMillis();
    }

    /**
     * Returns the milliseconds left on a timed pause; both no pause and an open-ended pause give
     * 0.
     */
    static long pauseRemaining(Context context) {
        if (!globallyPaused(context)) {
            return 0L;
        }
        long until = prefs(context).getLong(KEY_AUTOMATION_PAUSE_UNTIL, 0L);
        if (until == Long.MAX_VALUE) {
            return 0L;
        }
        int currentBoot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        if (prefs(context).getInt(KEY_AUTOMATION_PAUSE_BOOT, -1) == currentBoot) {
            // Example: an elapsed deadline of 5,000,000 at an elapsed time of 4,400,000 leaves
            // 600,000 ms, which is ten minutes.
            return Math.max(0L, prefs(context).getLong(KEY_AUTOMATION_PAUSE_ELAPSED, 0L) - SystemClock.elapsedRealtime());
        }
        return Math.max(0L, until - System.currentTimeMillis());
    }

    /**
     * After this synchronous commit the stored deadline reads as 0, so globallyPaused returns
     * false.
     */
    static void clearPause(Context context) {
        prefs(context).edit()
                .remove(KEY_AUTOMATION_PAUSE_UNTIL)
                .remove(KEY_AUTOMATION_PAUSE_ELAPSED)
                .remove(KEY_AUTOMATION_PAUSE_BOOT)
                .commit();
    }

    static void setChargingSuppressed(Context context, boolean suppressed) {
        prefs(context).edit().putBoolean(KEY_CHARGING_SUPPRESSED, suppressed).apply();
    }

    /**
     * calendarDay is a Calendar day-of-week value. Saturday and Sunday count as the weekend and
     * every other value as a weekday, so DAYS_WEEKDAYS accepts Monday to Friday.
     */
    static boolean daySelected(Context context, int calendarDay) {
        int mode = daysMode(context);
        if (mode == DAYS_ALL) {
            return true;
        }
        boolean weekend = calendarDay == Calendar.SATURDAY || calendarDay == Calendar.SUNDAY;
        return mode == DAYS_WEEKENDS ? weekend : !weekend;
    }

    private static int clampMinute(int minute) {
        // Keeps minutes within one day, 0 to 1439: 1500 becomes 1439 and -5 becomes 0.
        return Math.max(0, Math.min(24 * 60 - 1, minute));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
