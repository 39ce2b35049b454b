/*
 * One download: address, extra headers, byte cap, redirect limit, timeouts, required content-type
 * prefix (empty for any), whether saved segments may be resumed, the expected SHA-256 in lowercase
 * hex (empty skips the check), the bandwidth group and the segmentation policy.
 */
package com.talnotia.skazka.download;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public record HttpTransferRequest(URI uri, Map<String, String> headers, long maxBytes, int maxRedirects,
                                  int connectTimeoutMillis, int readTimeoutMillis, String mimePrefix,
                                  boolean resume, String expectedSha256, TransferQoS qos,
                                  SegmentedTransferPolicy segmentedPolicy) {
    public HttpTransferRequest {
        Objects.requireNonNull(uri, "uri");
        // A copy that, unlike Map.copyOf, keeps null entries for the transfer to skip.
        headers = headers == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        mimePrefix = mimePrefix == null ? "" : mimePrefix;
        expectedSha256 = expectedSha256 == null ? "" : expectedSha256.trim().toLowerCase(Locale.ROOT);
        qos = qos == null ? TransferQoS.DEFAULT : qos;
        segmentedPolicy = segmentedPolicy == null ? SegmentedTransferPolicy.DEFAULT : segmentedPolicy;
    }

    public HttpTransferRequest(URI uri, Map<String, String> headers, long maxBytes, int maxRedirects,
                               int connectTimeoutMillis, int readTimeoutMillis, String mimePrefix,
                               boolean resume, String expectedSha256) {
        this(uri, headers, maxBytes, maxRedirects, connectTimeoutMillis, readTimeoutMillis, mimePrefix,
                resume, expectedSha256, null, null);
    }

    public HttpTransferRequest(URI uri, Map<String, String> headers, long maxBytes, int maxRedirects,
                               int connectTimeoutMillis, int readTimeoutMillis, String mimePrefix,
                               boolean resume) {
        this(uri, headers, maxBytes, maxRedirects, connectTimeoutMillis, readTimeoutMillis, mimePrefix,
                resume, "");
    }
}
