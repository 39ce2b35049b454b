/*
 * Decides when the screen-awake mode starts or stops on its own, from a daily time window, a
 * charging rule, a maximum session length and user pauses. Everything funnels into reconcile,
 * which reads rule and session state from preferences, starts or stops the mode through
 * ScreenAwakeController, and then re-arms the AlarmManager alarms that bring control back to
 * AwakeRuleReceiver. Each alarm is named by an action string plus a request code, so scheduling
 * again with the same pair replaces it and cancel clears it. The session owner saved in
 * onModeStarted tells reconcile which rule may end the current session.
 */
package com.talnotia.screenawake;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Locale;

final class AwakeRuleEngine {
    /**
     * Request codes keep the alarms apart; the schedule and retry alarms share one action and
     * differ only by code, so a retry never replaces the next window boundary.
     */
    private static final int REQUEST_SCHEDULE = 6201;
    private static final int REQUEST_MAX = 6202;
    private static final int REQUEST_PAUSE = 6203;
    private static final int REQUEST_RETRY = 6204;
    private static final long RECONCILE_DELAY_MS = 1500;

    private AwakeRuleEngine() {
    }

    static void reconcile(Context context, String reason) {
        Context appContext = context.getApplicationContext();
        // While a start or stop is still in progress, state is not settled, so the whole pass is
        // put off by five seconds rather than acting on it.
        if (ScreenAwakeController.transitionBusy()) {
            retryReconcile(appContext);
            return;
        }
        // A retry alarm left over from an earlier busy pass is dropped, because this pass does the
        // work it was waiting for.
        cancel(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_RECONCILE", REQUEST_RETRY);
        String sessionOwner = AwakeRulePreferences.sessionOwner(appContext);
        // A global pause ends only sessions a rule started; a session owned by the app, tile or
        // other manual source keeps running. If the stop is refused, the pass is retried in five
        // seconds.
        if (AwakeRulePreferences.globallyPaused(appContext)
                && AppState.isRequested(appContext)
                && ("schedule".equals(sessionOwner) || "charging".equals(sessionOwner))) {
            if (!ScreenAwakeController.requestStop(appContext, "rules_pause")) {
                retryReconcile(appContext);
            }
            return;
        }
        long now = System.currentTimeMillis();

        long pauseRemaining = AwakeRulePreferences.pauseRemaining(appContext);
        if (pauseRemaining > 0) {
            schedule(appContext, "com.talnotia.screenawake.lite.action.AWAKE_PAUSE_END", REQUEST_PAUSE,
                    now + pauseRemaining);
        } else {
            cancel(appContext, "com.talnotia.screenawake.lite.action.AWAKE_PAUSE_END", REQUEST_PAUSE);
        }
        // Expired schedule suppression is cleared before the window is checked, so
        // allowAutomaticStart sees the current value.
        AwakeRulePreferences.clearExpiredScheduleSuppression(appContext, now);

        // Equal start and end minutes count as no schedule, matching isScheduleActive and
        // nextBoundary, which also treat that case as off.
        boolean scheduleConfigured = AwakeRulePreferences.scheduleEnabled(appContext)
                && AwakeRulePreferences.startMinute(appContext) != AwakeRulePreferences.endMinute(appContext);
        boolean scheduleActive = scheduleConfigured && isScheduleActive(appContext, now);
        if (scheduleConfigured) {
            scheduleNextBoundary(appContext, now);
        } else {
            cancel(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_RECONCILE", REQUEST_SCHEDULE);
        }

        String ruleOwner = AwakeRulePreferences.sessionOwner(appContext);
        // A schedule-owned session ends as soon as its window is no longer active, including when
        // suppression or day selection changed mid-window.
        if (AppState.isRequested(appContext) && "schedule".equals(ruleOwner) && !scheduleActive) {
            AwakeRuleHistory.record(appContext, "schedule", "window_end");
            ScreenAwakeController.requestStop(appContext, "schedule");
            return;
        }
        // Automatic starts are tried only when nothing is requested and no timeout change is
        // applied. Charging goes first; if PowerStateReceiver.reconcile started a session, the
        // schedule is not tried.
        if (!AppState.isRequested(appContext) && !ScreenTimeoutController.isApplied(appContext)) {
            if (ModePreferences.chargingEnabled(appContext)
                    && PowerStateReceiver.isPlugged(appContext)
                    && allowAutomaticStart(appContext, "charging")) {
                PowerStateReceiver.reconcile(appContext);
                if (AppState.isRequested(appContext)) {
                    return;
                }
            }
            if (scheduleActive
                    && ScreenTimeoutController.canWrite(appContext)
                    && allowAutomaticStart(appContext, "schedule")) {
                AwakeRuleHistory.record(appContext, "schedule", "window_start");
                ScreenAwakeController.requestStart(
                        appContext,
                        "schedule",
                        0,
                        false);
                return;
            }
        }
        // The maximum-time alarm exists only while a session is requested.
        if (AppState.isRequested(appContext)) {
            scheduleMaximum(appContext);
        } else {
            cancel(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX);
        }
    }

    static void onModeStarted(Context context, String source, boolean markedAsCharging) {
        Context appContext = context.getApplicationContext();
        // A charging start always owns the session as "charging" whatever the source; a null
        // source is saved as an empty owner.
        String owner = markedAsCharging ? "charging" : source == null ? "" : source;
        AwakeRulePreferences.setSessionOwner(appContext, owner);
        AwakeRuleHistory.record(appContext, "start", owner);
        // Both alarms are re-armed from the new session's start time and the current clock.
        scheduleMaximum(appContext);
        scheduleNextBoundary(appContext, System.currentTimeMillis());
    }

    static void onModeStopped(Context context, String reason) {
        Context appContext = context.getApplicationContext();
        String owner = AwakeRulePreferences.sessionOwner(appContext);
        long now = System.currentTimeMillis();
        // A stop by the user through any manual source suppresses rules that are active right now,
        // so the next reconcile does not restart the session the user just ended.
        if (isManualStop(reason)) {
            suppressActiveRules(appContext, now);
            AwakeRuleHistory.record(appContext, "manual_pause", reason == null ? "" : reason);
        }
        AwakeRuleHistory.record(appContext, "stop", (owner == null || owner.isBlank() ? "unknown" : owner) + " / " + (reason == null ? "" : reason));
        AwakeRulePreferences.clearSessionOwner(appContext);
        cancel(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX);
        scheduleNextBoundary(appContext, now);
        // This alarm uses the same action and request code as the boundary alarm set just above,
        // so it names the same alarm. The reconcile it triggers about 1.5 seconds later sets the
        // boundary again.
        scheduleReconcileSoon(appContext);
    }

    /**
     * Returns whether a rule may start a session now. A global pause or AwakeSafety blocks every
     * source. Charging is blocked by its suppression flag. Schedule is blocked until its
     * suppression time passes. Any other source is allowed.
     */
    static boolean allowAutomaticStart(Context context, String source) {
        Context appContext = context.getApplicationContext();
        if (AwakeRulePreferences.globallyPaused(appContext) || !AwakeSafety.allowsStart(appContext)) {
            return false;
        }
        if ("charging".equals(source)) {
            return !AwakeRulePreferences.chargingSuppressed(appContext);
        }
        if ("schedule".equals(source)) {
            long now = System.currentTimeMillis();
            AwakeRulePreferences.clearExpiredScheduleSuppression(appContext, now);
            // A stored value of 0, as set by resumeAutomation, is always at or before now, so it
            // means not suppressed.
            return AwakeRulePreferences.scheduleSuppressedUntil(appContext) <= now;
        }
        return true;
    }

    static void onPowerConnected(Context context) {
        Context appContext = context.getApplicationContext();
        // When charging could take over a session that the schedule started, the schedule session
        // is stopped so that charging can own the next one.
        if (ModePreferences.chargingEnabled(appContext)
                && allowAutomaticStart(appContext, "charging")
                && AppState.isRequested(appContext)
                && "schedule".equals(AwakeRulePreferences.sessionOwner(appContext))) {
            AwakeRuleHistory.record(appContext, "charging", "handoff_from_schedule");
            ScreenAwakeController.requestStop(appContext, "charging_handoff");
        }
    }

    static void onPowerDisconnected(Context context) {
        Context appContext = context.getApplicationContext();
        // Charging suppression lasts only one plug-in; unplugging clears it, so the next plug-in
        // may start a session again.
        AwakeRulePreferences.setChargingSuppressed(appContext, false);
        AwakeRuleHistory.record(appContext, "charging", "disconnected");
    }

    static boolean shouldCyclePresetAfterTileStop(Context context) {
        // True only when the current session was started from the tile.
        return "tile".equals(AwakeRulePreferences.sessionOwner(context));
    }

    static void pauseAutomation(Context context) {
        // The one-argument form pauses until the user resumes.
        pauseAutomation(context, 2);
    }

    // mode 0 pauses the current window, 1 pauses for an hour, anything else until resumed
    static void pauseAutomation(Context context, int mode) {
        Context appContext = context.getApplicationContext();
        if (mode == 0) {
            // Mode 0 has no stored duration; it suppresses only the schedule window and the
            // charging rule that are active right now.
            suppressActiveRules(appContext, System.currentTimeMillis());
        } else if (mode == 1) {
            AwakeRulePreferences.pauseForHour(appContext);
        } else {
            AwakeRulePreferences.pauseUntilResume(appContext);
        }
        String detail = mode == 0 ? "window"
                : mode == 1 ? "hour" : "until_resume";
        AwakeRuleHistory.record(appContext, "manual_pause", detail);
        if (AppState.isRequested(appContext)) {
            ScreenAwakeController.requestStop(appContext, "rules_pause");
        }
        // The reconcile pass then re-arms or cancels the pause-end, boundary and maximum alarms
        // for the new paused state.
        reconcile(appContext, "rules_pause");
    }

    static void resumeAutomation(Context context) {
        Context appContext = context.getApplicationContext();
        AwakeRulePreferences.clearPause(appContext);
        AwakeRulePreferences.suppressScheduleUntil(appContext, 0);
        AwakeRulePreferences.setChargingSuppressed(appContext, false);
        AwakeRuleHistory.record(appContext, "resume", "rules_screen");
        // Charging is reconciled before the general pass, so it gets the first chance to start, as
        // in reconcile.
        PowerStateReceiver.reconcile(appContext);
        reconcile(appContext, "manual_resume");
    }

    static boolean automationPaused(Context context) {
        Context appContext = context.getApplicationContext();
        long now = System.currentTimeMillis();
        AwakeRulePreferences.clearExpiredScheduleSuppression(appContext, now);
        boolean scheduleSuppressed = AwakeRulePreferences.scheduleSuppressedUntil(appContext) > now;
        // Charging suppression counts as a pause only while the device is plugged in, since
        // unplugging clears it anyway.
        boolean chargingSuppressed = AwakeRulePreferences.chargingSuppressed(appContext)
                && PowerStateReceiver.isPlugged(appContext);
        return AwakeRulePreferences.globallyPaused(appContext) || scheduleSuppressed || chargingSuppressed;
    }

    static void onMaxAwakeAlarm(Context context) {
        Context appContext = context.getApplicationContext();
        // A leftover alarm with no requested session just cancels itself.
        if (!AppState.isRequested(appContext)) {
            cancel(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX);
            return;
        }
        int limitMinutes = AwakeRulePreferences.maxMinutes(appContext);
        long startedAt = ModePreferences.startedAt(appContext);
        if (limitMinutes <= 0 || startedAt <= 0) {
            cancel(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX);
            return;
        }
        long now = System.currentTimeMillis();
        // The deadline is the limit minus the session's age. For example, with a 30-minute limit
        // and a 20-minute-old session, limitAt is now plus 10 minutes and the alarm is set again.
        // At 31 minutes it is already past, so the session is stopped.
        long limitAt = now + (limitMinutes * 60_000L) - ModePreferences.ageMillis(appContext);
        if (limitAt > now) {
            schedule(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX, limitAt);
            return;
        }
        String owner = AwakeRulePreferences.sessionOwner(appContext);
        // Active rules are suppressed before the stop, so the schedule or charging rule cannot
        // start a new session right after the limit ends this one.
        suppressActiveRules(appContext, now);
        AwakeRuleHistory.record(appContext, "max", owner == null || owner.isBlank() ? "session" : owner);
        // If the stop is refused and the session is still requested, the check runs again in five
        // seconds.
        if (!ScreenAwakeController.requestStop(appContext, "max_time") && AppState.isRequested(appContext)) {
            schedule(appContext, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX,
                    now + 5_000L);
        }
    }

    /**
     * Builds the rules line shown to the user from three parts: the schedule window or off, the
     * maximum minutes or off, and charging on or off. A paused marker is added while
     * automationPaused is true.
     */
    static String summary(Context context) {
        String schedule = AwakeRulePreferences.scheduleEnabled(context)
                && AwakeRulePreferences.startMinute(context) != AwakeRulePreferences.endMinute(context)
                ? context.getString(R.string.lite_rules_summary_schedule,
                timeText(AwakeRulePreferences.startMinute(context)),
                timeText(AwakeRulePreferences.endMinute(context)))
                : context.getString(R.string.lite_rules_summary_schedule_off);
        int maxMinutes = AwakeRulePreferences.maxMinutes(context);
        String max = maxMinutes > 0
                ? context.getString(R.string.lite_rules_summary_max, maxMinutes)
                : context.getString(R.string.lite_rules_summary_max_off);
        String charging = ModePreferences.chargingEnabled(context)
                ? context.getString(R.string.lite_rules_summary_charging_on)
                : context.getString(R.string.lite_rules_summary_charging_off);
        String base = context.getString(R.string.lite_rules_summary, schedule, max, charging);
        return automationPaused(context)
                ? base + " · " + context.getString(R.string.lite_rules_summary_paused)
                : base;
    }

    static boolean isScheduleActive(Context context, long nowMillis) {
        int start = AwakeRulePreferences.startMinute(context);
        int end = AwakeRulePreferences.endMinute(context);
        if (!AwakeRulePreferences.scheduleEnabled(context) || start == end) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nowMillis);
        // Minute of day, from 0 to 1439, in the default time zone; DAY_OF_WEEK numbers run from
        // Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // A same-day window such as 09:00 to 17:00 (540 to 1020) includes its start minute and
        // excludes its end minute, on selected days only.
        if (start < end) {
            return AwakeRulePreferences.daySelected(context, day)
                    && minute >= start
                    && minute < end;
        }
        // An overnight window such as 22:00 to 06:00 (1320 to 360) belongs to the day it starts.
        // At 23:00 Friday, 1380 is at least 1320, so it is active if Friday is selected. At 02:00
        // Saturday, 120 is less than 360, so Friday's selection is checked instead.
        if (minute >= start && AwakeRulePreferences.daySelected(context, day)) {
            return true;
        }
        Calendar previous = (Calendar) calendar.clone();
        previous.add(Calendar.DAY_OF_YEAR, -1);
        return minute < end && AwakeRulePreferences.daySelected(context, previous.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Returns the earliest start or end time after nowMillis on any selected day, or 0 when the
     * schedule is off, empty, or has no selected day. Yesterday and the nine days from today are
     * scanned, so a full week is covered even when only one weekday is selected, and an overnight
     * window that began yesterday still ends this morning.
     */
    static long nextBoundary(Context context, long nowMillis) {
        if (!AwakeRulePreferences.scheduleEnabled(context)) {
            return 0;
        }
        int start = AwakeRulePreferences.startMinute(context);
        int end = AwakeRulePreferences.endMinute(context);
        if (start == end) {
            return 0;
        }
        long best = Long.MAX_VALUE;
        Calendar base = Calendar.getInstance();
        base.setTimeInMillis(nowMillis);
        for (int dayOffset = -1; dayOffset <= 8; dayOffset++) {
            Calendar day = (Calendar) base.clone();
            day.add(Calendar.DAY_OF_YEAR, dayOffset);
            int dayNumber = day.get(Calendar.DAY_OF_WEEK);
            if (!AwakeRulePreferences.daySelected(context, dayNumber)) {
                continue;
            }
            Calendar startAt = atMinute(day, start);
            if (startAt.getTimeInMillis() > nowMillis) {
                best = Math.min(best, startAt.getTimeInMillis());
            }
            Calendar endAt = atMinute(day, end);
            // In an overnight window the end falls on the next calendar day after that day's
            // start.
            if (start > end) {
                endAt.add(Calendar.DAY_OF_YEAR, 1);
            }
            if (endAt.getTimeInMillis() > nowMillis) {
                best = Math.min(best, endAt.getTimeInMillis());
            }
        }
        return best == Long.MAX_VALUE ? 0 : best;
    }

    static String timeText(int minute) {
        // Clamps to one day, so 1500 shows as "23:59" and a negative value as "00:00".
        int bounded = Math.max(0, Math.min(24 * 60 - 1, minute));
        return String.format(Locale.getDefault(), "%02d:%02d", bounded / 60, bounded % 60);
    }

    private static void suppressActiveRules(Context context, long now) {
        if (isScheduleActive(context, now)) {
            long windowEnd = currentScheduleWindowEnd(context, now);
            AwakeRulePreferences.suppressScheduleUntil(
                    context,
                    windowEnd > now ? windowEnd : now + 60_000L);
        }
        if (ModePreferences.chargingEnabled(context) && PowerStateReceiver.isPlugged(context)) {
            AwakeRulePreferences.setChargingSuppressed(context, true);
        }
    }

    /**
     * Reasons treated as a user-driven stop. Rule stops such as "schedule", "rules_pause",
     * "max_time" and "charging_handoff" are not listed, so they never add suppression.
     */
    private static boolean isManualStop(String reason) {
        return "app".equals(reason)
                || "tile".equals(reason)
                || "widget".equals(reason)
                || "notification".equals(reason)
                || "timer".equals(reason)
                || "external_change".equals(reason)
                || "edition_handoff".equals(reason);
    }

    static long currentScheduleWindowEnd(Context context, long now) {
        if (!isScheduleActive(context, now)) {
            return 0;
        }
        int start = AwakeRulePreferences.startMinute(context);
        int end = AwakeRulePreferences.endMinute(context);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        Calendar endAt = atMinute(calendar, end);
        // Only the evening part of an overnight window ends tomorrow. At 23:00 in a 22:00 to 06:00
        // window the end is 06:00 the next day; at 02:00 it is 06:00 today.
        if (start > end && minute >= start) {
            endAt.add(Calendar.DAY_OF_YEAR, 1);
        }
        return endAt.getTimeInMillis();
    }

    private static void scheduleMaximum(Context context) {
        int limitMinutes = AwakeRulePreferences.maxMinutes(context);
        long startedAt = ModePreferences.startedAt(context);
        if (limitMinutes <= 0 || startedAt <= 0) {
            cancel(context, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX);
            return;
        }
        long at = System.currentTimeMillis()
                + (limitMinutes * 60_000L)
                - ModePreferences.ageMillis(context);
        // If the limit has already passed, for example after a long delay, the stop logic runs at
        // once instead of arming an alarm in the past.
        if (at <= System.currentTimeMillis()) {
            onMaxAwakeAlarm(context);
            return;
        }
        schedule(context, "com.talnotia.screenawake.lite.action.LITE_RULE_MAX_AWAKE", REQUEST_MAX, at);
    }

    private static void scheduleNextBoundary(Context context, long now) {
        long next = nextBoundary(context, now);
        // A result of 0 also lands here, so a schedule with no upcoming boundary leaves no stale
        // alarm.
        if (next <= now) {
            cancel(context, "com.talnotia.screenawake.lite.action.LITE_RULE_RECONCILE", REQUEST_SCHEDULE);
        } else {
            schedule(context, "com.talnotia.screenawake.lite.action.LITE_RULE_RECONCILE", REQUEST_SCHEDULE, next);
        }
    }

    static void retryReconcile(Context context) {
        long at = System.currentTimeMillis() + 5_000L;
        schedule(context, "com.talnotia.screenawake.lite.action.LITE_RULE_RECONCILE", REQUEST_RETRY, at);
    }

    private static void scheduleReconcileSoon(Context context) {
        long at = System.currentTimeMillis() + RECONCILE_DELAY_MS;
        schedule(context, "com.talnotia.screenawake.lite.action.LITE_RULE_RECONCILE", REQUEST_SCHEDULE, at);
    }

    private static Calendar atMinute(Calendar day, int minute) {
        Calendar result = (Calendar) day.clone();
        result.set(Calendar.HOUR_OF_DAY, minute / 60);
        result.set(Calendar.MINUTE, minute % 60);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    // Each alarm is paired with a backup intent whose request code is offset by 100000
    private static void schedule(Context context, String action, int requestCode, long atMillis) {
        // The wall-clock target becomes a delay on the elapsed-realtime clock, so clock or
        // time-zone changes do not move it. The delay is at least one second, so a past target
        // fires one second from now.
        long delayMillis = Math.max(1000L, atMillis - System.currentTimeMillis());
        AwakeAlarm.schedule(
                context,
                SystemClock.elapsedRealtime() + delayMillis,
                pending(context, action, requestCode),
                pending(context, action + ".BACKUP", requestCode + 100000));
    }

    private static PendingIntent pending(Context context, String action, int requestCode) {
        // The alarm's identity is the request code, the action and the receiver class.
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent instead of creating a second one.
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                new Intent(context, AwakeRuleReceiver.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void cancel(Context context, String action, int requestCode) {
        // Both the main alarm and its backup are cancelled, so neither fires again.
        alarm(context).cancel(pending(context, action, requestCode));
        alarm(context).cancel(pending(context, action + ".BACKUP", requestCode + 100000));
    }

    private static AlarmManager alarm(Context context) {
        return context.getSystemService(AlarmManager.class);
    }
}
