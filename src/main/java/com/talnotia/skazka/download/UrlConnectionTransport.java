/*
 * Opens a connection for a URI through the standard java.net URL machinery. It is exposed as a
 * stateless singleton with the id "url-connection".
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

/** Transfer transport backed by URLConnection. */
public final class UrlConnectionTransport implements TransferTransport {
    public static final UrlConnectionTransport INSTANCE = new UrlConnectionTransport();

    private UrlConnectionTransport() {
    }

    @Override
    public String id() {
        return "url-connection";
    }

    @Override
    public HttpURLConnection open(URI uri) throws IOException {
        if (uri == null) {
            throw new IllegalArgumentException("URI is required");
        }
        // URI.toURL rejects relative URIs, and the cast succeeds only for schemes whose connection
        // is an HttpURLConnection.
        return (HttpURLConnection) uri.toURL().openConnection();
    }
}
