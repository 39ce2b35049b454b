/*
 * Decides how many parallel ranges a download of a known length uses. The count is capped at 8
 * (the segment files the transfer clears), at the length itself and, when a minimum segment size
 * is given, at length / minimum. DEFAULT never segments.
 */
package com.talnotia.skazka.download;

public final class SegmentedTransferPolicy {
    public static final SegmentedTransferPolicy DEFAULT = new SegmentedTransferPolicy(1, 0L);

    private final int maxSegments;
    private final long minSegmentBytes;

    public SegmentedTransferPolicy(int maxSegments, long minSegmentBytes) {
        this.maxSegments = maxSegments;
        this.minSegmentBytes = minSegmentBytes;
    }

    public int segmentsFor(long totalLength) {
        long count = Math.min(Math.min(maxSegments, 8), totalLength);
        if (minSegmentBytes > 0L) {
            count = Math.min(count, totalLength / minSegmentBytes);
        }
        return (int) Math.max(1L, count);
    }
}
