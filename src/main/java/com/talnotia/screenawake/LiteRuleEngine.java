/*
 * Keeps the screen-awake mode in line with the saved Lite rules: a daily time window, an automatic
 * start while charging, and a maximum awake time. reconcile reads the rule inputs and ownership
 * state from LiteRulePreferences. It stops a schedule-owned session outside its window, or starts
 * one through the charging path or the schedule when nothing is running, and then re-arms alarms.
 * The start and stop callbacks record who owns the session and write to LiteRuleHistory. A manual
 * stop suppresses the rules that currently apply so they don't restart the mode at once. Two alarm
 * slots, one per request code, deliver to LiteRuleReceiver, and arming a slot again replaces its
 * earlier alarm.
 */
package com.talnotia.screenawake;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Locale;

/** Reconciles the Lite automatic rules (schedule, charging, maximum awake time) with the awake mode. */
final class LiteRuleEngine {
    /**
     * These request codes, together with the action, identify the two alarm slots; a later
     * schedule or cancel call on the same pair acts on the same alarm.
     */
    private static final int REQUEST_SCHEDULE = 6201;
    private static final int REQUEST_MAX = 6202;
    /**
     * Used by scheduleReconcileSoon; schedule() raises any delay shorter than one second to one
     * second.
     */
    private static final long RECONCILE_DELAY_MS = 1_500L;

    private LiteRuleEngine() {
    }

