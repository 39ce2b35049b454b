/*
 * Decides whether the screen may stay awake from a battery threshold, the battery level, charging
 * and the previous block, returning a Decision with a reason. Callers pass the last Decision's
 * blocked flag back as previouslyBlocked so the hysteresis band can hold a block.
 */
package com.talnotia.skazka.android.awake;

/** Battery policy deciding whether the screen may be kept awake. */
public final class ScreenAwakeBatteryGuard {
    public static final int HYSTERESIS_PERCENT = 3;

    private ScreenAwakeBatteryGuard() {
    }

    public static Decision evaluate(
            int thresholdPercent, int batteryPercent, boolean charging, boolean previouslyBlocked) {
        if (thresholdPercent < 0 || thresholdPercent > 100) {
            throw new IllegalArgumentException("Battery threshold must be 0..100");
        }
        // A threshold of 0 turns the guard off, and charging always allows, whatever the battery
        // reading.
        if (thresholdPercent == 0 || charging) {
            return new Decision(true, false, Reason.ALLOWED);
        }
        if (batteryPercent < 0 || batteryPercent > 100) {
            // An out-of-range reading such as -1 refuses but carries the prior blocked flag
            // through unchanged.
            return new Decision(false, previouslyBlocked, Reason.BATTERY_UNKNOWN);
        }
        int resumeAt = Math.min(100, thresholdPercent + HYSTERESIS_PERCENT);
        // With threshold 20 the guard blocks at 20 or below, stays blocked at 21 and 22 once
        // blocked, and releases at 23.
        boolean blocked = batteryPercent <= thresholdPercent
                || (previouslyBlocked && batteryPercent < resumeAt);
        return new Decision(!blocked, blocked, blocked ? Reason.LOW_BATTERY : Reason.ALLOWED);
    }

    public record Decision(boolean allowed, boolean blocked, Reason reason) {
    }

    public enum Reason {
        ALLOWED,
        LOW_BATTERY,
        BATTERY_UNKNOWN
    }
}
