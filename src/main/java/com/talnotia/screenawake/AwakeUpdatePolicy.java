/*
 * Binds update handling to one app edition, "full" or "lite". It checks feed metadata,
 * cross-checks it with the public release registry, and decides which URLs the updater may fetch.
 * The constructor rejects any package, feed URL or tag prefix that does not belong to the edition.
 * parse turns the feed into a Release whose tag and artifact URL come from the version. details
 * then requires the registry's public channel to agree with that Release, and returns changelog,
 * images and history. Every rejection reaches callers as a SecurityException, and other parse
 * errors are wrapped in one.
 */
package com.talnotia.screenawake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Edition-binding rules for update metadata, artifacts and release images. */
final class AwakeUpdatePolicy {
    /**
     * Every artifact and image URL must begin with this exact string, as canonical() checks by
     * string prefix.
     */
    static final String ASSET_ROOT =
            "https://updates.example/open-source/releases/screen-awake-releases/";
    static final String REGISTRY = "https://updates.example/api/releases";
    /**
     * Both limits apply to the raw byte length in json() before any decoding.
     */
    static final int MAX_FEED_BYTES = 256 * 1024;
    static final int MAX_REGISTRY_BYTES = 2 * 1024 * 1024;
    private final String edition;
    private final String packageId;
    private final String feedUrl;
    private final String tagPrefix;
    private final String appId;

    /**
     * Example: "lite" needs packageId with ".lite", the "latest-lite-current.json" feed and prefix
     * "lite-v"; "full" needs no suffix, "latest-current.json" and "v". Any other edition string
     * throws.
     */
    AwakeUpdatePolicy(String edition, String packageId, String feedUrl, String tagPrefix) {
        boolean lite = "lite".equals(edition);
        if (!Set.of("full", "lite").contains(edition)
                || !("com.talnotia.screenawake".concat(lite ? ".lite" : "")).equals(packageId)
                || !(ASSET_ROOT.concat(lite ? "latest-lite-current.json" : "latest-current.json"))
                    .equals(feedUrl)
                || !(lite ? "lite-v" : "v").equals(tagPrefix)) {
            throw new SecurityException("Update edition configuration mismatch");
        }
        this.edition = edition;
        this.packageId = packageId;
        this.feedUrl = feedUrl;
        this.tagPrefix = tagPrefix;
        appId = lite ? "screen-awake-lite" : "screen-awake";
    }

    /**
     * tag and apkUrl are derived by parse from the version and file, not copied from the feed.
     */
    final record Release(String version, long versionCode, String file, String sha256,
            long size, int minSdk, String tag, String apkUrl) { }

    String appId() { return appId; }
    String packageId() { return packageId; }
    String feedUrl() { return feedUrl; }

    /**
     * Optional feed fields are checked only when present, but then must equal the derived values.
     * Example for lite version "0.1.28": the tag is "lite-v0.1.28", file must be
     * "Screen-Awake-Lite-0.1.28.apk", and apkUrl is ASSET_ROOT +
     * "lite-v0.1.28/Screen-Awake-Lite-0.1.28.apk". The digest is lowercased before the hex check,
     * so uppercase input is accepted.
     */
    Release parse(byte[] body) {
        try {
            JSONObject root = json(body, MAX_FEED_BYTES);
            String version = root.getString("version");
            String file = root.getString("file");
            String digest = root.getString("sha256").toLowerCase(Locale.ROOT);
            long code = number(root, "versionCode", 1, Integer.MAX_VALUE);
            long size = number(root, "size", 1, 100L * 1024 * 1024);
            // A missing minSdk defaults to 33, while a present one must be an integral number from
            // 1 to 10000.
            int minSdk = root.has("minSdk") ? (int) number(root, "minSdk", 1, 10_000) : 33;
            String tag = tagPrefix + version;
            String artifact = ASSET_ROOT + tag + "/" + file;
            if (!packageId.equals(root.getString("packageId"))
                    || !version.matches("[0-9]+(?:\\.[0-9]+)+")
                    || !file.equals(("lite".equals(edition) ? "Screen-Awake-Lite-" : "Screen-Awake-")
                        + version + ".apk")
                    || !digest.matches("[a-f0-9]{64}")
                    || !Boolean.TRUE.equals(root.opt("artifactVerified"))
                    || !"pass".equals(root.optString("releaseGate"))
                    || root.has("versionName") && !version.equals(root.getString("versionName"))
                    || root.has("edition") && !edition.equals(root.getString("edition"))
                    || root.has("appId") && !appId.equals(root.getString("appId"))
                    || root.has("channel") && !"public".equals(root.getString("channel"))
                    || root.has("tag") && !tag.equals(root.getString("tag"))
                    || root.has("apkUrl") && !artifact.equals(root.getString("apkUrl"))) {
                throw new SecurityException("Invalid edition release");
            }
            return new Release(version, code, file, digest, size, minSdk, tag, artifact);
        } catch (SecurityException rejected) {
            throw rejected;
        } catch (Exception rejected) {
            throw new SecurityException("Invalid edition metadata", rejected);
        }
    }

