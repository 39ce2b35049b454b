/*
 * Checked IOException with a fixed message that records only whether the failed transport
 * operation may be retried.
 */
package com.talnotia.skazka.update.android;

import java.io.IOException;

public final class UpdateTransportException extends IOException {
    private final boolean retryable;

    UpdateTransportException(boolean retryable) {
        super("Update transport unavailable");
        this.retryable = retryable;
    }

    public boolean retryable() {
        return retryable;
    }
}
