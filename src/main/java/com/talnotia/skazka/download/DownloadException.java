/*
 * An IOException that carries a DownloadErrorCategory and an HTTP status, so callers can catch it
 * as a plain I/O failure and still branch on its category. A status of 0 means none was given.
 * retryable defers entirely to the category.
 */
package com.talnotia.skazka.download;

import java.io.IOException;

public final class DownloadException extends IOException {
    private final DownloadErrorCategory category;
    private final int httpStatus;

    public DownloadException(DownloadErrorCategory category, String message) {
        this(category, 0, message, null);
    }

    public DownloadException(DownloadErrorCategory category, int httpStatus, String message) {
        this(category, httpStatus, message, null);
    }

    public DownloadException(DownloadErrorCategory category,
                             int httpStatus,
                             String message,
                             Throwable cause) {
        super(message, cause);
        // The check comes after super because the super call must come first; a null category is
        // rejected with IllegalArgumentException, not with this exception.
        if (category == null) {
            throw new IllegalArgumentException("category is required");
        }
        this.category = category;
        this.httpStatus = httpStatus;
    }

    public DownloadErrorCategory category() {
        return category;
    }

    public int httpStatus() {
        return httpStatus;
    }

    public boolean retryable() {
        return category.retryable();
    }
}
