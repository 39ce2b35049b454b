/*
 * Computes deadlines for one screen-awake session, storing each deadline both in wall time and in
 * elapsed time tied to a boot count. A zero deadline means untimed. On the same boot, remaining
 * time comes from the elapsed clock; otherwise it comes from the wall clock. rebase, extend and
 * makeInfinite return new sessions anchored on a clock sample. Every addition throws
 * IllegalArgumentException on overflow.
 */
package com.talnotia.skazka.android.awake;

/** Pure deadline math for one screen-awake session. */
public record ScreenAwakeSession(
        long startedAtMs, long deadlineAtMs, long startedElapsedMs,
        long deadlineElapsedMs, int bootCount, boolean chargingOwned) {
    public ScreenAwakeSession {
        // A zero wall deadline marks an untimed session and requires a zero elapsed deadline; a
        // timed one may not end before it starts on either clock.
        if (startedAtMs < 0L || deadlineAtMs < 0L || deadlineElapsedMs < 0L
                || bootCount < -1
                || (deadlineAtMs > 0L
                && (deadlineAtMs < startedAtMs || deadlineElapsedMs < startedElapsedMs))
                || (deadlineAtMs == 0L && deadlineElapsedMs != 0L)) {
            throw new IllegalArgumentException("Invalid session timestamps");
        }
    }

    public static ScreenAwakeSession begin(
            ScreenAwakeClock clock, long durationMs, boolean chargingOwned) {
        if (durationMs < 0L) throw new IllegalArgumentException("Negative duration");
        // Wall 1000, elapsed 50 and duration 600 give deadlines 1600 and 650; duration 0 gives an
        // untimed session.
        return new ScreenAwakeSession(clock.wallTimeMs(),
                durationMs > 0L ? add(clock.wallTimeMs(), durationMs) : 0L,
                clock.elapsedTimeMs(),
                durationMs > 0L ? add(clock.elapsedTimeMs(), durationMs) : 0L,
                clock.bootCount(), chargingOwned);
    }

    public boolean timed() {
        return deadlineAtMs > 0L;
    }

    public long remainingMs(ScreenAwakeClock clock) {
        if (!timed()) return 0L;
        if (sameBoot(clock)) return Math.max(0L, deadlineElapsedMs - clock.elapsedTimeMs());
        // With start 1000, deadline 1600 and wall now 900, this gives min(600, 700) = 600, so
        // moving the wall clock back cannot stretch the session past its original length.
        return Math.max(0L, Math.min(deadlineAtMs - startedAtMs,
                deadlineAtMs - clock.wallTimeMs()));
    }

    public boolean expired(ScreenAwakeClock clock) {
        return timed() && remainingMs(clock) == 0L;
    }

    public long ageMs(ScreenAwakeClock clock) {
        if (!sameBoot(clock)) return Math.max(0L, clock.wallTimeMs() - startedAtMs);
        try {
            return Math.max(0L, Math.subtractExact(clock.elapsedTimeMs(), startedElapsedMs));
        } catch (ArithmeticException exception) {
            // An age too large to represent is reported as Long.MAX_VALUE instead of failing.
            return Long.MAX_VALUE;
        }
    }

    public long projectedDeadlineAtMs(ScreenAwakeClock clock) {
        return timed() ? add(clock.wallTimeMs(), remainingMs(clock)) : 0L;
    }

    /** Re-anchors the session's start and deadline on the given clock sample. */
    public ScreenAwakeSession rebase(ScreenAwakeClock clock) {
        long elapsedAge = ageMs(clock);
        // Clamping to the wall time keeps the rebased wall start at zero or above.
        long baseAge = Math.min(clock.wallTimeMs(), elapsedAge);
        long remaining = remainingMs(clock);
        return new ScreenAwakeSession(clock.wallTimeMs() - baseAge,
                timed() ? add(clock.wallTimeMs(), remaining) : 0L,
                clock.elapsedTimeMs() - baseAge,
                timed() ? add(clock.elapsedTimeMs(), remaining) : 0L,
                clock.bootCount(), chargingOwned);
    }

    public ScreenAwakeSession extend(ScreenAwakeClock clock, long extensionMs) {
        if (extensionMs <= 0L) throw new IllegalArgumentException("Extension must be positive");
        if (chargingOwned) throw new IllegalStateException("Charging owns this session");
        ScreenAwakeSession rebased = rebase(clock);
        // The extension adds to the time left now: 200 ms left plus 500 gives a deadline 700 ms
        // from the sample. An untimed session has 0 left, so it becomes timed for just the
        // extension.
        long remaining = add(remainingMs(clock), extensionMs);
        return new ScreenAwakeSession(rebased.startedAtMs(), add(clock.wallTimeMs(), remaining),
                rebased.startedElapsedMs(), add(clock.elapsedTimeMs(), remaining),
                clock.bootCount(), false);
    }

    public ScreenAwakeSession makeInfinite(ScreenAwakeClock clock) {
        if (chargingOwned) throw new IllegalStateException("Charging owns this session");
        ScreenAwakeSession rebased = rebase(clock);
        return new ScreenAwakeSession(rebased.startedAtMs(), 0L, rebased.startedElapsedMs(),
                0L, clock.bootCount(), false);
    }

    private boolean sameBoot(ScreenAwakeClock clock) {
        // A boot count of -1 never matches, and neither does an elapsed time earlier than the
        // start, so both use the wall-clock path.
        return bootCount >= 0 && bootCount == clock.bootCount()
                && clock.elapsedTimeMs() >= startedElapsedMs;
    }

    private static long add(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Session timestamp overflow", exception);
        }
    }
}
