/*
 * Runs the update screen and the telemetry upload against a local HTTPS stub that is started once
 * for the whole class. The tests cover a check, a download, an APK that differs from the feed, the
 * install hand-off, export to Downloads, the periodic job and a telemetry send. startStub launches
 * the stub, reads the port it prints and points the JVM's HTTPS proxy at it. startApp then drops
 * the update coordinator singleton, reruns app.onCreate and opens UpdateActivity. Tests tap
 * buttons through click, which waits until the coordinator is no longer busy and then drains the
 * main looper. They read the screen by walking its whole view tree for text.
 */
package com.talnotia.screenawake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnotia.skazka.update.android.R;
import com.talnotia.skazka.update.android.UpdateActivity;
import com.talnotia.skazka.update.android.UpdateCheckJob;
import com.talnotia.skazka.update.android.UpdateCoordinator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The update and telemetry jobs end to end against stubs/ReleaseStub.java, run as its own process
 * on the release folder that stubs/make-release.sh prepares (0.1.29, code 30). The app's plain
 * java.net connections reach it through the JVM's https.proxyHost/https.proxyPort and trust it
 * through the trust store that surefire's argLine names.
 */
public class ReleaseServerTest extends AppTestBase {
    /**
     * The folder the stub serves. The tests also read the served APK and the telemetry log from
     * it.
     */
    private static final Path RELEASE = Path.of("target/stub-release");
    /**
     * The stub's process, shared by every test of the class and ended in stopStub.
     */
    private static Process stub;
    /**
     * The update screen of the current test, rebuilt in startApp.
     */
    private UpdateActivity screen;

