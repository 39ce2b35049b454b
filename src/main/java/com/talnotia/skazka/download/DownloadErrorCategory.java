/*
 * Each constant fixes at construction whether its failure may be retried, and
 * DownloadException.retryable reads that flag. Changing a constant's argument therefore changes
 * retry behavior everywhere exceptions are classified. Cancellation, rejected URIs, fatal HTTP,
 * redirect errors, content type, size limit, storage and permission failures are not retryable.
 */
package com.talnotia.skazka.download;

/** Machine-readable error classes, each marked as retryable or not. */
public enum DownloadErrorCategory {
    CANCELLED(false),
    URI_REJECTED(false),
    DNS_FAILURE(true),
    CONNECT_TIMEOUT(true),
    READ_TIMEOUT(true),
    TLS_FAILURE(true),
    HTTP_RETRYABLE(true),
    HTTP_FATAL(false),
    REDIRECT_ERROR(false),
    RANGE_INVALID(true),
    CONTENT_CHANGED(true),
    CONTENT_TYPE_MISMATCH(false),
    SIZE_LIMIT(false),
    CONTENT_TRUNCATED(true),
    HASH_MISMATCH(true),
    MIRRORS_EXHAUSTED(true),
    STORAGE_FULL(false),
    PERMISSION_DENIED(false),
    ATOMIC_COMMIT(true),
    IO_FAILURE(true);

    private final boolean retryable;

    DownloadErrorCategory(boolean retryable) {
        this.retryable = retryable;
    }

    public boolean retryable() {
        return retryable;
    }
}
