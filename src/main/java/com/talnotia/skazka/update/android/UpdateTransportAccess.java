/*
 * Bundles the HttpTransferClient hooks that an updater transport supplies. Only uriPolicy is
 * required. Credential origins, per-URI headers, the connection lifecycle, the gate and
 * per-connection authorization all default to empty values or no-ops, and close does nothing
 * unless overridden.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.download.HttpTransferClient;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.Set;

public interface UpdateTransportAccess extends AutoCloseable {
    HttpTransferClient.UriPolicy uriPolicy();

    default Set<URI> credentialOrigins() {
        return Set.of();
    }

    default HttpTransferClient.HeaderProvider headers() {
        return uri -> Map.of();
    }

    default HttpTransferClient.ConnectionLifecycle lifecycle() {
        return new HttpTransferClient.ConnectionLifecycle() {
        };
    }

    default HttpTransferClient.Gate gate() {
        return () -> {
        };
    }

    default void authorize(URI effectiveUri, HttpURLConnection connection) {
    }

    @Override
    default void close() {
    }
}