    @BeforeClass public static void startStub() throws Exception {
        // The stub runs as a single-file Java program under the same JDK. Its arguments are the
        // release folder, a PKCS12 key store, the store's password, and port 0 so that it takes a
        // free port. Its stderr goes to target/stub.log for reading after a failure.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ReleaseStub.java", RELEASE.toString(), "target/stub.p12", "changeit", "0")
                .redirectError(new File("target/stub.log")).start();
        // The first stdout line, which holds the port, is read on another thread so get() can give
        // up after 60 seconds if the stub never prints it. The IOException is wrapped because the
        // supplier cannot throw checked exceptions.
        var port = CompletableFuture.supplyAsync(() -> {
            try {
                return new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        }).get(60, TimeUnit.SECONDS);
        // These properties route the app's https connections through the stub. They are set before
        // any test opens a connection.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", port.trim());
    }

    @AfterClass public static void stopStub() throws Exception {
        // Clearing the properties keeps later test classes in the same JVM from using a proxy that
        // is gone.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // destroy, then up to ten seconds for the process to exit.
        stub.toHandle().destroy();
        stub.waitFor(10, TimeUnit.SECONDS);
    }

    /**
     * Robolectric keeps static state between tests, so the coordinator singleton of an earlier
     * test's Application is dropped and this test's AwakeApplication starts it again.
     */
    @Before public void startApp() throws Exception {
        var instance = UpdateCoordinator.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // onCreate must run after the field is cleared so it builds a fresh coordinator for this
        // test's application.
        app.onCreate();
        // The install test needs the package manager to report that this app may request package
        // installs.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // windowFocusChanged(true) gives the activity window focus, as on a device.
        screen = Robolectric.buildActivity(UpdateActivity.class).setup().windowFocusChanged(true).get();
    }

    @Test public void checkShowsNewerReleaseWithNotesAndScreenshot() throws Exception {
        // The check fetches the stub's feed, so the screen lists version 0.1.29 and its release
        // notes.
        click(R.id.skazka_update_action_check);
        var shown = texts();
        assertTrue(shown, shown.contains("Update available: 0.1.29"));
        assertTrue(shown, shown.contains("Screen Awake Lite 0.1.29."));
        // The Screenshots button is found by its label among all views. The image loads in the
        // background, so the test waits until the gallery view has a drawable.
        views(screen.getWindow().getDecorView()).stream().filter(view -> view instanceof Button button
                && "Screenshots".contentEquals(button.getText())).findFirst().orElseThrow().performClick();
        await(() -> screen.findViewById(R.id.skazka_update_gallery_image) instanceof ImageView image
                && image.getDrawable() != null);
    }

    @Test public void downloadIsVerifiedAndReady() throws Exception {
        download();
        // Ready to install appears only after the downloaded file has passed the check.
        assertTrue(texts(), texts().contains("Ready to install 0.1.29"));
    }

    @Test public void installHandsVerifiedApkToSystemInstaller() throws Exception {
        download();
        click(R.id.skazka_update_action_install);
        // The installer is started for a result, so the intent is taken from the
        // started-for-result queue.
        var install = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is offered through the app's own content authority. Reading that URI must give
        // exactly the bytes the stub served.
        assertEquals("com.talnotia.screenawake.lite.updates", install.getData().getAuthority());
        try (var input = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk()), input.readAllBytes());
        }
    }

    @Test public void exportPutsApkInDownloads() throws Exception {
        download();
        var copy = new ByteArrayOutputStream();
        // The shadow resolver has no real MediaStore, so the stream for the first inserted
        // download row, id 1, is registered ahead of time to capture what export writes.
        shadowOf(screen.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), copy);
        click(R.id.skazka_update_action_export);
        assertArrayEquals(Files.readAllBytes(apk()), copy.toByteArray());
        // The first insert's values place the file under Download/Screen Awake. After the export
        // the system downloads view is opened.
        var values = shadowOf(screen.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download/Screen Awake", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test public void periodicJobRunsCheck() throws Exception {
        // 5_458_773 is the job id the app start schedules for the periodic check. getPendingJob
        // gives null for any other id, and the next line would then throw.
        var job = app.getSystemService(JobScheduler.class).getPendingJob(5_458_773);
        assertEquals(UpdateCheckJob.class.getName(), job.getService().getClassName());
        var service = Robolectric.buildService(UpdateCheckJob.class).create().get();
        // onStartJob returning true means the work goes on in the background. settle waits for it,
        // then the test checks that the job reported itself finished and that the screen shows the
        // update.
        assertTrue(service.onStartJob(null));
        settle();
        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(texts(), texts().contains("Update available: 0.1.29"));
    }

    @Test public void apkDifferingFromFeedIsRefused() throws Exception {
        // The check runs first, against the real file, so that only the download sees the altered
        // APK.
        click(R.id.skazka_update_action_check);
        var original = Files.readAllBytes(apk());
        try {
            // One appended byte makes the served APK differ from the feed. The finally block
            // writes the original bytes back so the other tests get the real file.
            Files.write(apk(), new byte[] {0}, StandardOpenOption.APPEND);
            click(R.id.skazka_update_action_download);
        } finally {
            Files.write(apk(), original);
        }
        // The refused download leaves install disabled, and the screen is back at update
        // available.
        assertFalse(screen.findViewById(R.id.skazka_update_action_install).isEnabled());
        assertTrue(texts(), texts().contains("Update available: 0.1.29"));
    }

    @Test public void dataScreenSendUploadsQueuedEvents() throws Exception {
        // Recording a permission state queues an event. Its eventId is read from the queue's
        // stored JSON so it can be found later in the stub's log.
        Observability.recordPermissionState(app, "notifications", true);
        var queued = new JSONArray(app.getSharedPreferences("screen_awake_observability", Context.MODE_PRIVATE)
                .getString("queue", "[]")).getJSONObject(0).getString("eventId");
        var data = Robolectric.buildActivity(DataDiagnosticsActivity.class).setup().get();
        data.findViewById(com.talnotia.screenawake.R.id.observability_send_button).performClick();
        // The queue empties before the worker thread records the upload's result; wait for both.
        await(() -> Observability.snapshot(app).queuedEvents == 0 && Observability.snapshot(app).lastUploadAt > 0);
        // Advancing the main looper 1.5 s of fake time lets delayed main-thread work run before
        // the status text is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TextView status = data.findViewById(com.talnotia.screenawake.R.id.observability_status);
        assertTrue(status.getText().toString(), status.getText().toString().contains("uploaded"));
        // The stub's log of received events must contain the queued eventId.
        assertTrue(Files.readString(RELEASE.resolve("telemetry-received.jsonl")).contains(queued));
    }

    /**
     * The first .apk in the release folder. The stream is closed because Files.list holds the
     * directory open.
     */
    private static Path apk() throws Exception {
        try (var files = Files.list(RELEASE)) {
            return files.filter(file -> file.toString().endsWith(".apk")).findFirst().orElseThrow();
        }
    }

    /**
     * Check, then download, then install must be enabled. This is the shared start of the download
     * tests.
     */
    private void download() throws Exception {
        click(R.id.skazka_update_action_check);
        click(R.id.skazka_update_action_download);
        assertTrue(screen.findViewById(R.id.skazka_update_action_install).isEnabled());
    }

    /** Taps an enabled button of the update screen and waits for the job it starts. */
    private void click(int id) throws Exception {
        var button = screen.findViewById(id);
        // A disabled button would ignore the click, and settle would pass on stale state, so the
        // button's state is asserted first.
        assertTrue(button.isEnabled());
        button.performClick();
        settle();
    }

    /** Waits for the coordinator's executor job to end, then runs what it posted to the screen. */
    private void settle() throws Exception {
        var coordinator = UpdateCoordinator.get(app);
        // Polls the coordinator's busy flag rather than joining its executor, draining the looper
        // between polls.
        await(() -> !coordinator.busy);
        idle();
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls every 20 ms for up to 30 s (30_000_000_000 ns), idling the main looper on each
        // round so posted work can make the condition true. After that it fails with timed out.
        for (var end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.nanoTime() < end);
            idle();
        }
    }

    private String texts() {
        var all = new StringBuilder();
        // Joins the text of every TextView on the update screen, one per line, so assertions can
        // use contains and print the whole screen when they fail.
        for (var view : views(screen.getWindow().getDecorView()))
            if (view instanceof TextView text) all.append(text.getText()).append('\n');
        return all.toString();
    }

    private static List<View> views(View view) {
        // Depth-first list of a view and all its descendants, with the view itself first.
        var all = new ArrayList<View>(List.of(view));
        if (view instanceof ViewGroup group)
            for (var index = 0; index < group.getChildCount(); index++) all.addAll(views(group.getChildAt(index)));
        return all;
    }
}
