/*
 * Decides whether a failed mirror attempt may move on to the next mirror, and how long a failed
 * mirror stays out of rotation. Integrity failures get one fixed cooldown. Other failures back off
 * exponentially from the base value up to the maximum.
 */
package com.talnotia.skazka.download;

/** Conservative mirror quarantine policy; integrity failures are never retried immediately. */
public final class MirrorHealthPolicy {
    private final long baseCooldownMillis;
    private final long maxCooldownMillis;
    private final long integrityCooldownMillis;

    public MirrorHealthPolicy(long baseCooldownMillis,
                              long maxCooldownMillis,
                              long integrityCooldownMillis) {
        // The maximum may equal the base but not fall below it, and every duration must be
        // positive.
        if (baseCooldownMillis <= 0L || maxCooldownMillis < baseCooldownMillis || integrityCooldownMillis <= 0L) {
            throw new IllegalArgumentException("Invalid mirror cooldown policy");
        }
        this.baseCooldownMillis = baseCooldownMillis;
        this.maxCooldownMillis = maxCooldownMillis;
        this.integrityCooldownMillis = integrityCooldownMillis;
    }

    public static MirrorHealthPolicy defaults() {
        return new MirrorHealthPolicy(5_000L, 300_000L, 600_000L);
    }

    public boolean mayFailOver(DownloadErrorCategory category) {
        if (category == null) return true;
        return switch (category) {
            // These categories make MirrorTransferClient rethrow at once instead of trying the
            // next mirror; a null category allows failover.
            case CANCELLED, SIZE_LIMIT, STORAGE_FULL, PERMISSION_DENIED, ATOMIC_COMMIT -> false;
            default -> true;
        };
    }

    public long cooldownMillis(DownloadErrorCategory category, int consecutiveFailures) {
        if (category == DownloadErrorCategory.HASH_MISMATCH
                || category == DownloadErrorCategory.CONTENT_TYPE_MISMATCH
                || category == DownloadErrorCategory.CONTENT_CHANGED) {
            return integrityCooldownMillis;
        }
        // The failure count is clamped to 1..10 and the exponent to 0..8, so the multiplier runs
        // from 1 to 256. With the defaults, three failures give 5000 * 4 = 20000 ms, and seven
        // give 320000, which is capped to 300000.
        int exponent = Math.min(8, Math.max(1, Math.min(10, consecutiveFailures)) - 1);
        long multiplier = 1L << exponent;
        // Saturates at Long.MAX_VALUE rather than overflowing before the cap is applied.
        long value = baseCooldownMillis <= Long.MAX_VALUE / multiplier
                ? baseCooldownMillis * multiplier
                : Long.MAX_VALUE;
        return Math.min(maxCooldownMillis, value);
    }

    public long baseCooldownMillis() { return baseCooldownMillis; }
    public long maxCooldownMillis() { return maxCooldownMillis; }
    public long integrityCooldownMillis() { return integrityCooldownMillis; }
}
