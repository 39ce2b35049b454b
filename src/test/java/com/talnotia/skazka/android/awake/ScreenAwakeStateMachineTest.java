/*
 * Checks the screen-awake state machine on a table of snapshots and on stored sessions read at
 * later clock values. The state helper fixes the snapshot's last argument at 1_000, the moment
 * each endAt is compared with.
 */
package com.talnotia.skazka.android.awake;

import static com.talnotia.skazka.android.awake.ScreenAwakeState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreenAwakeStateMachineTest {
    private static ScreenAwakeState state(boolean requested, boolean saved, boolean write, boolean applied,
            boolean notify, boolean charging, long endAt) {
        return ScreenAwakeStateMachine.current(
                new ScreenAwakeSnapshot(requested, saved, write, applied, notify, charging, endAt, 1_000L));
    }

    @Test
    public void stateTable() {
        // With nothing requested the first missing permission decides: write settings, then
        // notifications, then READY.
        assertEquals(NEEDS_WRITE_SETTINGS, state(false, false, false, false, false, false, 0L));
        assertEquals(NEEDS_NOTIFICATIONS, state(false, false, true, false, false, false, 0L));
        assertEquals(READY, state(false, false, true, false, true, false, 0L));
        assertEquals(ON_INFINITE, state(true, true, true, true, true, false, 0L));
        // A timer ending at 2_000 still runs at 1_000, and even with neither permission flag set
        // the state is ON_TIMER.
        assertEquals(ON_TIMER, state(true, true, false, true, false, false, 2_000L));
        assertEquals(ON_CHARGING, state(true, true, true, true, true, true, 0L));
        // An expired timer, a request whose timeout is gone and a leftover original need recovery.
        assertEquals(RECOVERY_REQUIRED, state(true, true, true, true, true, false, 1_000L));
        assertEquals(RECOVERY_REQUIRED, state(true, true, true, false, true, false, 0L));
        assertEquals(RECOVERY_REQUIRED, state(false, true, true, false, true, false, 0L));

        // With a stored session its deadline and ownership decide, on the given clock.
        ScreenAwakeSnapshot running = new ScreenAwakeSnapshot(true, true, true, true, true, false, 0L, 1_000L);
        // Begun at readings 1_000 and 50 with a 600 timeout: at 1_500/550 the readings have moved
        // 500 each, inside it; at 1_700/650 they have moved 700 and 600, reaching it, so recovery
        // is required although the snapshot alone reads ON_INFINITE.
        ScreenAwakeSession timed = ScreenAwakeSession.begin(new ScreenAwakeClock(1_000L, 50L, 3), 600L, false);
        assertEquals(ON_TIMER, ScreenAwakeStateMachine.current(running, timed, new ScreenAwakeClock(1_500L, 550L, 3)));
        assertEquals(RECOVERY_REQUIRED,
                ScreenAwakeStateMachine.current(running, timed, new ScreenAwakeClock(1_700L, 650L, 3)));
        // A charging session without a timeout reads ON_CHARGING although the snapshot's charging
        // flag is false.
        assertEquals(ON_CHARGING, ScreenAwakeStateMachine.current(running,
                ScreenAwakeSession.begin(new ScreenAwakeClock(1_000L, 50L, 3), 0L, true),
                new ScreenAwakeClock(1_500L, 550L, 3)));

        assertTrue(ScreenAwakeStateMachine.isRunning(ON_TIMER));
        assertFalse(ScreenAwakeStateMachine.isRunning(RECOVERY_REQUIRED));
    }
}
