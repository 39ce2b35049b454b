/*
 * Computes a task's priority rank with aging, so tasks that wait longer rise toward HIGH.
 */
package com.talnotia.skazka.download;

public final class PriorityPolicy {
    public static final long DEFAULT_AGING_INTERVAL_MILLIS = 5L * 60L * 1000L;

    private PriorityPolicy() {
    }

    public static int effectiveRank(DownloadTask task, long nowMillis) {
        return effectiveRank(task, nowMillis, DEFAULT_AGING_INTERVAL_MILLIS);
    }

    public static int effectiveRank(DownloadTask task, long nowMillis, long agingIntervalMillis) {
        if (task == null) return DownloadPriority.LOW.rank();
        long interval = Math.max(1L, agingIntervalMillis);
        // The wait counts from updatedAt. With the default five minutes, a 12-minute wait adds 12
        // / 5 = 2 ranks, and the result never exceeds HIGH's rank. A null task ranks as LOW.
        long waited = Math.max(0L, nowMillis - task.updatedAt());
        long boost = waited / interval;
        long value = task.priority().rank() + boost;
        return (int) Math.min(DownloadPriority.HIGH.rank(), value);
    }
}
