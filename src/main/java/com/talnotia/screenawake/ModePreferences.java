/*
 * Stores the screen-awake options and the active session in shared preferences, split across two
 * stores. User options (default duration, charging, battery threshold and quick presets) go
 * through AwakeSettings.prefs, while session timestamps live in the private file named by PREFS.
 * Every public session read first runs alignClock, which rebuilds the stored ScreenAwakeSession
 * against the current clock and saves it again when needed, so accessors such as endAt and
 * remainingMillis return values projected to now. Setters whose values the tile and widget show
 * ask both to refresh after writing.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.android.awake.ScreenAwakeSession;
import com.talnotia.skazka.android.awake.system.ScreenAwakeAndroidClock;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class ModePreferences {
    private static final String PREFS = "screen_awake_mode_options";
    private static final String KEY_DEFAULT_MINUTES = "default_minutes";
    private static final String KEY_CHARGING_ENABLED = "charging_enabled";
    private static final String KEY_BATTERY_THRESHOLD = "battery_threshold";
    private static final String KEY_STARTED_AT = "active_started_at";
    private static final String KEY_END_AT = "active_end_at";
    private static final String KEY_START_ELAPSED = "session_start_elapsed";
    private static final String KEY_END_ELAPSED = "session_end_elapsed";
    private static final String KEY_BOOT = "session_boot_count";
    private static final String KEY_CHARGING_OWNED = "charging_owned";
    private static final String KEY_PRESETS = "quick_presets";
    /**
     * Fallback quick presets in minutes, where 0 is labelled infinite by durationLabel; presets
     * hands out a clone so callers cannot change this array.
     */
    private static final int[] DEFAULT_PRESETS = {15, 30, 60, 0};

    private ModePreferences() {}

    static int defaultMinutes(Context context) {
        return AwakeSettings.prefs(context).getInt(KEY_DEFAULT_MINUTES, 0);
    }

    /**
     * Clamps into 0..1440 before storing, so 2000 becomes 1440 and -5 becomes 0, then refreshes
     * the tile and widget because both display the default.
     */
    static void setDefaultMinutes(Context context, int minutes) {
        AwakeSettings.prefs(context).edit()
                .putInt(KEY_DEFAULT_MINUTES, Math.max(0, Math.min(1440, minutes)))
                .apply();
        ScreenAwakeTileService.requestRefresh(context);
        ScreenAwakeWidget.updateAll(context);
    }

    static boolean chargingEnabled(Context context) {
        return AwakeSettings.prefs(context).getBoolean(KEY_CHARGING_ENABLED, false);
    }

    static void setChargingEnabled(Context context, boolean enabled) {
        AwakeSettings.prefs(context).edit().putBoolean(KEY_CHARGING_ENABLED, enabled).apply();
    }

    static int batteryThreshold(Context context) {
        return AwakeSettings.prefs(context).getInt(KEY_BATTERY_THRESHOLD, 0);
    }

    static void setBatteryThreshold(Context context, int threshold) {
        // Only 5, 10, 15 or 20 are kept; any other value, such as 12, is stored as 0.
        int safeThreshold = threshold == 5 || threshold == 10 || threshold == 15 || threshold == 20
                ? threshold
                : 0;
        AwakeSettings.prefs(context).edit().putInt(KEY_BATTERY_THRESHOLD, safeThreshold).apply();
    }

    static void beginSession(Context context, long startedAt, long deadlineAt, boolean chargingOwned) {
        // Only the span deadlineAt minus startedAt is passed on, and the session starts at the
        // clock's current reading rather than at startedAt. A non-positive deadline gives 0, and a
        // deadline at or before the start still gives at least 1 ms, e.g. startedAt 5000 with
        // deadlineAt 4000 gives 1.
        ScreenAwakeSession session = ScreenAwakeSession.begin(
                ScreenAwakeAndroidClock.now(context),
                deadlineAt > 0L ? Math.max(1L, deadlineAt - startedAt) : 0L,
                chargingOwned);
        saveSession(context, session);
    }

    /**
     * Removes only the session keys; user options are untouched because they live in the other
     * preferences store.
     */
    static void clearSession(Context context) {
        preferences(context).edit()
                .remove(KEY_STARTED_AT)
                .remove(KEY_END_AT)
                .remove(KEY_CHARGING_OWNED)
                .remove(KEY_START_ELAPSED)
                .remove(KEY_END_ELAPSED)
                .remove(KEY_BOOT)
                .apply();
    }

    /**
     * Aligns before reading, so every accessor below works on a session rebased to the current
     * clock.
     */
    static ScreenAwakeSession session(Context context) {
        alignClock(context);
        return readSession(context);
    }

    private static ScreenAwakeSession readSession(Context context) {
        SharedPreferences prefs = preferences(context);
        long startedAt = prefs.getLong(KEY_STARTED_AT, 0L);
        // A missing or non-positive start time means no session is stored.
        if (startedAt <= 0L) {
            return null;
        }
        long deadlineAt = prefs.getLong(KEY_END_AT, 0L);
        // Elapsed values count only when both keys exist; otherwise the elapsed start is 0, the
        // elapsed deadline is the wall-clock span (start 1000 and end 61000 give 60000, an end
        // before the start gives 0) and the boot count is -1.
        boolean hasElapsed = prefs.contains(KEY_START_ELAPSED) && prefs.contains(KEY_END_ELAPSED);
        // Stored values that the constructor rejects are reported as no session instead of failing
        // the caller.
        try {
            return new ScreenAwakeSession(
                    startedAt,
                    deadlineAt,
                    hasElapsed ? prefs.getLong(KEY_START_ELAPSED, 0L) : 0L,
                    hasElapsed ? prefs.getLong(KEY_END_ELAPSED, 0L) : Math.max(0L, deadlineAt - startedAt),
                    hasElapsed ? prefs.getInt(KEY_BOOT, -1) : -1,
                    prefs.getBoolean(KEY_CHARGING_OWNED, false));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Writes all six fields in one edit, so a later readSession finds the elapsed pair and the
     * boot count together.
     */
    private static void saveSession(Context context, ScreenAwakeSession session) {
        preferences(context).edit()
                .putLong(KEY_STARTED_AT, session.startedAtMs())
                .putLong(KEY_END_AT, session.deadlineAtMs())
                .putLong(KEY_START_ELAPSED, session.startedElapsedMs())
                .putLong(KEY_END_ELAPSED, session.deadlineElapsedMs())
                .putInt(KEY_BOOT, session.bootCount())
                .putBoolean(KEY_CHARGING_OWNED, session.chargingOwned())
                .apply();
    }

    static long startedAt(Context context) {
        ScreenAwakeSession session = session(context);
        // Derives the start from current wall time minus the session age instead of returning the
        // stored start, so it follows the rebased clock.
        return session == null ? 0L : ScreenAwakeAndroidClock.now(context).wallTimeMs() - ageMillis(context);
    }

    static long endAt(Context context) {
        ScreenAwakeSession session = session(context);
        return session == null ? 0L : session.projectedDeadlineAtMs(ScreenAwakeAndroidClock.now(context));
    }

    static long ageMillis(Context context) {
        ScreenAwakeSession session = session(context);
        return session == null ? 0L : session.ageMs(ScreenAwakeAndroidClock.now(context));
    }

    static long remainingMillis(Context context) {
        ScreenAwakeSession session = session(context);
        return session == null ? 0L : session.remainingMs(ScreenAwakeAndroidClock.now(context));
    }

    static boolean timerExpired(Context context) {
        ScreenAwakeSession session = session(context);
        if (session == null) {
            // A positive start time can only reach this line when the stored values failed to
            // build a session, and that case counts as expired; having no start time at all does
            // not.
            return preferences(context).getLong(KEY_STARTED_AT, 0L) > 0L;
        }
        return session.expired(ScreenAwakeAndroidClock.now(context));
    }

    static void alignClock(Context context) {
        ScreenAwakeSession stored = readSession(context);
        if (stored == null) {
            return;
        }
        ScreenAwakeSession aligned = stored.rebase(ScreenAwakeAndroidClock.now(context));
        // Saves only when the boot count changed, the elapsed fields were never stored, or either
        // wall-clock time moved by more than 1000 ms, so small differences cause no write.
        if (stored.bootCount() != aligned.bootCount()
                || !preferences(context).contains(KEY_START_ELAPSED)
                || Math.abs(stored.startedAtMs() - aligned.startedAtMs()) > 1000L
                || Math.abs(stored.deadlineAtMs() - aligned.deadlineAtMs()) > 1000L) {
            saveSession(context, aligned);
        }
    }

    /**
     * Reads the flag directly without alignClock, returning false when nothing is stored.
     */
    static boolean chargingOwned(Context context) {
        return preferences(context).getBoolean(KEY_CHARGING_OWNED, false);
    }

    static long extend(Context context, int minutesToAdd) {
        ScreenAwakeSession current = session(context);
        if (current == null) {
            return 0L;
        }
        // Non-positive minutesToAdd counts as one minute, so 0 adds 60000 ms; the new saved
        // deadline is returned.
        ScreenAwakeSession extended = current.extend(ScreenAwakeAndroidClock.now(context), Math.max(1, minutesToAdd) * 60000L);
        saveSession(context, extended);
        return extended.deadlineAtMs();
    }

    static void makeInfinite(Context context) {
        ScreenAwakeSession current = session(context);
        if (current != null) {
            saveSession(context, current.makeInfinite(ScreenAwakeAndroidClock.now(context)));
        }
    }

    static int[] presets(Context context) {
        String raw = AwakeSettings.prefs(context).getString(KEY_PRESETS, "");
        if (raw == null || raw.isBlank()) {
            // An empty or blank saved value, or one that parsePresets rejects, falls back to a
            // copy of DEFAULT_PRESETS.
            return DEFAULT_PRESETS.clone();
        }
        try {
            return parsePresets(raw);
        } catch (IllegalArgumentException ignored) {
            return DEFAULT_PRESETS.clone();
        }
    }

    /**
     * Joins the effective presets with commas, so the defaults give "15,30,60,0".
     */
    static String presetsText(Context context) {
        int[] presets = presets(context);
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < presets.length; index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append(presets[index]);
        }
        return builder.toString();
    }

    /**
     * Saves the normalised form rather than raw, so "30; 15 15" is stored as "30,15"; invalid
     * input writes nothing and returns false.
     */
    static boolean setPresets(Context context, String raw) {
        try {
            int[] presets = parsePresets(raw);
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < presets.length; index++) {
                if (index > 0) {
                    builder.append(',');
                }
                builder.append(presets[index]);
            }
            AwakeSettings.prefs(context).edit().putString(KEY_PRESETS, builder.toString()).apply();
            ScreenAwakeTileService.requestRefresh(context);
            ScreenAwakeWidget.updateAll(context);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Moves the default to the preset after the one equal to it, wrapping at the end. With presets
     * 15,30,60,0 and default 60 the result is 0; a default not among the presets leaves
     * currentIndex at -1, which selects the first preset.
     */
    static int cycleDefaultPreset(Context context) {
        int[] presets = presets(context);
        int currentDefault = defaultMinutes(context);
        int currentIndex = -1;
        for (int index = 0; index < presets.length; index++) {
            if (presets[index] == currentDefault) {
                currentIndex = index;
                break;
            }
        }
        int next = presets[(currentIndex + 1 + presets.length) % presets.length];
        setDefaultMinutes(context, next);
        return next;
    }

    static String durationLabel(Context context, int minutes) {
        if (minutes <= 0) {
            return context.getString(R.string.duration_infinite);
        }
        // Whole hours use the hours plural, so 120 gives 2 hours, while 90 stays in minutes.
        if (minutes % 60 == 0) {
            int hours = minutes / 60;
            return context.getResources().getQuantityString(R.plurals.duration_hours, hours, hours);
        }
        return context.getString(R.string.duration_minutes, minutes);
    }

    /**
     * Applies the same rules as setPresets without storing anything.
     */
    static boolean validPresets(String raw) {
        try {
            parsePresets(raw);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Splits on commas, semicolons or whitespace, keeps first-seen order and drops duplicates;
     * each value must lie in 0..1440 and 2 to 6 distinct values must remain. For example "15,
     * 30,15" gives [15, 30], while "15" alone or "abc" throws IllegalArgumentException.
     */
    private static int[] parsePresets(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException();
        }
        String[] parts = raw.trim().split("[,;\\s]+");
        Set<Integer> values = new LinkedHashSet<>();
        for (String part : parts) {
            // trim removes whitespace but not a leading comma, so ",15" still yields an empty
            // first part.
            if (part.isBlank()) {
                continue;
            }
            final int value;
            try {
                value = Integer.parseInt(part);
            } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException(invalid);
            }
            if (value < 0 || value > 1440) {
                throw new IllegalArgumentException();
            }
            values.add(value);
        }
        if (values.size() < 2 || values.size() > 6) {
            throw new IllegalArgumentException();
        }
        List<Integer> ordered = new ArrayList<>(values);
        int[] result = new int[ordered.size()];
        for (int index = 0; index < ordered.size(); index++) {
            result[index] = ordered.get(index);
        }
        return result;
    }

    /**
     * Uses the application context so every caller reaches the same session file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