    /**
     * Only exact string equality with the feed or registry URL counts, with no normalization.
     */
    boolean allowsMetadata(URI target) {
        return target != null && (feedUrl.equals(target.toString())
                || REGISTRY.equals(target.toString()));
    }

    /**
     * After canonical(), the part after ASSET_ROOT must be prefix, version, '/', then the
     * edition's file name. For the full edition "Screen-Awake-Lite-1.0.apk" fails, because a digit
     * must follow "Screen-Awake-".
     */
    boolean allowsArtifact(URI target) {
        if (!canonical(target)) return false;
        String item = target.toString().substring(ASSET_ROOT.length());
        return item.matches(Pattern.quote(tagPrefix) + "[0-9]+(?:\\.[0-9]+)+/"
                + ("lite".equals(edition) ? "Screen-Awake-Lite-" : "Screen-Awake-")
                + "[0-9]+(?:\\.[0-9]+)+\\.apk");
    }

    boolean allowsImage(URI target) {
        if (!canonical(target)) return false;
        String item = target.toString().substring(ASSET_ROOT.length());
        return item.matches(Pattern.quote(tagPrefix) + "[0-9]+(?:\\.[0-9]+)+/screenshots/"
                + "[A-Za-z0-9][A-Za-z0-9._-]{0,100}\\.(?:png|jpg|jpeg|webp)");
    }

    /**
     * Rejects user info, query, fragment and explicit port, paths with percent-escapes (raw and
     * decoded differ) and paths with dot segments (normalize changes them), so the string prefix
     * check on ASSET_ROOT cannot be sidestepped.
     */
    private boolean canonical(URI target) {
        return target != null && "https".equals(target.getScheme())
                && target.getHost() != null && target.getUserInfo() == null
                && target.getQuery() == null && target.getFragment() == null
                && target.getPort() == -1
                && target.getRawPath().equals(target.getPath())
                && target.normalize().equals(target)
                && target.toString().startsWith(ASSET_ROOT);
    }

    /**
     * Exactly one product may carry this appId; a second one or a wrong packageId throws. Its
     * public channel must be available, verified and gated "pass", and must match the feed in
     * version, code, digest, size and URL. Missing channels or fields throw and are wrapped as
     * "Invalid public release details".
     */
    JSONObject details(Release feed, byte[] registryBody) {
        try {
            JSONObject registry = registry(registryBody);
            JSONArray products = registry.getJSONArray("products");
            JSONObject selected = null;
            for (int index = 0; index < products.length(); index++) {
                JSONObject product = products.getJSONObject(index);
                if (appId.equals(product.optString("appId"))) {
                    if (selected != null || !packageId.equals(product.optString("packageId"))) {
                        throw new SecurityException("Registry edition mismatch");
                    }
                    selected = product.getJSONObject("channels").getJSONObject("public");
                    if (!Boolean.TRUE.equals(selected.opt("available"))
                            || !Boolean.TRUE.equals(selected.opt("artifactVerified"))
                            || !"pass".equals(selected.optString("releaseGate"))
                            || !feed.version().equals(selected.optString("versionName"))
                            || feed.versionCode() != number(selected, "versionCode", 1,
                                Integer.MAX_VALUE)
                            || !feed.sha256().equals(selected.optString("sha256"))
                            || feed.size() != number(selected, "artifactSize", 1,
                                100L * 1024 * 1024)
                            || !feed.apkUrl().equals(selected.optString("artifactUrl"))
                            || selected.has("packageId")
                                && !packageId.equals(selected.getString("packageId"))
                            || selected.has("channel")
                                && !"public".equals(selected.getString("channel"))) {
                        throw new SecurityException("Registry differs from edition feed");
                    }
                }
            }
            if (selected == null) throw new SecurityException("Edition registry entry missing");
            // Images must belong to the feed's tag folder and name the feed's APK digest.
            JSONArray images = media(selected, feed.tag(), feed.sha256());
            return new JSONObject()
                    .put("changelog", notes(selected))
                    .put("publishedAt", text(selected.optString("publishedAt"), 80))
                    .put("screenshots", images)
                    .put("history", history(registry));
        } catch (SecurityException rejected) {
            throw rejected;
        } catch (Exception rejected) {
            throw new SecurityException("Invalid public release details", rejected);
        }
    }

    /**
     * Same history as details() gives, but from a registry body alone, with every failure wrapped
     * in one SecurityException.
     */
    JSONArray history(byte[] body) {
        try {
            return history(registry(body));
        } catch (Exception rejected) {
            throw new SecurityException("Invalid public release history", rejected);
        }
    }

    private JSONObject registry(byte[] body) throws Exception {
        JSONObject registry = json(body, MAX_REGISTRY_BYTES);
        // Both the audience and the configured flag must be present, so a registry missing either
        // is refused.
        if (!"public".equals(registry.optString("audience"))
                || !Boolean.TRUE.equals(registry.opt("configured"))) {
            throw new SecurityException("Public release registry unavailable");
        }
        return registry;
    }