    /**
     * The order of steps matters. Expired suppression is cleared first so the start checks see the
     * current state. A schedule-owned session outside the window is stopped before any start is
     * tried. The charging path is tried before the schedule, so charging wins when both apply.
     * Equal start and end minutes count as no window at all, not as a whole day.
     */
    static void reconcile(Context context, String reason) {
        Context appContext = context.getApplicationContext();
        long now = System.currentTimeMillis();
        LiteRulePreferences.clearExpiredScheduleSuppression(appContext, now);
        boolean hasWindow = LiteRulePreferences.scheduleEnabled(appContext)
                && LiteRulePreferences.startMinute(appContext) != LiteRulePreferences.endMinute(appContext);
        boolean insideWindow = hasWindow && isScheduleActive(appContext, now);
        if (hasWindow) {
            // The boundary alarm re-runs this method at the next window start or end.
            scheduleNextBoundary(appContext, now);
        } else {
            cancel(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_RECONCILE", REQUEST_SCHEDULE);
        }

        String owner = LiteRulePreferences.sessionOwner(appContext);
        // Only a session started by the schedule is ended here; sessions from other owners keep
        // running outside the window.
        if (AppState.isRequested(appContext) && "schedule".equals(owner) && !insideWindow) {
            LiteRuleHistory.record(appContext, "schedule", "window_end");
            ScreenAwakeController.requestStop(appContext, "schedule");
            return;
        }

        // Automatic starts are tried only when the mode is not requested and the timeout
        // controller reports nothing applied.
        if (!AppState.isRequested(appContext) && !ScreenTimeoutController.isApplied(appContext)) {
            if (ModePreferences.chargingEnabled(appContext)
                    && PowerStateReceiver.isPlugged(appContext)
                    && allowAutomaticStart(appContext, "charging")) {
                PowerStateReceiver.reconcile(appContext);
                // If the charging path produced a request, return so the schedule does not also
                // start the mode.
                if (AppState.isRequested(appContext)) {
                    return;
                }
            }

            // A schedule start also needs ScreenTimeoutController.canWrite; without it the window
            // passes with no start.
            if (insideWindow
                    && ScreenTimeoutController.canWrite(appContext)
                    && allowAutomaticStart(appContext, "schedule")) {
                LiteRuleHistory.record(appContext, "schedule", "window_start");
                ScreenAwakeController.requestStart(appContext, "schedule", 0, false);
                return;
            }
        }

        // Reached when nothing was started or stopped above; this keeps the max-awake alarm armed
        // only while a session is requested.
        if (AppState.isRequested(appContext)) {
            scheduleMaximum(appContext);
        } else {
            cancel(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX);
        }
    }

    /**
     * A start from a power connection is always owned by "charging", whatever the source is. A
     * null owner is stored and logged as an empty string. The max-awake alarm is armed before the
     * boundary alarm.
     */
    static void onModeStarted(Context context, String source, boolean fromPowerConnection) {
        Context appContext = context.getApplicationContext();
        String owner = fromPowerConnection ? "charging" : source;
        LiteRulePreferences.setSessionOwner(appContext, owner == null ? "" : owner);
        LiteRuleHistory.record(appContext, "start", owner == null ? "" : owner);
        scheduleMaximum(appContext);
        scheduleNextBoundary(appContext, System.currentTimeMillis());
    }

    /**
     * Manual stop reasons suppress the active rules and log a pause. Other reasons such as
     * "schedule", "rules_pause" or "max_time" don't suppress here. The stop entry reads like
     * "unknown / tile" when no owner was stored. scheduleReconcileSoon uses the same slot as
     * scheduleNextBoundary, so its alarm about 1.5 s later replaces the boundary alarm just set;
     * that reconcile arms the boundary again.
     */
    static void onModeStopped(Context context, String reason) {
        Context appContext = context.getApplicationContext();
        String owner = LiteRulePreferences.sessionOwner(appContext);
        long now = System.currentTimeMillis();
        if (isManualStop(reason)) {
            suppressActiveRules(appContext, now);
            LiteRuleHistory.record(appContext, "manual_pause", reason == null ? "" : reason);
        }
        LiteRuleHistory.record(appContext, "stop",
                (owner == null || owner.isBlank() ? "unknown" : owner) + " / " + (reason == null ? "" : reason));
        LiteRulePreferences.clearSessionOwner(appContext);
        cancel(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX);
        scheduleNextBoundary(appContext, now);
        scheduleReconcileSoon(appContext);
    }

    /**
     * Charging is blocked by a plain flag, and the schedule by a timestamp. The schedule is
     * allowed once the suppression time is at or before now; after an expired value is cleared the
     * getter returns 0, which always passes. Any other owner is always allowed.
     */
    static boolean allowAutomaticStart(Context context, String owner) {
        Context appContext = context.getApplicationContext();
        if ("charging".equals(owner)) {
            return !LiteRulePreferences.chargingSuppressed(appContext);
        }
        if ("schedule".equals(owner)) {
            long now = System.currentTimeMillis();
            LiteRulePreferences.clearExpiredScheduleSuppression(appContext, now);
            return LiteRulePreferences.scheduleSuppressedUntil(appContext) <= now;
        }
        return true;
    }

    /**
     * This method only stops a schedule-owned session, with reason "charging_handoff"; it starts
     * nothing itself. The stop happens only when charging starts are enabled and not suppressed.
     */
    static void onPowerConnected(Context context) {
        Context appContext = context.getApplicationContext();
        if (ModePreferences.chargingEnabled(appContext)
                && allowAutomaticStart(appContext, "charging")
                && AppState.isRequested(appContext)
                && "schedule".equals(LiteRulePreferences.sessionOwner(appContext))) {
            LiteRuleHistory.record(appContext, "charging", "handoff_from_schedule");
            ScreenAwakeController.requestStop(appContext, "charging_handoff");
        }
    }

    /**
     * Unplugging lifts the charging suppression that a manual stop set, so the next plug-in may
     * start the mode again.
     */
    static void onPowerDisconnected(Context context) {
        Context appContext = context.getApplicationContext();
        LiteRulePreferences.setChargingSuppressed(appContext, false);
        LiteRuleHistory.record(appContext, "charging", "disconnected");
    }

    /**
     * The owner is removed by onModeStopped, so this reports true only before that method has run
     * for the session.
     */
    static boolean shouldCyclePresetAfterTileStop(Context context) {
        return "tile".equals(LiteRulePreferences.sessionOwner(context));
    }

    /**
     * Suppression is set here directly, because the "rules_pause" stop reason is not one of the
     * manual reasons in onModeStopped. When nothing is running, a reconcile is queued instead of a
     * stop.
     */
    static void pauseAutomation(Context context) {
        Context appContext = context.getApplicationContext();
        suppressActiveRules(appContext, System.currentTimeMillis());
        LiteRuleHistory.record(appContext, "manual_pause", "rules_screen");
        if (AppState.isRequested(appContext)) {
            ScreenAwakeController.requestStop(appContext, "rules_pause");
        } else {
            scheduleReconcileSoon(appContext);
        }
    }

    /**
     * Writing 0 lifts schedule suppression at once. The charging path is reconciled before the
     * schedule, as reconcile itself does.
     */
    static void resumeAutomation(Context context) {
        Context appContext = context.getApplicationContext();
        LiteRulePreferences.suppressScheduleUntil(appContext, 0L);
        LiteRulePreferences.setChargingSuppressed(appContext, false);
        LiteRuleHistory.record(appContext, "resume", "rules_screen");
        PowerStateReceiver.reconcile(appContext);
        reconcile(appContext, "manual_resume");
    }

    /**
     * Charging suppression counts as a pause only while the device is plugged in.
     */
    static boolean automationPaused(Context context) {
        Context appContext = context.getApplicationContext();
        long now = System.currentTimeMillis();
        LiteRulePreferences.clearExpiredScheduleSuppression(appContext, now);
        boolean scheduleSuppressed = LiteRulePreferences.scheduleSuppressedUntil(appContext) > now;
        boolean chargingSuppressed = LiteRulePreferences.chargingSuppressed(appContext)
                && PowerStateReceiver.isPlugged(appContext);
        return scheduleSuppressed || chargingSuppressed;
    }

    /**
     * The alarm is checked again against the stored start time. Example: a 30-minute maximum with
     * startedAt 10:00 gives end 10:30; if the alarm fires at 10:29 it is set again for 10:30. At
     * or after 10:30 the active rules are suppressed before the stop so they don't restart the
     * mode at once. Multiplying by 60_000L keeps the arithmetic in long.
     */
    static void onMaxAwakeAlarm(Context context) {
        Context appContext = context.getApplicationContext();
        if (!AppState.isRequested(appContext)) {
            cancel(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX);
            return;
        }
        int maxMinutes = LiteRulePreferences.maxMinutes(appContext);
        long startedAt = ModePreferences.startedAt(appContext);
        if (maxMinutes > 0 && startedAt > 0L) {
            long end = startedAt + maxMinutes * 60_000L;
            long now = System.currentTimeMillis();
            if (end > now) {
                schedule(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX, end);
                return;
            }
            String owner = LiteRulePreferences.sessionOwner(appContext);
            suppressActiveRules(appContext, now);
            LiteRuleHistory.record(appContext, "max",
                    owner == null || owner.isBlank() ? "session" : owner);
            ScreenAwakeController.requestStop(appContext, "max_time");
        } else {
            cancel(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX);
        }
    }

    /**
     * The schedule counts as off under the same test reconcile uses (enabled and start different
     * from end). The paused marker is added only when automationPaused reports true.
     */
    static String summary(Context context) {
        String schedule = LiteRulePreferences.scheduleEnabled(context)
                && LiteRulePreferences.startMinute(context) != LiteRulePreferences.endMinute(context)
                ? context.getString(R.string.lite_rules_summary_schedule,
                timeText(LiteRulePreferences.startMinute(context)), timeText(LiteRulePreferences.endMinute(context)))
                : context.getString(R.string.lite_rules_summary_schedule_off);
        int maxMinutes = LiteRulePreferences.maxMinutes(context);
        String max = maxMinutes > 0
                ? context.getString(R.string.lite_rules_summary_max, maxMinutes)
                : context.getString(R.string.lite_rules_summary_max_off);
        String charging = ModePreferences.chargingEnabled(context)
                ? context.getString(R.string.lite_rules_summary_charging_on)
                : context.getString(R.string.lite_rules_summary_charging_off);
        String baseSummary = context.getString(R.string.lite_rules_summary, schedule, max, charging);
        if (automationPaused(context)) {
            return baseSummary + " · " + context.getString(R.string.lite_rules_summary_paused);
        }
        return baseSummary;
    }

    /**
     * Uses the device's default time zone, and a window covers [start, end). Example of an
     * overnight window 22:00–06:00 (1320–360) in weekdays mode: Monday 23:00 gives minute 1380,
     * which is at or past the start on a selected day, so true. Monday 02:00 gives minute 120,
     * which is before the end, so the result depends on the day before. Sunday is not selected, so
     * false: an overnight window belongs to the day it started.
     */
    static boolean isScheduleActive(Context context, long now) {
        int start = LiteRulePreferences.startMinute(context);
        int end = LiteRulePreferences.endMinute(context);
        if (!LiteRulePreferences.scheduleEnabled(context) || start == end) {
            return false;
        }
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(now);
        int minute = nowCalendar.get(Calendar.HOUR_OF_DAY) * 60 + nowCalendar.get(Calendar.MINUTE);
        int day = nowCalendar.get(Calendar.DAY_OF_WEEK);
        if (start < end) {
            return LiteRulePreferences.daySelected(context, day) && minute >= start && minute < end;
        }
        if (minute >= start && LiteRulePreferences.daySelected(context, day)) {
            return true;
        }
        // A clone is used so stepping back a day leaves nowCalendar untouched.
        Calendar yesterday = (Calendar) nowCalendar.clone();
        yesterday.add(Calendar.DATE, -1);
        return minute < end && LiteRulePreferences.daySelected(context, yesterday.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Looks at yesterday, today and the next eight days, so an overnight window that began
     * yesterday still ends this morning. For each selected day it takes the start time and the end
     * time; the end moves to the next day when the window wraps past midnight. It returns
     * the earliest of these that is strictly after now, or 0 when the schedule is off, start
     * equals end, or nothing qualifies.
     */
    static long nextBoundary(Context context, long now) {
        if (!LiteRulePreferences.scheduleEnabled(context)) {
            return 0L;
        }
        int start = LiteRulePreferences.startMinute(context);
        int end = LiteRulePreferences.endMinute(context);
        if (start == end) {
            return 0L;
        }
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        long next = Long.MAX_VALUE;
        for (int dayOffset = -1; dayOffset <= 8; dayOffset++) {
            Calendar date = (Calendar) today.clone();
            date.add(Calendar.DATE, dayOffset);
            if (!LiteRulePreferences.daySelected(context, date.get(Calendar.DAY_OF_WEEK))) {
                continue;
            }
            Calendar startCalendar = atMinute(date, start);
            if (startCalendar.getTimeInMillis() > now) {
                next = Math.min(next, startCalendar.getTimeInMillis());
            }
            Calendar endCalendar = atMinute(date, end);
            if (start > end) {
                endCalendar.add(Calendar.DATE, 1);
            }
            if (endCalendar.getTimeInMillis() > now) {
                next = Math.min(next, endCalendar.getTimeInMillis());
            }
        }
        return next == Long.MAX_VALUE ? 0L : next;
    }

    /**
     * Out-of-range input is clamped, so 1500 gives "23:59" and -3 gives "00:00". The digits follow
     * the default locale.
     */
    static String timeText(int minuteOfDay) {
        int safeMinute = Math.max(0, Math.min(1439, minuteOfDay));
        return String.format(Locale.getDefault(), "%02d:%02d", safeMinute / 60, safeMinute % 60);
    }

    /**
     * Schedule suppression lasts until the end of the current window. If that end is not after
     * now, it lasts one minute instead. Charging is suppressed only when it is enabled and the
     * device is plugged in; onPowerDisconnected clears the flag again.
     */
    private static void suppressActiveRules(Context context, long now) {
        if (isScheduleActive(context, now)) {
            long end = currentScheduleWindowEnd(context, now);
            LiteRulePreferences.suppressScheduleUntil(context, end > now ? end : now + 60_000L);
        }
        if (ModePreferences.chargingEnabled(context) && PowerStateReceiver.isPlugged(context)) {
            LiteRulePreferences.setChargingSuppressed(context, true);
        }
    }

    /**
     * Only these four stop reasons count as manual.
     */
    private static boolean isManualStop(String reason) {
        return "app".equals(reason) || "tile".equals(reason) || "widget".equals(reason)
                || "notification".equals(reason);
    }

    /**
     * Example with a 22:00–06:00 window: at 23:00 the end is 06:00 tomorrow, and at 02:00 it is
     * 06:00 today. Returns 0 when no window is active.
     */
    private static long currentScheduleWindowEnd(Context context, long now) {
        if (!isScheduleActive(context, now)) {
            return 0L;
        }
        int start = LiteRulePreferences.startMinute(context);
        int end = LiteRulePreferences.endMinute(context);
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(now);
        int minute = nowCalendar.get(Calendar.HOUR_OF_DAY) * 60 + nowCalendar.get(Calendar.MINUTE);
        Calendar endCalendar = atMinute(nowCalendar, end);
        if (start > end && minute >= start) {
            endCalendar.add(Calendar.DATE, 1);
        }
        return endCalendar.getTimeInMillis();
    }

    /**
     * If the deadline has already passed, this calls onMaxAwakeAlarm, which stops the session at
     * once. That method only calls schedule() when the end is still ahead, so the two don't call
     * each other in a loop.
     */
    private static void scheduleMaximum(Context context) {
        int maxMinutes = LiteRulePreferences.maxMinutes(context);
        long startedAt = ModePreferences.startedAt(context);
        if (maxMinutes <= 0 || startedAt <= 0L) {
            cancel(context, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX);
            return;
        }
        long end = startedAt + maxMinutes * 60_000L;
        if (end <= System.currentTimeMillis()) {
            onMaxAwakeAlarm(context);
        } else {
            schedule(context, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX, end);
        }
    }

    /**
     * A result of 0 or a past time cancels the boundary slot, so a disabled schedule leaves no
     * stale alarm.
     */
    private static void scheduleNextBoundary(Context context, long now) {
        long next = nextBoundary(context, now);
        if (next <= now) {
            cancel(context, "com.talnotia.screenawake.lite.action.LITE_RULE_RECONCILE", REQUEST_SCHEDULE);
        } else {
            schedule(context, "com.talnotia.screenawake.lite.action.LITE_RULE_RECONCILE", REQUEST_SCHEDULE, next);
        }
    }

    private static void scheduleReconcileSoon(Context context) {
        schedule(context, "com.talnotia.screenawake.lite.action.LITE_RULE_RECONCILE", REQUEST_SCHEDULE,
                System.currentTimeMillis() + RECONCILE_DELAY_MS);
    }

    /**
     * Seconds and milliseconds are zeroed so that boundaries fall exactly on the minute.
     */
    private static Calendar atMinute(Calendar source, int minuteOfDay) {
        Calendar calendar = (Calendar) source.clone();
        calendar.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        calendar.set(Calendar.MINUTE, minuteOfDay % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Converts a wall-clock target into a delay on the elapsed-realtime clock. Once armed, the
     * alarm is no longer affected by changes to the wall clock. setAndAllowWhileIdle lets it fire
     * while the device is idle, but its timing is not exact.
     */
    private static void schedule(Context context, String action, int requestCode, long whenWallClock) {
        long delay = Math.max(1_000L, whenWallClock - System.currentTimeMillis());
        alarm(context).setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay,
                pending(context, action, requestCode)
        );
    }

    /**
     * Equal action, receiver and request code give a matching PendingIntent. That is how
     * schedule() replaces an alarm and cancel() finds it.
     */
    private static PendingIntent pending(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, LiteRuleReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the same PendingIntent as schedule(), so the alarm in that slot is the one removed.
     */
    private static void cancel(Context context, String action, int requestCode) {
        alarm(context).cancel(pending(context, action, requestCode));
    }

    private static AlarmManager alarm(Context context) {
        return context.getSystemService(AlarmManager.class);
    }
}
