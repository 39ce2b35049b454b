/*
 * Blocking network hooks: read fetches a URI's bytes for a purpose under an int limit, and check
 * may throw IOException.
 */
package com.talnotia.skazka.update.android;

import java.io.IOException;
import java.net.URI;

/** Synchronous network I/O used by the updater. */
public interface UpdateIo {
    byte[] read(URI uri, UpdateAdapter.Purpose purpose, int limit) throws Exception;
    void check() throws IOException;
}
