/*
 * Metrics entry points called for mode changes, restores and recovery. Most hooks have empty
 * bodies. Only start and stop results, timeout restores, state recovery and upload scheduling are
 * forwarded to Observability, each translated into an action name, a source, a success flag and a
 * short detail string.
 */
package com.talnotia.screenawake;

import android.content.Context;

final class EditionMetrics {
    static final String SOURCE_NOTIFICATION = "notification";
    static final String SOURCE_TILE = "tile";
    static final String SOURCE_APP = "app";

    private EditionMetrics() {
    }

    static void ensureActiveSession(Context context, String mode) {
    }

    static void recordAppOpen(Context context) {
    }

    static void scheduleUpload(Context context) {
        Observability.scheduleUpload(context);
    }

    static void recordModeChange(Context context, boolean enabled, String source,
            int activeModes, int changedModes) {
    }

    static void recordStartAttempt(Context context, String source) {
    }

    static void recordStartResult(Context context, String source, boolean started) {
        // Reported with the action "start" and the caller's source. The detail is "enabled" on
        // success and "failed" otherwise.
        Observability.recordModeResult(context, "start", source, started,
                started ? "enabled" : "failed");
    }

    static void recordStopAttempt(Context context, String source) {
    }

    static void recordStopResult(Context context, String source, boolean stopped) {
        // Mirrors the start result: the action is "stop", and the detail is "disabled" or
        // "failed".
        Observability.recordModeResult(context, "stop", source, stopped,
                stopped ? "disabled" : "failed");
    }

    static void recordRestore(Context context, String reason, int restored, int attempted) {
    }

    static void recordTimeoutRestore(Context context, boolean restored) {
        // Reported under "timeout_restore" with the source fixed to "system", whoever triggered
        // it.
        Observability.recordRecovery(context, "timeout_restore",
                "system", restored,
                restored ? "restored" : "failed");
    }

    static void recordRecovery(Context context, String source, String trigger,
            int activeCount, int timeoutCount) {
        // Only these three triggers count as preserved state. Any other trigger is recorded as not
        // preserved, with the trigger string as the detail. activeCount and timeoutCount are not
        // forwarded.
        boolean preserved = "already_active".equals(trigger)
                || "timeout_reapplied".equals(trigger)
                || "inactive_clean".equals(trigger);
        Observability.recordRecovery(context, "state_recovery",
                source, preserved, trigger);
    }

    static void recordBootRecovery(Context context, String mode, boolean verified) {
    }
}
