/*
 * Records the original screen-off timeout and the value written while a session holds it, then
 * decides on release whether to restore the original. acquire always owns Integer.MAX_VALUE, so an
 * original of that value is rejected, because the original must differ from the owned value.
 */
package com.talnotia.skazka.android.awake;

/** Pure ownership fence around the global Android screen-off timeout setting. */
public record ScreenTimeoutLease(String sessionId, int originalTimeoutMs, int ownedTimeoutMs) {
    public enum RestoreAction { RESTORE_ORIGINAL, PRESERVE_EXTERNAL, NEEDS_PERMISSION, READ_FAILED }

    public ScreenTimeoutLease {
        if (sessionId == null || sessionId.isBlank() || originalTimeoutMs <= 0
                || originalTimeoutMs == Integer.MAX_VALUE
                || ownedTimeoutMs <= 0 || originalTimeoutMs == ownedTimeoutMs) {
            throw new IllegalArgumentException("Invalid timeout lease");
        }
    }

    public static ScreenTimeoutLease acquire(String sessionId, int originalTimeoutMs) {
        return new ScreenTimeoutLease(sessionId, originalTimeoutMs, Integer.MAX_VALUE);
    }

    public RestoreAction restoreAction(int observedTimeoutMs, boolean canWriteSettings) {
        // A non-positive reading is treated as a failed read.
        if (observedTimeoutMs <= 0) return RestoreAction.READ_FAILED;
        // Any value other than the owned one means the setting was changed elsewhere, so it is
        // left as found.
        if (observedTimeoutMs != ownedTimeoutMs) return RestoreAction.PRESERVE_EXTERNAL;
        return canWriteSettings ? RestoreAction.RESTORE_ORIGINAL : RestoreAction.NEEDS_PERMISSION;
    }
}
