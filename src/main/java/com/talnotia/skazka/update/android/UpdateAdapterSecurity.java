/*
 * Holds the URI rules shared by the update records, plus the final check that a fetched Location
 * still fits its Selection. allowedUri admits only plain HTTPS on the default port, and each
 * Purpose then decides which single query form, if any, is allowed.
 */
package com.talnotia.skazka.update.android;

import java.net.URI;
import java.util.Locale;

final class UpdateAdapterSecurity {
  private UpdateAdapterSecurity() {}

  static boolean allowedUri(URI uri, UpdateAdapter.Purpose purpose) {
    // The normalize check rejects "." or ".." segments, and raw-path equality rejects any
    // percent-escape in the path.
    if (uri == null || !"https".equals(uri.getScheme()) || uri.getHost() == null
        || uri.getUserInfo() != null || uri.getFragment() != null
        || (uri.getPort() != -1 && uri.getPort() != 443) || !uri.normalize().equals(uri)
        || !uri.getRawPath().equals(uri.getPath()) || uri.getPath().contains("\\")) {
      return false;
    }
    var query = uri.getRawQuery();
    if (query == null) return true;
    return switch (purpose) {
      // The query must be exactly "ticket=" followed by 43 characters from A-Z, a-z, 0-9, _ or -.
      // Any extra parameter fails.
      case APK, EXTERNAL_HANDOFF -> query.matches("ticket=[A-Za-z0-9_-]{43}");
      case EXTERNAL_HANDOFF_METADATA -> query.equals("handoff=external");
      case METADATA, IMAGE -> false;
    };
  }

  static URI origin(URI uri) {
    // Keeps only the lowercased host; port and path are dropped. A null host would throw here.
    return URI.create("https://" + uri.getHost().toLowerCase(Locale.ROOT));
  }

  static void location(
      UpdateAdapter.Location location, UpdateAdapter.Selection selected, long now) {
    // Throws IllegalStateException if the location was already closed. For example, a ticketed URI
    // with expiresAt − now = 150,000 fails, while an unticketed one only needs expiresAt > now.
    var uri = location.uri();
    // Ticketed locations must expire within two minutes.
    if (!location.identity().equals(selected.identity()) || location.expiresAt() <= now
        || !allowedUri(uri, selected.mode() == UpdateAdapter.InstallMode.EXTERNAL_HANDOFF
            ? UpdateAdapter.Purpose.EXTERNAL_HANDOFF : UpdateAdapter.Purpose.APK)
        || (uri.getRawQuery() != null
            && location.expiresAt() - now > 120_000L)) {
      throw new IllegalArgumentException("Invalid or expired artifact location");
    }
  }
}
