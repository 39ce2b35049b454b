/*
 * One reading of everything the screen-awake state depends on: whether the mode was requested,
 * whether an original timeout is saved, the write-settings grant, whether the keep-awake timeout
 * is in effect, the notification grant, charging ownership, the session end (0 when untimed) and
 * the wall time of the reading.
 */
package com.talnotia.skazka.android.awake;

public record ScreenAwakeSnapshot(
        boolean requested, boolean savedOriginal, boolean canWriteSettings, boolean applied,
        boolean notificationsGranted, boolean chargingOwned, long endAtMs, long nowMs) {
}
