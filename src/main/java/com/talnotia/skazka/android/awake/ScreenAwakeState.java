/*
 * States of the screen-awake feature: missing permissions, ready, three active modes and recovery.
 */
package com.talnotia.skazka.android.awake;

public enum ScreenAwakeState {
    NEEDS_WRITE_SETTINGS,
    NEEDS_NOTIFICATIONS,
    READY,
    ON_INFINITE,
    ON_TIMER,
    ON_CHARGING,
    RECOVERY_REQUIRED
}
