/*
 * Drives UpdateCoordinator through check and download against a local HTTP server whose routes
 * each test fills through publish. The transport maps requests for the update host onto that
 * server, apk builds a real archive whose digest and size publish advertises, and await runs an
 * action, waits while the coordinator is busy and drains the main looper. Tests then read newer,
 * latest, ready, errorMessage and the downloaded file, and one opens UpdateActivity over the
 * checked coordinator.
 */
package com.talnotia.skazka.update.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talnotia.skazka.download.TransferTransport;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app's update path (AwakeApplication's adapter inside UpdateCoordinator) against a local
 * server that stands in for https://updates.example/.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCoordinatorTest {
    private static final String ROOT = "/open-source/releases/screen-awake-releases/";
    /**
     * Response bodies by request path, in a concurrent map because server threads read it while
     * tests fill it; any other path gets a 404 with no body.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private HttpServer server;
    private UpdateCoordinator coordinator;
    private byte[] apk;

    @Before public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            var body = served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        var port = server.getAddress().getPort();
        coordinator = new UpdateCoordinator(RuntimeEnvironment.getApplication(), new TransferTransport() {
            @Override public String id() {
                return "test";
            }

            @Override public HttpURLConnection open(URI uri) throws java.io.IOException {
                // Only the update host is answered; its raw path is replayed over plain HTTP to
                // the local port, so the https artifact URLs in the published JSON resolve here.
                if (!"updates.example".equals(uri.getHost())) throw new java.io.IOException("Unknown host");
                return (HttpURLConnection) new URL("http://127.0.0.1:" + port + uri.getRawPath()).openConnection();
            }
        }, System::currentTimeMillis);
        // Version code 30 is built once per test; publish always advertises this archive's digest.
        apk = apk(30);
    }

    @After public void stop() {
        server.stop(0);
    }

    /** Builds a real APK with aapt2, as the release server would publish it. */
    private static byte[] apk(int versionCode) throws Exception {
        var folder = Files.createTempDirectory("apk");
        var manifest = folder.resolve("AndroidManifest.xml");
        // The manifest sets versionName to 0.1.(code − 1), so code 30 gives "0.1.29", and a
        // minimum SDK of 33.
        Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.talnotia.screenawake.lite\" android:versionCode=\"" + versionCode
                + "\" android:versionName=\"0.1." + (versionCode - 1) + "\"><uses-sdk android:minSdkVersion=\"33\"/>"
                + "<application/></manifest>");
        var out = folder.resolve("app.apk");
        // Needs aapt2 on the path and the framework resources at that location; a non-zero exit
        // fails the test.
        var process = new ProcessBuilder("aapt2", "link", "--manifest", manifest.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-o", out.toString()).inheritIO().start();
        assertEquals(0, process.waitFor());
        return Files.readAllBytes(out);
    }

    /** Publishes a release of the given code whose digest is that of apk, serving body as the APK. */
    private void publish(int code, byte[] body) throws Exception {
        var version = "0.1." + (code - 1);
        // The digest and size come from the apk field, not from body, so passing other bytes
        // publishes a digest the served file cannot match.
        var sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        var file = "Screen-Awake-Lite-" + version + ".apk";
        var url = "https://updates.example" + ROOT + "lite-v" + version + "/" + file;
        // Three documents describe the same release: this per-channel entry nested under products,
        // the latest-lite file and the releases list.
        var release = new JSONObject().put("available", true).put("artifactVerified", true)
                .put("releaseGate", "pass").put("versionName", version).put("versionCode", code)
                .put("sha256", sha).put("artifactSize", apk.length).put("artifactUrl", url);
        served.put(ROOT + "latest-lite-current.json", new JSONObject().put("packageId", "com.talnotia.screenawake.lite")
                .put("version", version).put("file", file).put("sha256", sha).put("versionCode", code)
                .put("size", apk.length).put("artifactVerified", true).put("releaseGate", "pass")
                .toString().getBytes(StandardCharsets.UTF_8));
        served.put("/api/releases", new JSONObject().put("audience", "public").put("configured", true)
                .put("products", new JSONArray().put(new JSONObject().put("appId", "screen-awake-lite")
                        .put("packageId", "com.talnotia.screenawake.lite")
                        .put("channels", new JSONObject().put("public", release))))
                .put("releases", new JSONArray().put(new JSONObject().put("appId", "screen-awake-lite")
                        .put("channel", "public").put("versionName", version).put("versionCode", code)
                        .put("sha256", sha).put("publishedAt", "2026-12-01")
                        .put("changelog", new JSONObject().put("en", "Faster start").put("ru", "Быстрее"))))
                .toString().getBytes(StandardCharsets.UTF_8));
        // The APK itself is served at the path of the artifact URL.
        served.put(ROOT + "lite-v" + version + "/" + file, body);
    }

    private void await(Runnable action) throws InterruptedException {
        action.run();
        // Polls busy every 10 ms for at most 1000 rounds, about ten seconds, then idles the main
        // looper so callbacks posted to it run before the asserts.
        for (var waited = 0; coordinator.busy && waited < 1000; waited++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void checkFindsNewerRelease() throws Exception {
        publish(30, apk);
        // A null callback, since no completion runnable is needed here, unlike in the job.
        await(() -> coordinator.check(null));
        assertTrue(coordinator.newer());
        assertEquals("0.1.29", coordinator.latest().optString("versionName"));
        assertEquals("", coordinator.errorMessage());
    }

    @Test public void checkFindsNoNewerRelease() throws Exception {
        // Code 29 yields version 0.1.28 and is not reported newer.
        publish(29, apk);
        await(() -> coordinator.check(null));
        assertEquals("0.1.28", coordinator.latest().optString("versionName"));
        assertFalse(coordinator.newer());
    }

    @Test public void downloadIsVerifiedAndReady() throws Exception {
        publish(30, apk);
        await(() -> coordinator.check(null));
        await(coordinator::download);
        assertTrue(coordinator.ready());
        // The file for the latest manifest must hold exactly the built bytes.
        assertArrayEquals(apk, Files.readAllBytes(coordinator.file(coordinator.manifest(coordinator.latest())).toPath()));
    }

    @Test public void downloadWithOtherBytesIsRejected() throws Exception {
        var other = apk.clone();
        // Flipping the lowest bit of the last byte keeps the size equal, so only the digest
        // differs from the published one.
        other[other.length - 1] ^= 1;
        publish(30, other);
        await(() -> coordinator.check(null));
        await(coordinator::download);
        assertFalse(coordinator.ready());
        assertFalse(coordinator.errorMessage().isEmpty());
        // The rejected download leaves no file at the manifest's path.
        assertFalse(coordinator.file(coordinator.manifest(coordinator.latest())).exists());
    }

    @Test public void updateScreenShowsFoundVersion() throws Exception {
        publish(30, apk);
        await(() -> coordinator.check(null));
        // The static instance field is swapped for this coordinator through reflection and
        // restored in finally, so later tests see the previous value.
        var instance = UpdateCoordinator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        var previous = instance.get(null);
        instance.set(null, coordinator);
        try {
            var activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            assertTrue(texts(activity.getWindow().getDecorView()).contains("0.1.29"));
        } finally {
            instance.set(null, previous);
        }
    }

    /**
     * Collects the text of every TextView in the tree, depth first, each followed by a newline.
     */
    private static String texts(View view) {
        if (view instanceof TextView text) return text.getText() + "\n";
        var all = new StringBuilder();
        if (view instanceof ViewGroup group)
            for (var index = 0; index < group.getChildCount(); index++) all.append(texts(group.getChildAt(index)));
        return all.toString();
    }
}
