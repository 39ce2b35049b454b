/*
 * One clock sample: positive wall time, non-negative elapsed time and a boot count, where -1 is
 * accepted.
 */
package com.talnotia.skazka.android.awake;

/** Independent wall-clock and boot-scoped monotonic timestamps. */
public record ScreenAwakeClock(long wallTimeMs, long elapsedTimeMs, int bootCount) {
    public ScreenAwakeClock {
        if (wallTimeMs <= 0L || elapsedTimeMs < 0L || bootCount < -1) {
            throw new IllegalArgumentException("Invalid clock sample");
        }
    }
}
