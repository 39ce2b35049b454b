/*
 * Immutable outcome of a successful mirror download: which set and endpoint served it, every
 * endpoint tried in order, and the underlying transfer result.
 */
package com.talnotia.skazka.download;

import java.util.List;
import java.util.Objects;

public final class MirrorTransferResult {
    private final String mirrorSetId;
    private final String endpointId;
    private final int attempts;
    private final List<String> attemptedEndpointIds;
    private final HttpTransferResult transfer;

    public MirrorTransferResult(String mirrorSetId,
                                String endpointId,
                                int attempts,
                                List<String> attemptedEndpointIds,
                                HttpTransferResult transfer) {
        // Null ids become empty strings and a negative attempt count becomes zero; only the
        // transfer result is required.
        this.mirrorSetId = mirrorSetId == null ? "" : mirrorSetId;
        this.endpointId = endpointId == null ? "" : endpointId;
        this.attempts = Math.max(0, attempts);
        this.attemptedEndpointIds = attemptedEndpointIds == null
                ? List.of()
                : List.copyOf(attemptedEndpointIds);
        this.transfer = Objects.requireNonNull(transfer, "transfer");
    }

    public String mirrorSetId() { return mirrorSetId; }
    public String endpointId() { return endpointId; }
    public int attempts() { return attempts; }
    public List<String> attemptedEndpointIds() { return attemptedEndpointIds; }
    public HttpTransferResult transfer() { return transfer; }
}
