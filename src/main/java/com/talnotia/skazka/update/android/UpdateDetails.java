/*
 * Carries diagnostic identifiers; the constructor requires all three strings to be non-null and at
 * most 160 characters, which EMPTY meets with empty strings and no support.
 */
package com.talnotia.skazka.update.android;

/** Non-secret diagnostic identifiers. */
public record UpdateDetails(String nodeId, String runtimeRevision,
                            String runtimeSigner, boolean supportAvailable) {
    public static final UpdateDetails EMPTY = new UpdateDetails("", "", "", false);

    public UpdateDetails {
        if (nodeId == null || runtimeRevision == null || runtimeSigner == null
                || nodeId.length() > 160 || runtimeRevision.length() > 160
                || runtimeSigner.length() > 160) {
            throw new IllegalArgumentException("Invalid update diagnostics");
        }
    }
}
