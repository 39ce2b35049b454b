/*
 * Immutable health record for one endpoint, kept in a MirrorHealthStore. Each success or failure
 * produces a new snapshot and leaves this one unchanged. Callers load a snapshot, derive the next
 * one with afterSuccess or afterFailure, and save it back. MirrorTransferClient uses consecutive
 * failures and latency to order mirrors, and cooldownUntil to skip them.
 */
package com.talnotia.skazka.download;

import java.util.Objects;

public final class MirrorHealthSnapshot {
    private final String endpointId;
    private final long successes;
    private final long failures;
    private final int consecutiveFailures;
    private final long cooldownUntil;
    private final long lastLatencyMillis;
    private final String lastFailureCategory;

    public MirrorHealthSnapshot(String endpointId,
                                long successes,
                                long failures,
                                int consecutiveFailures,
                                long cooldownUntil,
                                long lastLatencyMillis,
                                String lastFailureCategory) {
        // Negative counters and times are clamped to zero and null strings become empty, so a
        // loaded record never holds negative values.
        this.endpointId = endpointId == null ? "" : endpointId.trim();
        this.successes = Math.max(0L, successes);
        this.failures = Math.max(0L, failures);
        this.consecutiveFailures = Math.max(0, consecutiveFailures);
        this.cooldownUntil = Math.max(0L, cooldownUntil);
        this.lastLatencyMillis = Math.max(0L, lastLatencyMillis);
        this.lastFailureCategory = lastFailureCategory == null ? "" : lastFailureCategory.trim();
    }

    public static MirrorHealthSnapshot healthy(String endpointId) {
        return new MirrorHealthSnapshot(endpointId, 0L, 0L, 0, 0L, 0L, "");
    }

    public String endpointId() { return endpointId; }
    public long successes() { return successes; }
    public long failures() { return failures; }
    public int consecutiveFailures() { return consecutiveFailures; }
    public long cooldownUntil() { return cooldownUntil; }
    public long lastLatencyMillis() { return lastLatencyMillis; }
    public String lastFailureCategory() { return lastFailureCategory; }

    /**
     * The test is strictly greater, so at exactly cooldownUntil the endpoint is usable again. The
     * zero deadline of a healthy snapshot never blocks a non-negative clock.
     */
    public boolean coolingDown(long nowMillis) {
        return cooldownUntil > nowMillis;
    }

    public MirrorHealthSnapshot afterSuccess(long latencyMillis) {
        // A latency of zero also means no sample yet, so the first sample is taken as is. Later
        // samples are weighted three to one toward the old value: 100 then 200 gives (300 + 200) /
        // 4 = 125.
        long newLatency = lastLatencyMillis <= 0L
                ? Math.max(0L, latencyMillis)
                : Math.max(0L, (3L * lastLatencyMillis + latencyMillis) / 4L);
        // Success clears the consecutive failure count, the cooldown and the last failure
        // category, but keeps the lifetime totals.
        return new MirrorHealthSnapshot(endpointId, successes + 1L, failures, 0, 0L, newLatency, "");
    }

    /**
     * cooldownUntil is an absolute wall-clock time computed by the caller. Latency is kept, and
     * the category is stored by its enum name.
     */
    public MirrorHealthSnapshot afterFailure(DownloadErrorCategory category, long cooldownUntil) {
        return new MirrorHealthSnapshot(endpointId, successes, failures + 1L,
                consecutiveFailures + 1, cooldownUntil, lastLatencyMillis,
                category == null ? "" : category.name());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MirrorHealthSnapshot other)) return false;
        return successes == other.successes
                && failures == other.failures
                && consecutiveFailures == other.consecutiveFailures
                && cooldownUntil == other.cooldownUntil
                && lastLatencyMillis == other.lastLatencyMillis
                && endpointId.equals(other.endpointId)
                && lastFailureCategory.equals(other.lastFailureCategory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpointId, successes, failures, consecutiveFailures,
                cooldownUntil, lastLatencyMillis, lastFailureCategory);
    }
}
