/*
 * Turns the keep-awake mode on and off and repairs it after restarts, and is the single entry
 * point the tile, widget and other callers use. Every public transition (start, stop, recover)
 * first claims one shared process-wide flag, so only one runs at a time; a caller that loses the
 * race gets false or "transition_busy" instead of waiting. Each transition checks permissions and
 * safety, changes the system timeout through ScreenTimeoutController, then updates saved state,
 * automation and the notification. It then records metrics with the timeout before and after, and
 * finally broadcasts the change and redraws the tile and widgets.
 */
package com.talnotia.screenawake;

import android.content.Context;
import android.content.Intent;

import com.talnotia.skazka.android.awake.system.SystemScreenTimeoutController;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class ScreenAwakeController {
    /**
     * notifyStateChanged sends this with setPackage, so only components of this app receive it.
     */
    static final String ACTION_STATE_CHANGED = "com.talnotia.screenawake.lite.action.STATE_CHANGED";

    /**
     * Shared busy flag for start, stop and recover; claimed with compareAndSet and always cleared
     * in a finally block, so an exception inside a transition cannot leave it stuck at true.
     */
    private static final AtomicBoolean TRANSITION = new AtomicBoolean();

    /**
     * Reads the flag without claiming it, so the answer can already be stale when the caller acts
     * on it.
     */
    static boolean transitionBusy() {
        return TRANSITION.get();
    }

    private ScreenAwakeController() {
    }

    /**
     * No locking here, so while a transition runs the result may reflect the state before or after
     * it.
     */
    static boolean isActive(Context context) {
        return ModeStateMachine.isRunning(ModeStateMachine.current(context));
    }

    static boolean requestStart(Context context) {
        return requestStart(context, "app");
    }

    static boolean requestStart(Context context, String source) {
        // Uses the user's default duration and a timed, not indefinite, run.
        return requestStart(context, source, ModePreferences.defaultMinutes(context), false);
    }

    static boolean requestStart(Context context, String source, int minutes, boolean indefinite) {
        // Non-blocking claim: if a stop, a recover or another start holds the flag, this start is
        // dropped rather than queued.
        if (!TRANSITION.compareAndSet(false, true)) {
            // A busy start from "app", "tile" or "widget" is simply rejected; only these two
            // automatic sources ask for a later reconcile.
            if ("schedule".equals(source) || "charging".equals(source)) {
                // Another transition is running; let the rule engine reconcile again later.
                AwakeRuleEngine.retryReconcile(context);
            }
            return false;
        }
        try {
            return startInternal(context, source, minutes, indefinite);
        } finally {
            TRANSITION.set(false);
        }
    }

    private static boolean startInternal(Context context, String source, int minutes, boolean indefinite) {
        EditionMetrics.recordStartAttempt(context, source);
        // A refusal here records only the attempt, with no mode change or start result, unlike the
        // later failures.
        if (!ScreenTimeoutController.canWrite(context) || !AwakeSafety.allowsStart(context)) {
            return false;
        }
        // Only automatic sources must also pass EditionRules; manual starts skip this gate.
        if (("schedule".equals(source) || "charging".equals(source))
                && !EditionRules.allowAutomaticStart(context, source)) {
            return false;
        }
        // Taken before any change, so each recordModeChange can log the timeout before and after
        // the attempt.
        int oldTimeout = ScreenTimeoutController.currentTimeout(context);
        // Must succeed before the timeout is touched; otherwise the start fails and is logged as
        // "other_edition_conflict".
        if (!EditionCoordinator.releaseOther(context)) {
            EditionMetrics.recordModeChange(context, true, "other_edition_conflict",
                    oldTimeout, ScreenTimeoutController.currentTimeout(context));
            EditionMetrics.recordStartResult(context, source, false);
            EditionMetrics.scheduleUpload(context);
            return false;
        }
        // Write permission is checked again after releaseOther; if it is gone, the start fails as
        // "permission_missing".
        if (!ScreenTimeoutController.canWrite(context)) {
            EditionMetrics.recordModeChange(context, true, "permission_missing",
                    oldTimeout, ScreenTimeoutController.currentTimeout(context));
            EditionMetrics.recordStartResult(context, source, false);
            EditionMetrics.scheduleUpload(context);
            return false;
        }
        SystemScreenTimeoutController.EnableResult result =
                ScreenTimeoutController.enableDetailed(context);
        if (!result.enabled()) {
            // The outcome's enum name in lower case becomes the reason, so a constant named
            // ABC_DEF is logged as "abc_def".
            EditionMetrics.recordModeChange(context, true, result.outcome().name().toLowerCase(Locale.ROOT),
                    oldTimeout, ScreenTimeoutController.currentTimeout(context));
            EditionMetrics.recordStartResult(context, source, false);
            EditionMetrics.scheduleUpload(context);
            return false;
        }
        // Reached only once the timeout really changed, so a failed enable leaves the requested
        // flag, automation and notification untouched. The broadcast comes last, so listeners read
        // the new state.
        AppState.setRequested(context, true);
        ModeAutomation.onModeStarted(context, minutes, indefinite);
        EditionRules.onModeStarted(context, source, indefinite);
        ScreenAwakeNotification.show(context);
        EditionMetrics.recordModeChange(context, true, "enabled",
                oldTimeout, ScreenTimeoutController.currentTimeout(context));
        EditionMetrics.recordStartResult(context, source, true);
        EditionMetrics.scheduleUpload(context);
        notifyStateChanged(context);
        return true;
    }

    static boolean requestStop(Context context) {
        return requestStop(context, "app");
    }

    static boolean requestStop(Context context, String source) {
        // Unlike requestStart, a busy stop never asks for a retry; it only returns false.
        if (!TRANSITION.compareAndSet(false, true)) return false;
        try {
            return stopInternal(context, source);
        } finally {
            TRANSITION.set(false);
        }
    }

    private static boolean stopInternal(Context context, String source) {
        EditionMetrics.recordStopAttempt(context, source);
        int oldTimeout = ScreenTimeoutController.currentTimeout(context);
        // If the original timeout cannot be restored, the requested flag, automation and
        // notification are left as they were, so the mode still counts as requested; listeners are
        // told anyway so the UI can update.
        if (!ScreenTimeoutController.restore(context)) {
            EditionMetrics.recordModeChange(context, false, "restore_failed",
                    oldTimeout, ScreenTimeoutController.currentTimeout(context));
            EditionMetrics.recordStopResult(context, source, false);
            EditionMetrics.scheduleUpload(context);
            notifyStateChanged(context);
            return false;
        }

        // Runs only after a successful restore and undoes the start steps: requested flag,
        // automation, edition rules, then the notification.
        AppState.setRequested(context, false);
        ModeAutomation.onModeStopped(context);
        EditionRules.onModeStopped(context, source);
        ScreenAwakeNotification.cancel(context);
        EditionMetrics.recordModeChange(context, false, "disabled",
                oldTimeout, ScreenTimeoutController.currentTimeout(context));
        EditionMetrics.recordStopResult(context, source, true);
        EditionMetrics.scheduleUpload(context);
        notifyStateChanged(context);
        return true;
    }

    static String recover(Context context) {
        return recover(context, "activity");
    }

    static String recover(Context context, String source) {
        // A busy flag yields a result code, in the same form as the codes recover otherwise
        // returns.
        if (!TRANSITION.compareAndSet(false, true)) return "transition_busy";
        try {
            return recoverInternal(context, source);
        } finally {
            TRANSITION.set(false);
        }
    }

    /**
     * The checks run in a fixed order: an expired timer, then the battery safety rule, then an
     * outside change to the timeout, and only then repair or cleanup. The first three end through
     * stopInternal, which logs its own metrics instead of recordRecovery. For example, requested
     * with the timer expired runs stopInternal with source "timer" and returns "timer_expired", or
     * "restore_failed" if the restore fails.
     */
    private static String recoverInternal(Context context, String source) {
        boolean requested = AppState.isRequested(context);
        ModePreferences.endAt(context);
        String result;
        if (requested && ModePreferences.timerExpired(context)) {
            return stopInternal(context, "timer") ? "timer_expired" : "restore_failed";
        } else if (requested && !AwakeSafety.allowsStart(context)) {
            return stopInternal(context, "battery") ? "battery_blocked" : "restore_failed";
        } else if (requested && ScreenTimeoutController.hasSavedOriginal(context)
                && !ScreenTimeoutController.isApplied(context)) {
            // A saved original while the keep-awake value is no longer in effect means something
            // else changed the timeout; the mode is stopped instead of overwriting that change.
            return stopInternal(context, "external_change") ? "external_change_preserved" : "restore_failed";
        } else {
            int oldTimeout = ScreenTimeoutController.currentTimeout(context);
            boolean recovered = false;
            if (requested) {
                // Same rule as in startInternal; here it ends recovery with
                // "other_edition_conflict", counted as a failed boot recovery.
                if (!EditionCoordinator.releaseOther(context)) {
                    result = "other_edition_conflict";
                    EditionMetrics.recordRecovery(context, source, result,
                            oldTimeout, ScreenTimeoutController.currentTimeout(context));
                    EditionMetrics.recordBootRecovery(context, source, false);
                    EditionMetrics.scheduleUpload(context);
                    notifyStateChanged(context);
                    return result;
                }
                // Not applied but writable: apply again ("timeout_reapplied" or
                // "timeout_write_failed"). Not applied and not writable: "permission_missing".
                // Already applied: "already_active".
                boolean applied = ScreenTimeoutController.isApplied(context);
                if (!applied && ScreenTimeoutController.canWrite(context)) {
                    applied = ScreenTimeoutController.enable(context);
                    result = applied ? "timeout_reapplied" : "timeout_write_failed";
                } else if (!applied) {
                    result = "permission_missing";
                } else {
                    result = "already_active";
                }
                // The notification, the metrics session and the automation timers come back only
                // when the timeout is really in effect.
                if (applied) {
                    ScreenAwakeNotification.show(context);
                    EditionMetrics.ensureActiveSession(context, source);
                    ModeAutomation.restore(context);
                }
            } else {
                // Not requested: restore any saved timeout, and clear automation and the
                // notification whether or not the restore worked.
                boolean restored = ScreenTimeoutController.restore(context);
                ModeAutomation.onModeStopped(context);
                ScreenAwakeNotification.cancel(context);
                result = restored ? "inactive_clean" : "restore_failed";
            }
            // Only these codes count as a successful boot recovery; "permission_missing",
            // "timeout_write_failed" and "restore_failed" count as failures.
            recovered = "already_active".equals(result)
                    || "timeout_reapplied".equals(result)
                    || "inactive_clean".equals(result)
                    || "timer_expired".equals(result);
            EditionMetrics.recordRecovery(context, source, result,
                    oldTimeout, ScreenTimeoutController.currentTimeout(context));
            EditionMetrics.recordBootRecovery(context, source, recovered);
            EditionMetrics.scheduleUpload(context);
            notifyStateChanged(context);
            return result;
        }
    }

    /**
     * Informs all three surfaces: an in-app broadcast, a listening request for the Quick Settings
     * tile, and a redraw of every widget.
     */
    static void notifyStateChanged(Context context) {
        context.sendBroadcast(new Intent(ACTION_STATE_CHANGED)
                .setPackage(context.getPackageName()));
        ScreenAwakeTileService.requestRefresh(context);
        ScreenAwakeWidget.updateAll(context);
    }
}
