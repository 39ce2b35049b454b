/*
 * Keeps the timing side of a session. On start it stores the session, arms a timeout alarm when
 * minutes > 0, and always arms a battery guard; on stop it cancels both and clears the session.
 * Every alarm goes through AwakeAlarm with a primary and a backup PendingIntent aimed at this
 * receiver, which strips the .BACKUP suffix so both lead to the same handling. restore re-arms
 * everything from stored preferences for a session that is still requested.
 */
package com.talnotia.screenawake;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Schedules and receives the timeout and battery-guard alarms of a running session.
 */
public final class ModeAutomation extends BroadcastReceiver {
    static final String ACTION_TIMEOUT = "com.talnotia.screenawake.lite.action.MODE_TIMEOUT";
    static final String ACTION_BATTERY = "com.talnotia.screenawake.lite.action.BATTERY_GUARD";

    private static final int REQUEST_TIMEOUT = 4101;
    private static final int REQUEST_BATTERY = 4102;
    private static final long BATTERY_RECHECK_MS = 5L * 60_000L;

    /**
     * endAt 0 means no timer; with 15 minutes, endAt is startedAt + 900_000.
     */
    static void onModeStarted(Context context, int minutes, boolean chargingOwned) {
        long startedAt = System.currentTimeMillis();
        long endAt = minutes > 0 ? startedAt + minutes * 60_000L : 0L;
        ModePreferences.beginSession(context, startedAt, endAt, chargingOwned);
        if (endAt > 0L) scheduleTimeout(context, endAt);
        scheduleBatteryGuard(context);
    }

    /**
     * Cancels both primary and backup intents of both alarms before clearing the stored session.
     */
    static void onModeStopped(Context context) {
        cancel(context, ACTION_TIMEOUT, REQUEST_TIMEOUT);
        cancel(context, ACTION_BATTERY, REQUEST_BATTERY);
        ModePreferences.clearSession(context);
    }

    /**
     * With no requested session, everything is cancelled and cleared. An already expired timer
     * stops instead of being re-armed; otherwise the alarms and the notification are restored.
     */
    static void restore(Context context) {
        if (!AppState.isRequested(context)) {
            onModeStopped(context);
            return;
        }
        long endAt = ModePreferences.endAt(context);
        if (endAt > 0L) {
            if (ModePreferences.timerExpired(context)) {
                stopTimer(context);
                return;
            }
            scheduleTimeout(context, endAt);
        }
        scheduleBatteryGuard(context);
        ScreenAwakeNotification.show(context);
    }

    /**
     * Ignored when no session is active or the session is charging-owned; the alarm is re-armed at
     * the new end returned by ModePreferences.extend.
     */
    static void extend(Context context, int minutes) {
        if (!ScreenAwakeController.isActive(context) || ModePreferences.chargingOwned(context)) return;
        long endAt = ModePreferences.extend(context, minutes);
        scheduleTimeout(context, endAt);
        ScreenAwakeNotification.show(context);
        Observability.recordModeResult(context, "extend",
                "notification", true, "extended_" + minutes + "m");
        Observability.scheduleUpload(context);
    }

    static void makeInfinite(Context context) {
        if (!ScreenAwakeController.isActive(context) || ModePreferences.chargingOwned(context)) return;
        ModePreferences.makeInfinite(context);
        cancel(context, ACTION_TIMEOUT, REQUEST_TIMEOUT);
        ScreenAwakeNotification.show(context);
        Observability.recordModeResult(context, "infinite",
                "notification", true, "infinite");
        Observability.scheduleUpload(context);
    }

    /**
     * Turns the wall-clock end into an elapsed-realtime delay of at least one second, so an end 3
     * s in the past fires 1_000 ms from now. The backup code, 100_000 above the primary, keeps the
     * two PendingIntents distinct.
     */
    private static void scheduleTimeout(Context context, long endAt) {
        long triggerAt = Math.max(1_000L, endAt - System.currentTimeMillis());
        AwakeAlarm.schedule(context, SystemClock.elapsedRealtime() + triggerAt,
                pending(context, ACTION_TIMEOUT, REQUEST_TIMEOUT),
                pending(context, ACTION_TIMEOUT + ".BACKUP",
                        REQUEST_TIMEOUT + 100_000));
    }

    /**
     * A threshold of 0 or less disables the guard. When battery safety forbids running, the mode
     * is asked to stop; if that fails while still requested, a retry is armed in 5 s. Otherwise it
     * rechecks every five minutes.
     */
    static void scheduleBatteryGuard(Context context) {
        if (!AppState.isRequested(context) || ModePreferences.batteryThreshold(context) <= 0) {
            cancel(context, ACTION_BATTERY, REQUEST_BATTERY);
            return;
        }
        if (!AwakeSafety.allowsStart(context)) {
            if (!ScreenAwakeController.requestStop(context, "battery")
                    && AppState.isRequested(context)) {
                scheduleBatteryRetry(context);
            }
            return;
        }
        AwakeAlarm.schedule(context, SystemClock.elapsedRealtime() + BATTERY_RECHECK_MS,
                pending(context, ACTION_BATTERY, REQUEST_BATTERY),
                pending(context, ACTION_BATTERY + ".BACKUP",
                        REQUEST_BATTERY + 100_000));
    }

    static void checkBattery(Context context) {
        scheduleBatteryGuard(context);
    }

    /**
     * A timeout that arrives before expiry while endAt > 0, as after an extension, just re-arms.
     * With endAt 0, after makeInfinite, nothing happens.
     */
    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action != null && action.endsWith(".BACKUP")) {
            action = action.substring(0, action.length() - ".BACKUP".length());
        }
        if (ACTION_TIMEOUT.equals(action)) {
            long endAt = ModePreferences.endAt(context);
            if (ModePreferences.timerExpired(context)) stopTimer(context);
            else if (endAt > 0L) scheduleTimeout(context, endAt);
        } else if (ACTION_BATTERY.equals(action)) {
            checkBattery(context);
        }
    }

    /**
     * The retry goes through scheduleTimeout with a wall-clock end 5 s ahead, so it reuses the
     * timeout intents.
     */
    private static void stopTimer(Context context) {
        // Retry shortly if the stop could not complete while the mode is still requested.
        if (!ScreenAwakeController.requestStop(context, "timer")
                && AppState.isRequested(context)) {
            scheduleTimeout(context, System.currentTimeMillis() + 5_000L);
        }
    }

    private static void scheduleBatteryRetry(Context context) {
        AwakeAlarm.schedule(context, SystemClock.elapsedRealtime() + 5_000L,
                pending(context, ACTION_BATTERY, REQUEST_BATTERY),
                pending(context, ACTION_BATTERY + ".BACKUP",
                        REQUEST_BATTERY + 100_000));
    }

    private static AlarmManager alarm(Context context) {
        return context.getSystemService(AlarmManager.class);
    }

    /**
     * The explicit component and action identify the alarm; FLAG_IMMUTABLE forbids changing the
     * intent, and equal action and code give the same PendingIntent for scheduling and cancelling.
     */
    private static PendingIntent pending(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, ModeAutomation.class).setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    private static void cancel(Context context, String action, int requestCode) {
        alarm(context).cancel(pending(context, action, requestCode));
        alarm(context).cancel(pending(context, action + ".BACKUP",
                requestCode + 100_000));
    }
}
