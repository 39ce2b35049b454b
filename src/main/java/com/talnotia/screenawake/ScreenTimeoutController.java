/*
 * Thin wrapper over SystemScreenTimeoutController used for every read and write of the screen
 * timeout. Each call builds a new controller with the same store name, so nothing is cached here
 * and every call sees the same saved original. restore also turns the outcome into a result code
 * and records metrics.
 */
package com.talnotia.screenawake;

import android.content.Context;

import com.talnotia.skazka.android.awake.system.SystemScreenTimeoutController;

import java.util.Locale;

final class ScreenTimeoutController {
    static final int KEEP_AWAKE_TIMEOUT_MS = Integer.MAX_VALUE;

    private ScreenTimeoutController() {
    }

    private static SystemScreenTimeoutController controller(Context context) {
        // Every call passes the same store name, so separate instances work on one shared state.
        return new SystemScreenTimeoutController(context, "screen_awake_state");
    }

    static boolean canWrite(Context context) {
        return controller(context).canWrite();
    }

    static boolean enable(Context context) {
        return enableDetailed(context).enabled();
    }

    static SystemScreenTimeoutController.EnableResult enableDetailed(Context context) {
        return controller(context).enableDetailed();
    }

    static boolean restore(Context context) {
        SystemScreenTimeoutController.RestoreDetails result =
                controller(context).restoreDetailed();
        String resultCode;
        // RESTORED, EXTERNAL_PRESERVED and NEEDS_PERMISSION get the fixed codes used elsewhere in
        // recovery; any other outcome becomes its enum name in lower case.
        switch (result.outcome()) {
            case RESTORED:
                resultCode = "restored";
                break;
            case EXTERNAL_PRESERVED:
                resultCode = "external_change_preserved";
                break;
            case NEEDS_PERMISSION:
                resultCode = "permission_missing";
                break;
            default:
                resultCode = result.outcome().name().toLowerCase(Locale.ROOT);
                break;
        }
        // NO_SAVED_VALUE means there was nothing to restore, so no metrics are recorded; the
        // method still returns result.restored().
        if (result.outcome() != SystemScreenTimeoutController.RestoreOutcome.NO_SAVED_VALUE) {
            EditionMetrics.recordRestore(
                    context,
                    resultCode,
                    result.expectedTimeout(),
                    result.actualTimeout()
            );
            EditionMetrics.recordTimeoutRestore(context, result.restored());
        }
        return result.restored();
    }

    static boolean hasSavedOriginal(Context context) {
        return controller(context).hasSavedOriginal();
    }

    static int savedOriginalTimeout(Context context) {
        return controller(context).savedOriginalTimeout();
    }

    static int lastOriginalTimeout(Context context) {
        return controller(context).lastOriginalTimeout();
    }

    static int currentTimeout(Context context) {
        return controller(context).currentTimeout();
    }

    static boolean isApplied(Context context) {
        return controller(context).isApplied();
    }
}
