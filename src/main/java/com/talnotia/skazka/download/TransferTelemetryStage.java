/*
 * The points of a transfer at which TransferTelemetry events are emitted.
 */
package com.talnotia.skazka.download;

public enum TransferTelemetryStage {
    REQUEST_OPEN,
    RESPONSE_HEADERS,
    SEGMENT_PLAN,
    TRANSFER,
    VERIFY,
    COMMIT,
    COMPLETE,
    MIRROR_SWITCH
}
