/*
 * Derives the ScreenAwakeState from a snapshot. A requested mode whose timeout is in effect runs
 * as charging, timer or infinite, unless its timer has run out. A request without the timeout in
 * effect, or a saved original without a request, needs recovery. Otherwise the missing grants
 * come first, then READY. The session overload takes timing and charging ownership from the
 * stored session on the given clock instead of the snapshot's end time.
 */
package com.talnotia.skazka.android.awake;

public final class ScreenAwakeStateMachine {
    private ScreenAwakeStateMachine() {
    }

    public static ScreenAwakeState current(ScreenAwakeSnapshot snapshot) {
        boolean timed = snapshot.endAtMs() > 0L;
        return resolve(snapshot, snapshot.chargingOwned(), timed,
                timed && snapshot.nowMs() >= snapshot.endAtMs());
    }

    public static ScreenAwakeState current(
            ScreenAwakeSnapshot snapshot, ScreenAwakeSession session, ScreenAwakeClock clock) {
        return resolve(snapshot, session.chargingOwned(), session.timed(), session.expired(clock));
    }

    public static boolean isRunning(ScreenAwakeState state) {
        return state == ScreenAwakeState.ON_INFINITE
                || state == ScreenAwakeState.ON_TIMER
                || state == ScreenAwakeState.ON_CHARGING;
    }

    private static ScreenAwakeState resolve(
            ScreenAwakeSnapshot snapshot, boolean chargingOwned, boolean timed, boolean expired) {
        if (snapshot.requested() && snapshot.applied()) {
            if (expired) return ScreenAwakeState.RECOVERY_REQUIRED;
            if (chargingOwned) return ScreenAwakeState.ON_CHARGING;
            return timed ? ScreenAwakeState.ON_TIMER : ScreenAwakeState.ON_INFINITE;
        }
        if (snapshot.requested() || snapshot.savedOriginal()) {
            return ScreenAwakeState.RECOVERY_REQUIRED;
        }
        if (!snapshot.canWriteSettings()) return ScreenAwakeState.NEEDS_WRITE_SETTINGS;
        if (!snapshot.notificationsGranted()) return ScreenAwakeState.NEEDS_NOTIFICATIONS;
        return ScreenAwakeState.READY;
    }
}
