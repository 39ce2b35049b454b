/*
 * Paces byte reads against one global rate and optional per-group rates by keeping, for each
 * limit, the nanosecond time when the next read may start. acquire reserves a slot under the lock
 * and moves both schedules past the bytes it reserved. It then sleeps outside the lock, so other
 * threads can reserve later slots in the meantime. The clock and the sleeper are injected, so
 * tests can drive time by hand. A rate of zero turns that limit off.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/** Thread-safe pacing limiter with independent global and per-group rates. */
public final class BandwidthLimiter implements BandwidthController {
    public interface TimeSource {
        long nanoTime();
    }

    public interface Sleeper {
        void sleepNanos(long durationNanos) throws InterruptedException;
    }

    private static final TimeSource SYSTEM_TIME = System::nanoTime;
    private static final Sleeper SYSTEM_SLEEPER = LockSupport::parkNanos;

    private final long globalBytesPerSecond;
    private final Map<String, Long> groupBytesPerSecond;
    /**
     * Next start time per group, added on the first acquire for a limited group and guarded by
     * this object's lock.
     */
    private final Map<String, Long> groupNextNanos = new LinkedHashMap<>();
    private final TimeSource time;
    private final Sleeper sleeper;
    /**
     * Starts at 0, so the first read never waits.
     */
    private long globalNextNanos;
    private long totalThrottledNanos;

    public BandwidthLimiter(long globalBytesPerSecond, Map<String, Long> groupBytesPerSecond) {
        this(globalBytesPerSecond, groupBytesPerSecond, SYSTEM_TIME, SYSTEM_SLEEPER);
    }

    public BandwidthLimiter(long globalBytesPerSecond,
                            Map<String, Long> groupBytesPerSecond,
                            TimeSource time,
                            Sleeper sleeper) {
        if (globalBytesPerSecond < 0) {
            throw new IllegalArgumentException("globalBytesPerSecond must be >= 0");
        }
        if (time == null || sleeper == null) {
            throw new IllegalArgumentException("Time source and sleeper are required");
        }
        // Ids are trimmed, and if two keys trim to the same id, the entry iterated last wins.
        // Map.copyOf keeps an unmodifiable copy, so later changes to the caller's map have no
        // effect.
        LinkedHashMap<String, Long> checked = new LinkedHashMap<>();
        if (groupBytesPerSecond != null) {
            for (Map.Entry<String, Long> entry : groupBytesPerSecond.entrySet()) {
                String id = clean(entry.getKey());
                Long value = entry.getValue();
                if (id.isEmpty() || value == null || value < 0) {
                    throw new IllegalArgumentException("Group limits require non-empty id and non-negative rate");
                }
                checked.put(id, value);
            }
        }
        this.globalBytesPerSecond = globalBytesPerSecond;
        this.groupBytesPerSecond = Map.copyOf(checked);
        this.time = time;
        this.sleeper = sleeper;
    }

    @Override
    public void acquire(TransferQoS qos, int bytesRead) throws IOException {
        if (bytesRead <= 0) {
            return;
        }
        // A null qos is charged to the group of TransferQoS.DEFAULT.
        TransferQoS resolved = qos == null ? TransferQoS.DEFAULT : qos;
        long sleepNanos = 0L;
        synchronized (this) {
            long now = time.nanoTime();
            // The start is the latest of now and each active limit's next start. Both limits are
            // then booked from that same start, so the slower limit decides the wait.
            long scheduled = now;
            if (globalBytesPerSecond > 0) {
                scheduled = Math.max(scheduled, globalNextNanos);
            }
            long groupLimit = groupBytesPerSecond.getOrDefault(resolved.groupId(), 0L);
            if (groupLimit > 0) {
                scheduled = Math.max(scheduled, groupNextNanos.getOrDefault(resolved.groupId(), 0L));
            }
            if (globalBytesPerSecond > 0) {
                // For example, 65,536 bytes at 1,048,576 bytes per second is 62,500,000 ns, so the
                // next global slot opens 62.5 ms after this one.
                globalNextNanos = saturatedAdd(scheduled, durationNanos(bytesRead, globalBytesPerSecond));
            }
            if (groupLimit > 0) {
                groupNextNanos.put(resolved.groupId(), saturatedAdd(scheduled, durationNanos(bytesRead, groupLimit)));
            }
            // The wait is how far the reserved slot lies past now; it is zero when the limits are
            // idle.
            sleepNanos = Math.max(0L, scheduled - now);
        }
        if (sleepNanos > 0) {
            // The wait is counted before sleeping, so the total includes waits that are later
            // interrupted.
            synchronized (this) {
                totalThrottledNanos = saturatedAdd(totalThrottledNanos, sleepNanos);
            }
            try {
                sleeper.sleepNanos(sleepNanos);
            } catch (InterruptedException exception) {
                // The interrupt flag is restored and the wait is reported as a cancellation. The
                // slot already booked stays in the schedule.
                Thread.currentThread().interrupt();
                throw new DownloadException(
                        DownloadErrorCategory.CANCELLED,
                        0,
                        "Bandwidth wait interrupted",
                        exception);
            }
            // LockSupport.parkNanos returns on interrupt instead of throwing, so this check turns
            // an interrupt during the default sleeper into the same cancellation.
            if (Thread.currentThread().isInterrupted()) {
                throw new DownloadException(
                        DownloadErrorCategory.CANCELLED,
                        "Bandwidth wait interrupted");
            }
        }
    }

    /**
     * After this the next acquire starts at once; threads that are already sleeping keep their
     * waits.
     */
    public synchronized void reset() {
        globalNextNanos = 0L;
        groupNextNanos.clear();
        totalThrottledNanos = 0L;
    }

    @Override
    public synchronized long totalThrottledNanos() {
        return totalThrottledNanos;
    }

    public long globalBytesPerSecond() {
        return globalBytesPerSecond;
    }

    public Map<String, Long> groupBytesPerSecond() {
        return groupBytesPerSecond;
    }

    /**
     * Rounds up and returns at least 1 ns: one byte at 3 bytes per second gives 333,333,334 ns.
     */
    private static long durationNanos(int bytes, long bytesPerSecond) {
        if (bytesPerSecond <= 0) {
            return 0L;
        }
        long maxSafeBytes = Long.MAX_VALUE / 1_000_000_000L;
        if (bytes > maxSafeBytes) {
            return Long.MAX_VALUE;
        }
        return Math.max(1L, (bytes * 1_000_000_000L + bytesPerSecond - 1L) / bytesPerSecond);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Clamps at Long.MAX_VALUE instead of wrapping to a negative value, which would move a
     * schedule backwards.
     */
    private static long saturatedAdd(long base, long delta) {
        if (delta > 0 && base > Long.MAX_VALUE - delta) {
            return Long.MAX_VALUE;
        }
        return base + delta;
    }
}
