/*
 * Receives transfer telemetry events; NOOP drops them.
 */
package com.talnotia.skazka.download;

@FunctionalInterface
public interface TransferTelemetryListener {
    TransferTelemetryListener NOOP = event -> {
    };

    void onEvent(TransferTelemetry event);
}
