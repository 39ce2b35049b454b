/*
 * One telemetry event of a transfer, plus the clock helpers the transfers time their stages with.
 * emit builds the event and hands it to the listener; a failing listener never breaks a transfer.
 */
package com.talnotia.skazka.download;

import java.net.URI;
import java.util.Map;

public record TransferTelemetry(TransferTelemetryStage stage, URI uri, String transportId, int status,
                                long bytes, long resumedBytes, int segments, long durationMillis,
                                long throttledMillis, DownloadErrorCategory errorCategory,
                                Map<String, String> attributes) {
    static void emit(TransferTelemetryListener listener, TransferTelemetryStage stage, URI uri,
                     TransferTransport transport, int status, long bytes, long resumedBytes, int segments,
                     long durationMillis, long throttledMillis, DownloadErrorCategory errorCategory,
                     Map<String, String> attributes) {
        if (listener == null) {
            return;
        }
        try {
            listener.onEvent(new TransferTelemetry(stage, uri, transport == null ? "" : transport.id(),
                    status, bytes, resumedBytes, segments, durationMillis, throttledMillis, errorCategory,
                    attributes == null ? Map.of() : Map.copyOf(attributes)));
        } catch (RuntimeException ignored) {
            // Telemetry is advisory.
        }
    }

    static long nowNanos() {
        return System.nanoTime();
    }

    static long elapsedMillis(long startedNanos) {
        return Math.max(0L, (System.nanoTime() - startedNanos) / 1_000_000L);
    }
}
