/*
 * Immutable description of one download mirror: a checked identifier, an absolute HTTP or HTTPS
 * address, a non-negative priority and extra request headers. MirrorSet groups these.
 * MirrorTransferClient sorts them by priority, lower values first, and merges their headers into
 * each request it sends.
 */
package com.talnotia.skazka.download;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class MirrorEndpoint {
    private final String id;
    private final URI uri;
    private final int priority;
    private final Map<String, String> headers;

    public MirrorEndpoint(String id, URI uri, int priority, Map<String, String> headers) {
        // A null id becomes empty, so null and blank ids both fail the check below.
        this.id = id == null ? "" : id.trim();
        if (this.id.isEmpty()) throw new IllegalArgumentException("Mirror id is required");
        if (uri == null || !uri.isAbsolute()) throw new IllegalArgumentException("Absolute mirror URI is required");
        // The scheme is lowercased with the root locale, so HTTPS and https both pass.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IllegalArgumentException("Mirror URI must be HTTP(S)");
        }
        if (priority < 0) throw new IllegalArgumentException("Mirror priority must be >= 0");
        this.uri = uri;
        this.priority = priority;
        // Map.copyOf gives an unmodifiable map and throws on null keys or values, and its
        // iteration order is unspecified.
        this.headers = headers == null
                ? Map.of()
                : Map.copyOf(new LinkedHashMap<>(headers));
    }

    public MirrorEndpoint(String id, URI uri, int priority) {
        this(id, uri, priority, Map.of());
    }

    public String id() {
        return id;
    }

    public URI uri() {
        return uri;
    }

    public int priority() {
        return priority;
    }

    public Map<String, String> headers() {
        return headers;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MirrorEndpoint other)) return false;
        return priority == other.priority
                && id.equals(other.id)
                && uri.equals(other.uri)
                && headers.equals(other.headers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uri, priority, headers);
    }

    @Override
    public String toString() {
        // Only header names are printed, so header values stay out of the text.
        return "MirrorEndpoint[id=" + id + ", uri=" + uri + ", priority=" + priority
                + ", headers=" + headers.keySet() + "]";
    }
}
