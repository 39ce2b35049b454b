/*
 * Signals a failed update HTTP request, keeping the numeric status for callers and putting it in
 * the message.
 */
package com.talnotia.skazka.update.android;

import java.io.IOException;

public final class UpdateHttpException extends IOException {
    private final int status;

    public UpdateHttpException(int status) {
        super("Update HTTP status " + status);
        this.status = status;
    }

    public int status() {
        return status;
    }
}
