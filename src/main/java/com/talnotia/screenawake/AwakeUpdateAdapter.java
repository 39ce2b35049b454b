/*
 * The app's update source. It binds the updater to this edition through AwakeUpdatePolicy: the
 * edition feed names the release, the public registry must agree with it, and the snapshot
 * carries that release as a system-installer selection with its notes, screenshots and history.
 * Every fetch goes through the io the coordinator passes, and the transport for each purpose only
 * admits the URLs the policy allows for it.
 */
package com.talnotia.screenawake;

import android.content.Context;

import com.talnotia.skazka.update.UpdateManifest;
import com.talnotia.skazka.update.android.UpdateAdapter;
import com.talnotia.skazka.update.android.UpdateIo;
import com.talnotia.skazka.update.android.UpdateTransportAccess;

import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AwakeUpdateAdapter implements UpdateAdapter {
    /**
     * A verified snapshot stays admitted for a day, the longest check interval the coordinator
     * accepts.
     */
    private static final long EVIDENCE_MILLIS = 24L * 60L * 60L * 1000L;
    private final AwakeUpdatePolicy policy;

    AwakeUpdateAdapter(Context context) {
        policy = new AwakeUpdatePolicy(BuildConfig.FLAVOR, BuildConfig.APPLICATION_ID,
                BuildConfig.UPDATE_FEED_URL, BuildConfig.RELEASE_TAG_PREFIX);
    }

    @Override public Snapshot refresh(UpdateIo io) throws Exception {
        var feedBody = io.read(URI.create(policy.feedUrl()), Purpose.METADATA,
                AwakeUpdatePolicy.MAX_FEED_BYTES);
        var release = policy.parse(feedBody);
        var registryBody = io.read(URI.create(AwakeUpdatePolicy.REGISTRY), Purpose.METADATA,
                AwakeUpdatePolicy.MAX_REGISTRY_BYTES);
        var details = policy.details(release, registryBody);
        io.check();
        var digest = MessageDigest.getInstance("SHA-256");
        digest.update(feedBody);
        digest.update(registryBody);
        var now = System.currentTimeMillis();
        var identity = new Identity(policy.appId(), policy.packageId(), release.version(),
                release.versionCode(), release.sha256());
        var selection = new Selection(identity, "public", Access.ALLOWED, true,
                InstallMode.SYSTEM_INSTALLER,
                new UpdateManifest(1, policy.packageId(), release.versionCode(), release.version(),
                        release.minSdk(), release.size(), release.sha256(), release.apkUrl(), ""),
                release.tag(), notes(details), details.getString("publishedAt"),
                media(details.getJSONArray("screenshots")),
                new Evidence("awake-update-policy", HexFormat.of().formatHex(digest.digest()),
                        release.versionCode(), now, now + EVIDENCE_MILLIS, ""));
        var history = new ArrayList<History>();
        var rows = details.getJSONArray("history");
        for (var index = 0; index < rows.length(); index++) {
            var row = rows.getJSONObject(index);
            history.add(new History(row.getString("versionName"), row.getLong("versionCode"),
                    row.getString("sha256"), notes(row), row.getString("publishedAt"),
                    media(row.getJSONArray("screenshots"))));
        }
        return new Snapshot(selection, history);
    }

    /**
     * Reads the edition feed again and refuses when it no longer names the selected build.
     */
    @Override public void assertCurrent(Selection selection, UpdateIo io) throws Exception {
        var release = policy.parse(io.read(URI.create(policy.feedUrl()), Purpose.METADATA,
                AwakeUpdatePolicy.MAX_FEED_BYTES));
        var identity = selection.identity();
        if (release.versionCode() != identity.versionCode()
                || !release.version().equals(identity.versionName())
                || !release.sha256().equals(identity.sha256()))
            throw new IOException("Edition release changed");
    }

    /**
     * Metadata may reach only the feed and the registry, APKs only this edition's artifacts and
     * images only its screenshot folders. There is no external handoff.
     */
    @Override public UpdateTransportAccess transportAccess(Purpose purpose) {
        return switch (purpose) {
            case METADATA -> () -> policy::allowsMetadata;
            case APK -> () -> policy::allowsArtifact;
            case IMAGE -> () -> policy::allowsImage;
            default -> null;
        };
    }

    private static Notes notes(JSONObject release) throws JSONException {
        var changelog = release.getJSONObject("changelog");
        return new Notes(changelog.getString("ru"), changelog.getString("en"));
    }

    private static List<Media> media(JSONArray screenshots) throws JSONException {
        var media = new ArrayList<Media>();
        for (var index = 0; index < screenshots.length(); index++) {
            var screenshot = screenshots.getJSONObject(index);
            media.add(new Media(URI.create(screenshot.getString("url")), screenshot.getString("sha256"),
                    screenshot.getString("artifactSha256"), screenshot.getString("locale")));
        }
        return media;
    }
}
