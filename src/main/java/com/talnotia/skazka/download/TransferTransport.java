/*
 * Opens the HTTP connection for one request URI; the transfers configure, send and close it
 * themselves. id names the transport in telemetry.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

public interface TransferTransport {
    String id();

    HttpURLConnection open(URI uri) throws IOException;

    default boolean http3Capable() {
        return false;
    }
}
