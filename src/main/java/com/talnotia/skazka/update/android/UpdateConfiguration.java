/*
 * Holds one application's updater settings and rejects a bad identity or bad origins at
 * construction, so every instance carries a usable registry URL and asset root. allows then
 * accepts a URL only when it lies under that asset root.
 */
package com.talnotia.skazka.update.android;

import java.net.URI;

/** Static, immutable application configuration. */
public record UpdateConfiguration(String appId, String registryUrl, String assetRoot,
                                  boolean english, boolean light, int background,
                                  int surface, int text, int muted, int accent) {
    public interface Source { UpdateConfiguration updateConfiguration(); }

    public UpdateConfiguration {
        // The identity must be 1 to 80 characters of lowercase ASCII letters, digits or hyphens;
        // null is rejected before the regex runs.
        if (appId == null || !appId.matches("[a-z0-9-]{1,80}")) {
            throw new IllegalArgumentException("Invalid app identity");
        }
        var registry = URI.create(registryUrl);
        var root = URI.create(assetRoot);
        // Both URLs must be bare HTTPS: a host, no user info, query or fragment, the default or
        // 443 port, no percent-escapes that decode differently, and no dot segments that normalize
        // away.
        for (var uri : new URI[]{registry, root}) {
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                    || uri.getQuery() != null || uri.getFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || !uri.getRawPath().equals(uri.getPath()) || !uri.normalize().equals(uri)) {
                throw new IllegalArgumentException("An explicit HTTPS origin is required");
            }
        }
        // The trailing slash makes the prefix test in allows stop at a directory boundary.
        if (!assetRoot.endsWith("/")) {
            throw new IllegalArgumentException("Asset root must end with a slash");
        }
    }

    public boolean allows(String value) {
        try {
            var uri = URI.create(value);
            var configuredRoot = URI.create(assetRoot);
            return "https".equals(uri.getScheme())
                    && configuredRoot.getHost().equals(uri.getHost())
                    && uri.getPort() == configuredRoot.getPort()
                    && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null
                    && uri.getRawPath().equals(uri.getPath()) && uri.normalize().equals(uri)
                    && value.startsWith(assetRoot);
        } catch (RuntimeException ignored) {
            // Malformed syntax and null input both throw from URI.create and end here as false.
            return false;
        }
    }
}
