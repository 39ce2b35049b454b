/*
 * Works out the current screen-awake mode by collecting the request flag, saved-timeout and
 * write-permission checks, notification permission and session data into a ScreenAwakeSnapshot for
 * ScreenAwakeStateMachine. The local State enum mirrors ScreenAwakeState and converts by constant
 * name through valueOf, so both enums must keep identical names or the conversion throws.
 */
package com.talnotia.screenawake;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.talnotia.skazka.android.awake.ScreenAwakeSession;
import com.talnotia.skazka.android.awake.ScreenAwakeSnapshot;
import com.talnotia.skazka.android.awake.ScreenAwakeState;
import com.talnotia.skazka.android.awake.ScreenAwakeStateMachine;
import com.talnotia.skazka.android.awake.system.ScreenAwakeAndroidClock;

final class ModeStateMachine {
    enum State {
        NEEDS_WRITE_SETTINGS,
        NEEDS_NOTIFICATIONS,
        READY,
        ON_INFINITE,
        ON_TIMER,
        ON_CHARGING,
        RECOVERY_REQUIRED
    }

    private ModeStateMachine() {}

    static State current(Context context) {
        // endAt goes through ModePreferences.session, so alignClock may already have saved a
        // rebased session before it is read again below.
        ScreenAwakeSnapshot snapshot = new ScreenAwakeSnapshot(
                AppState.isRequested(context),
                ScreenTimeoutController.hasSavedOriginal(context),
                ScreenTimeoutController.canWrite(context),
                ScreenTimeoutController.isApplied(context),
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
                ModePreferences.chargingOwned(context),
                ModePreferences.endAt(context),
                System.currentTimeMillis());
        ScreenAwakeSession session = ModePreferences.session(context);
        // The overload that takes a session is used only when one is stored, together with the
        // current clock reading.
        ScreenAwakeState state = session == null
                ? ScreenAwakeStateMachine.current(snapshot)
                : ScreenAwakeStateMachine.current(
                        snapshot,
                        session,
                        ScreenAwakeAndroidClock.now(context));
        // Requested but no stored session: the running state cannot be trusted.
        if (session == null
                && snapshot.requested()
                && ScreenAwakeStateMachine.isRunning(state)) {
            state = ScreenAwakeState.RECOVERY_REQUIRED;
        }
        // Converts by name; a ScreenAwakeState with no matching State constant would throw
        // IllegalArgumentException.
        return State.valueOf(state.name());
    }

    static boolean isRunning(State state) {
        return ScreenAwakeStateMachine.isRunning(ScreenAwakeState.valueOf(state.name()));
    }

    /**
     * The switch expression must cover every State, so a new constant will not compile until it
     * gets a label here.
     */
    static int labelRes(State state) {
        return switch (state) {
            case NEEDS_WRITE_SETTINGS -> R.string.mode_state_needs_write;
            case NEEDS_NOTIFICATIONS -> R.string.mode_state_needs_notifications;
            case READY -> R.string.mode_state_ready;
            case ON_INFINITE -> R.string.mode_state_on_infinite;
            case ON_TIMER -> R.string.mode_state_on_timer;
            case ON_CHARGING -> R.string.mode_state_on_charging;
            case RECOVERY_REQUIRED -> R.string.mode_state_recovery;
        };
    }
}
