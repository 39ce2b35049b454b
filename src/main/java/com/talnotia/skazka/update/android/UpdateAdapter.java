/*
 * Defines the contract an update source implements, together with the validated value types it
 * exchanges. refresh or restore yields a Snapshot holding the chosen Selection and its History
 * rows. artifact or handoff then turn a Selection into a short-lived Location. Each record checks
 * its fields in its compact constructor, so any instance that exists already meets the format
 * limits. Selection also cross-checks its native manifest against its Identity, and media rows are
 * tied to one artifact through its SHA-256.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.update.UpdateManifest;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public interface UpdateAdapter {
  Snapshot refresh(UpdateIo io) throws Exception;
  /**
   * The default offers no stored snapshot and returns null.
   */
  default Snapshot restore(UpdateIo io) throws Exception { return null; }

  /**
   * The default guard passes only for a public-channel selection whose receipt has an empty
   * bindingId. Any binding or any other channel raises IOException, so adapters serving those
   * cases must override it.
   */
  default void checkCurrent(Selection selection) throws IOException {
    if (!selection.evidence().bindingId().isEmpty() || !selection.channel().equals("public")) {
      throw new IOException("A local access binding guard is required");
    }
  }
  void assertCurrent(Selection selection, UpdateIo io) throws Exception;
  /**
   * The default poll interval is one hour: 60 × 60,000 ms = 3,600,000 ms.
   */
  default long checkIntervalMillis() { return 60L * 60_000L; }

  default Path retainedDownload(Selection selection) throws Exception { return null; }

  /**
   * io.check() runs first. The Location then points at the manifest's apkUrl and expires when the
   * verification receipt does. External-handoff selections always carry a null manifest, so they
   * fail here.
   */
  default Location artifact(Selection selection, UpdateIo io) throws Exception {
    io.check();
    if (selection.nativeManifest() == null) throw new IOException("Native artifact unavailable");
    return new Location(selection.identity(), URI.create(selection.nativeManifest().apkUrl()), selection.evidence().expiresAt());
  }

  /**
   * There is no external route by default; an adapter offering EXTERNAL_HANDOFF must override
   * this.
   */
  default Location handoff(Selection selection, UpdateIo io) throws Exception {
    throw new IOException("External profile unavailable");
  }

  UpdateTransportAccess transportAccess(Purpose purpose) throws Exception;

  enum Purpose { METADATA, APK, IMAGE, EXTERNAL_HANDOFF_METADATA, EXTERNAL_HANDOFF }
  enum InstallMode { SYSTEM_INSTALLER, EXTERNAL_HANDOFF }
  enum Access { ALLOWED, UNASSIGNED, AUTH_REQUIRED, REVOKED, RESTORE_PENDING, UNKNOWN }

  /**
   * Both locales may be empty but not null, and each is capped at 32,000 chars.
   */
  record Notes(String ru, String en) {
    public Notes {
      ru = text(ru, 32_000);
      en = text(en, 32_000);
    }
  }

  record Identity(
      String appId,
      String packageId,
      String versionName,
      long versionCode,
      String sha256) {
    public Identity {
      // For example, appId "my-app", packageId "com.example.app", versionName "1.2.0", versionCode
      // 3 and a lowercase 64-hex digest all pass. A single-segment package such as "app" fails,
      // and so does an uppercase digest.
      if (appId == null || !appId.matches("[a-z0-9-]{1,80}")
          || packageId == null || !packageId.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+")
          || versionName == null || !versionName.matches("[0-9][0-9A-Za-z._-]{0,63}")
          || versionCode < 1 || sha256 == null || !sha256.matches("[a-f0-9]{64}")) {
        throw new IllegalArgumentException("Invalid update identity");
      }
    }
  }

  record Evidence(
      String verifierId,
      String metadataSha256,
      long revision,
      long verifiedAt,
      long expiresAt,
      String bindingId) {
    public Evidence {
      // expiresAt must be strictly after verifiedAt, so the validity window is never empty.
      // bindingId may be empty but not null.
      if (verifierId == null || !verifierId.matches("[A-Za-z0-9_.:-]{1,120}")
          || metadataSha256 == null || !metadataSha256.matches("[a-f0-9]{64}")
          || revision < 0 || verifiedAt < 0 || expiresAt <= verifiedAt
          || bindingId == null || !bindingId.matches("[A-Za-z0-9_.:-]{0,160}")) {
        throw new IllegalArgumentException("Invalid update verification receipt");
      }
    }
  }

  record History(
      String versionName,
      long versionCode,
      String artifactSha256,
      Notes notes,
      String publishedAt,
      List<Media> media) {
    /**
     * Form for rows without media; it supplies an empty list.
     */
    public History(String versionName, long versionCode, String artifactSha256,
        Notes notes, String publishedAt) {
      this(versionName, versionCode, artifactSha256, notes, publishedAt, List.of());
    }

    public History {
      // Unlike Identity, this accepts versionCode 0 and an empty artifactSha256. Such a row can
      // hold no media, because Media demands a 64-hex artifact digest that cannot equal "".
      if (versionName == null || !versionName.matches("[0-9][0-9A-Za-z._-]{0,63}")
          || versionCode < 0 || artifactSha256 == null
          || (!artifactSha256.isEmpty() && !artifactSha256.matches("[a-f0-9]{64}"))) {
        throw new IllegalArgumentException("Invalid history row");
      }
      Objects.requireNonNull(notes);
      publishedAt = text(publishedAt, 80);
      // List.copyOf rejects a null list or null elements and stores an unmodifiable list.
      media = List.copyOf(media);
      if (media.size() > 10 || media.stream().anyMatch(m -> !artifactSha256.equals(m.artifactSha256()))) {
        throw new IllegalArgumentException("History media identity mismatch");
      }
    }
  }

  record Media(URI uri, String sha256, String artifactSha256, String locale) {
    /**
     * Leaves locale empty, which is one of the three accepted values.
     */
    public Media(URI uri, String sha256, String artifactSha256) {
      this(uri, sha256, artifactSha256, "");
    }

    public Media {
      if (locale == null || !Set.of("", "ru", "en").contains(locale)) {
        throw new IllegalArgumentException("Invalid update media locale");
      }
      // The URI must satisfy the IMAGE rules, which refuse any query string.
      if (!UpdateAdapterSecurity.allowedUri(uri, Purpose.IMAGE) || sha256 == null
          || !sha256.matches("[a-f0-9]{64}")
          || artifactSha256 == null || !artifactSha256.matches("[a-f0-9]{64}")) {
        throw new IllegalArgumentException("Invalid update media");
      }
    }
  }

  record Selection(
      Identity identity,
      String channel,
      Access access,
      boolean rolloutAllowed,
      InstallMode mode,
      UpdateManifest nativeManifest,
      String assetTag,
      Notes notes,
      String publishedAt,
      List<Media> media,
      Evidence evidence) {
    public Selection {
      Objects.requireNonNull(identity);
      Objects.requireNonNull(access);
      Objects.requireNonNull(mode);
      Objects.requireNonNull(notes);
      Objects.requireNonNull(evidence);
      // channel must be one of these six names. assetTag starts with an alphanumeric and is at
      // most 80 chars.
      if (!Set.of("public", "stable", "preview", "private-test", "private", "test")
              .contains(channel)
          || assetTag == null || !assetTag.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,79}")) {
        throw new IllegalArgumentException("Invalid update channel/tag");
      }
      publishedAt = text(publishedAt, 80);
      media = List.copyOf(media);
      // At most ten media rows, and every one must name the selected artifact's digest.
      if (media.size() > 10 || media.stream().anyMatch(m -> !identity.sha256().equals(m.artifactSha256()))) {
        throw new IllegalArgumentException("Media differs from selected artifact");
      }
      // A system-installer selection needs a schema-1 manifest that matches the identity field for
      // field. minSdk must be in 1..10,000 and size from 1 byte up to 100 MiB (104,857,600 bytes).
      // apkUrl is checked under METADATA rules, so it may carry no query.
      if (mode == InstallMode.SYSTEM_INSTALLER) {
        if (nativeManifest == null || nativeManifest.schema() != 1
            || !identity.packageId().equals(nativeManifest.packageName())
            || !identity.versionName().equals(nativeManifest.versionName())
            || identity.versionCode() != nativeManifest.versionCode()
            || !identity.sha256().equals(nativeManifest.sha256())
            || nativeManifest.minSdk() < 1
            || nativeManifest.minSdk() > 10_000
            || nativeManifest.size() < 1 || nativeManifest.size() > 100L * 1024L * 1024L
            || !UpdateAdapterSecurity.allowedUri(URI.create(nativeManifest.apkUrl()),
                Purpose.METADATA)) {
          throw new IllegalArgumentException("Native manifest differs from selected identity");
        }
      } else if (nativeManifest != null) {
        throw new IllegalArgumentException(
            "External profile cannot carry a native target");
      }
    }
  }

  /**
   * selected may be null; UpdateAdmission then refuses to lease it. History is capped at 1,000
   * rows.
   */
  record Snapshot(Selection selected, List<History> history) {
    public Snapshot {
      history = List.copyOf(history);
      if (history.size() > 1000) {
        throw new IllegalArgumentException("Too much history");
      }
    }
  }

  /**
   * Holds an artifact URI that close() clears. After that, uri() throws, while identity and expiry
   * stay readable. toString never reveals the URI.
   */
  final class Location implements AutoCloseable {
    private final Identity identity;
    private URI uri;
    private final long expiresAt;

    public Location(Identity identity, URI uri, long expiresAt) {
      this.identity = Objects.requireNonNull(identity);
      this.uri = Objects.requireNonNull(uri);
      this.expiresAt = expiresAt;
    }

    public Identity identity() { return identity; }

    public synchronized URI uri() {
      var value = uri;
      if (value == null) throw new IllegalStateException("Location closed");
      return value;
    }

    public long expiresAt() { return expiresAt; }

    @Override public synchronized void close() { uri = null; }
    @Override public String toString() { return "UpdateLocation[redacted]"; }
  }

  /**
   * Rejects null, any text over maxLength UTF-16 units, and control characters below 32 other than
   * tab, line feed and carriage return.
   */
  private static String text(String value, int maxLength) {
    if (value == null || value.length() > maxLength || value.chars().anyMatch(c -> c < 32 && c != 10 && c != 9 && c != 13)) {
      throw new IllegalArgumentException("Invalid update text");
    }
    return value;
  }
}