    /**
     * Lenient per entry: other apps, non-public channels, bad versions or digests and bad codes
     * are skipped. A kept entry with bad text or images still fails the whole call.
     */
    private JSONArray history(JSONObject registry) throws Exception {
        List<JSONObject> values = new ArrayList<>();
        JSONArray releases = registry.optJSONArray("releases");
        if (releases != null) for (int index = 0; index < releases.length(); index++) {
            JSONObject item = releases.optJSONObject(index);
            if (item == null || !appId.equals(item.optString("appId"))
                    || !"public".equals(item.optString("channel"))) continue;
            String version = item.optString("versionName");
            String digest = item.optString("sha256");
            if (!version.matches("[0-9][0-9A-Za-z._-]{0,63}")
                    || !(digest.isEmpty() || digest.matches("[a-f0-9]{64}"))) continue;
            long code;
            try {
                // isNull is true for a missing or JSON null code, which gives 0; a negative or
                // fractional code throws and the entry is skipped.
                code = item.isNull("versionCode") ? 0
                        : number(item, "versionCode", 0, Integer.MAX_VALUE);
            } catch (SecurityException invalidCode) {
                continue;
            }
            values.add(new JSONObject()
                    .put("versionName", version)
                    .put("versionCode", code)
                    .put("sha256", digest)
                    .put("publishedAt", text(item.optString("publishedAt"), 80))
                    .put("changelog", notes(item))
                    .put("screenshots", media(item, tagPrefix + version, digest)));
        }
        // Sorted by versionCode, highest first; List.sort is stable, so equal codes keep registry
        // order. The loop below keeps the first entry for each versionName and stops at 50.
        values.sort(Comparator.comparingLong(
                (JSONObject item) -> item.optLong("versionCode")).reversed());
        JSONArray ordered = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (JSONObject item : values) {
            if (!seen.add(item.getString("versionName"))) continue;
            ordered.put(item);
            if (ordered.length() == 50) break;
        }
        return ordered;
    }

    /**
     * At most 10 images. Each needs locale "", "ru" or "en", a URL allowed by allowsImage under
     * expectedTag's screenshots folder, a 64-hex sha256, and an artifactSha256 equal to the one
     * given.
     */
    private JSONArray media(JSONObject release, String expectedTag, String artifactSha256)
            throws Exception {
        JSONArray result = new JSONArray();
        JSONArray source = release.optJSONArray("screenshots");
        if (source == null) return result;
        if (source.length() > 10) throw new SecurityException("Too many release images");
        for (int index = 0; index < source.length(); index++) {
            JSONObject screen = source.getJSONObject(index);
            String locale = screen.has("locale") ? screen.getString("locale") : "";
            if (!Set.of("", "ru", "en").contains(locale)) {
                throw new SecurityException("Invalid release image locale");
            }
            if (!allowsImage(URI.create(screen.getString("url")))
                    || !screen.getString("url").startsWith(
                        ASSET_ROOT + expectedTag + "/screenshots/")
                    || !screen.getString("sha256").matches("[a-f0-9]{64}")
                    || !artifactSha256.equals(screen.getString("artifactSha256"))) {
                throw new SecurityException("Image differs from release artifact");
            }
            result.put(new JSONObject()
                    .put("url", screen.getString("url"))
                    .put("sha256", screen.getString("sha256"))
                    .put("artifactSha256", artifactSha256)
                    .put("locale", locale));
        }
        return result;
    }

    /**
     * A missing changelog object yields empty "ru" and "en" strings; each text may be up to 32000
     * chars.
     */
    static JSONObject notes(JSONObject item) throws Exception {
        JSONObject source = item.optJSONObject("changelog");
        return new JSONObject()
                .put("ru", text(source == null ? "" : source.optString("ru"), 32_000))
                .put("en", text(source == null ? "" : source.optString("en"), 32_000));
    }

    static JSONObject json(byte[] body, int limit) throws Exception {
        if (body == null || body.length == 0 || body.length > limit) {
            throw new SecurityException("Metadata length invalid");
        }
        // REPORT makes malformed or unmappable bytes throw instead of being replaced, so only
        // strict UTF-8 reaches the JSON parser.
        return new JSONObject(StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body)).toString());
    }

    /**
     * Only JSON numbers that are finite, integral and within [minimum, maximum] pass. Example: 29
     * passes, 29.5 fails since 29.5 != 29, and the string "29" fails because it is not a Number.
     */
    private static long number(JSONObject object, String key, long minimum, long maximum)
            throws Exception {
        Object value = object.get(key);
        if (!(value instanceof Number number)
                || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.longValue()
                || number.longValue() < minimum || number.longValue() > maximum) {
            throw new SecurityException("Invalid numeric identity");
        }
        return number.longValue();
    }

    /**
     * Length counts UTF-16 chars. Control chars below 0x20 are rejected except tab, LF and CR.
     */
    private static String text(String value, int limit) {
        if (value.length() > limit || value.chars().anyMatch(item ->
                item < 0x20 && item != '\n' && item != '\t' && item != '\r')) {
            throw new SecurityException("Invalid release text");
        }
        return value;
    }
}
