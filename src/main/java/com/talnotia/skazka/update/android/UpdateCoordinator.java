/*
 * Checks for, downloads, verifies and installs newer builds of the running app. There are two
 * paths. When the host Application supplies an UpdateAdapter, release data comes from admission
 * snapshots and is fetched through ScopedUpdateIo. Otherwise a public JSON registry is read
 * directly and cached in SharedPreferences. Every long operation goes through work(), which runs
 * one job at a time on a single-thread executor, records status and error keys, and posts listener
 * callbacks to the main thread. Cancellation spreads through the shared cancelled flag, an
 * action-generation fence, admission leases and per-transfer gates, and each step re-checks these
 * before it writes files or preferences.
 */
package com.talnotia.skazka.update.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.talnotia.skazka.android.theme.ThemePalette;
import com.talnotia.skazka.download.BandwidthController;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.skazka.download.RetryAfter;
import com.talnotia.skazka.download.TransferTelemetryListener;
import com.talnotia.skazka.download.TransferTransport;
import com.talnotia.skazka.download.UrlConnectionTransport;
import com.talnotia.skazka.update.Hashing;
import com.talnotia.skazka.update.ReleaseMedia;
import com.talnotia.skazka.update.ReleaseNotes;
import com.talnotia.skazka.update.UpdateManifest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached as a process-wide singleton through get(). The package-private constructor takes the
 * transport and the clock as parameters so both can be replaced.
 */
public final class UpdateCoordinator {
    /**
     * Guarded by the synchronized get(). Once created, it is never reset.
     */
    private static UpdateCoordinator instance;
    final Context context;
    /**
     * Holds the durable state between processes: cached "latest" and "history" JSON, readyHash,
     * retryNotBefore, pending install keys, prompt and notification markers, and the stored error.
     */
    final SharedPreferences prefs;
    private final TransferTransport transport;
    private final LongSupplier clock;
    private final UpdateAdmission admission;
    /**
     * A single thread, so restoreAdapter, every work() job and the fallback installer launches run
     * strictly one after another.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * changed() posts every listener to the main handler. The copy-on-write set lets callers add
     * or remove listeners while that loop iterates, and adding the same Runnable twice has no
     * effect.
     */
    final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    /**
     * True from the moment work() accepts a job until its finally block runs. While it is set,
     * further work() calls skip their operation.
     */
    public volatile boolean busy;
    volatile String status = "";
    volatile String statusKey = "";
    volatile int progress;
    /**
     * Set by cancel() and cleared at the start of each work() call. Gates and the work body read
     * it to abort.
     */
    private volatile boolean cancelled;
    /**
     * Holds the Attempt of the registry-path download. downloadNow claims it with compareAndSet
     * from null, so a second concurrent transfer fails instead of sharing the staging files.
     */
    private final AtomicReference<Attempt> activeTransfer = new AtomicReference<>();
    private final UpdateActionFence actions = new UpdateActionFence();
    /**
     * Points at the most recent ScopedUpdateIo that openIo created. cancel() uses it to close an
     * in-flight io, and work()'s finally block closes whatever is still left in it.
     */
    private final AtomicReference<ScopedUpdateIo> adapterIo = new AtomicReference<>();
    /**
     * Set by beginInstall once the attempt is persisted and cleared by finishInstallStatus.
     * pendingUserActionAllowed checks against it.
     */
    private volatile HttpTransferClient.Gate pendingInstallGate;

    UpdateCoordinator(Context context, TransferTransport transport, LongSupplier clock) {
        // The application context is kept so that a long-lived singleton never holds on to an
        // Activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("skazka-update", Context.MODE_PRIVATE);
        this.transport = Objects.requireNonNull(transport);
        this.clock = Objects.requireNonNull(clock);
        // config() throws when the Application does not implement UpdateConfiguration.Source, so
        // construction fails in that case.
        admission = new UpdateAdmission(config().appId(), this.context.getPackageName(), clock);
        // Queued before any work job can be, so on the single executor thread a restored snapshot
        // is published before the first check or download runs.
        if (adapter() != null) executor.execute(this::restoreAdapter);
    }

    private UpdateCoordinator(Context context) {
        this(context, UrlConnectionTransport.INSTANCE, System::currentTimeMillis);
    }

    /**
     * Only the first caller's context is used. Later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized UpdateCoordinator get(Context context) {
        var current = instance;
        if (current == null) instance = current = new UpdateCoordinator(context);
        return current;
    }

    /**
     * Re-read from the Application on every call rather than cached.
     */
    UpdateConfiguration config() {
        if (!(context instanceof UpdateConfiguration.Source source))
            throw new IllegalStateException("Application must supply UpdateConfiguration");
        return source.updateConfiguration();
    }

    UpdateAdapter adapter() {
        return context instanceof UpdatePresentation host ? host.updateAdapter() : null;
    }

    /**
     * Used as a cheap abort point at almost every step. A context that does not implement
     * UpdatePresentation always passes.
     */
    private void hostAccess() throws IOException {
        if (context instanceof UpdatePresentation host && !host.updatesEnabled())
            throw new IOException("Update access unavailable");
    }

    /**
     * Hands the fence the generation captured when the action started, the current cancelled flag
     * and a live host-enabled test. The fence rejects the action if any of these no longer holds.
     */
    private void actionCheck(long generation) throws IOException {
        actions.check(generation, cancelled, () -> !(context instanceof UpdatePresentation host)
                || host.updatesEnabled());
    }

    /**
     * The callback runs whenever the lease is validated. It re-checks host access and asks the
     * adapter whether the held snapshot is still current, and any failure turns into
     * IllegalStateException. The shown callers only take a lease when an adapter exists.
     */
    private UpdateAdmission.Lease lease() {
        var adapter = adapter();
        return admission.lease(held -> {
            try {
                hostAccess();
                adapter.checkCurrent(held);
            } catch (Exception exception) {
                throw new IllegalStateException("Update access changed");
            }
        });
    }

    /**
     * Cancels any running work first, then drops the admitted snapshot, then tells listeners to
     * redraw.
     */
    public void invalidate() {
        cancel();
        admission.invalidate();
        changed();
    }

    /**
     * Falls back to EMPTY both when there is no presentation host and when the host returns null.
     */
    UpdateDetails details() {
        return context instanceof UpdatePresentation host
                ? Objects.requireNonNullElse(host.updateDetails(), UpdateDetails.EMPTY) : UpdateDetails.EMPTY;
    }

    /**
     * Uses the same defaults as the rest of the class: autoCheck on, autoDownload and autoPrompt
     * off.
     */
    void preferencesChanged() {
        if (context instanceof UpdatePresentation host) host.updatePreferencesChanged(
                prefs.getBoolean("autoCheck", true), prefs.getBoolean("autoDownload", false),
                prefs.getBoolean("autoPrompt", false));
    }

    /**
     * Without an adapter the app always installs natively. With one, only a selection in
     * SYSTEM_INSTALLER mode counts, and a missing snapshot or selection gives false.
     */
    boolean nativeProfile() {
        if (adapter() == null) return true;
        var snapshot = admission.current();
        return snapshot != null && snapshot.selected() != null
                && snapshot.selected().mode() == UpdateAdapter.InstallMode.SYSTEM_INSTALLER;
    }

    /**
     * Either channel may be null. Both are passed, together with whether an adapter exists, to
     * UpdateChannelPolicy.resolve.
     */
    String channel() {
        String host = context instanceof UpdatePresentation presented ? presented.updateChannel() : null;
        var snapshot = admission.current();
        String remote = snapshot != null && snapshot.selected() != null
                ? snapshot.selected().channel() : null;
        return UpdateChannelPolicy.resolve(host, remote, adapter() != null);
    }

    /**
     * An empty string means nothing to show. The checks run in order: host disabled, no adapter
     * (no message), missing selection or access not ALLOWED, and finally a rollout that is still
     * pending.
     */
    String accessMessage() {
        if (context instanceof UpdatePresentation host && !host.updatesEnabled())
            return tr("update.access_unavailable");
        if (adapter() == null) return "";
        var snapshot = admission.current();
        if (snapshot == null || snapshot.selected() == null) return tr("update.access_unavailable");
        var selected = snapshot.selected();
        if (selected.access() != UpdateAdapter.Access.ALLOWED) return tr("update.access_unavailable");
        return selected.rolloutAllowed() ? "" : tr("update.rollout_pending");
    }

    /**
     * The io's gate checks host access first and then the caller's gate. Its retry callback
     * commits retryNotBefore as now plus RetryAfter.fallbackMillis, the same back-off that
     * downloadNow and downloadAdapter respect. The new io replaces the previous one in adapterIo.
     */
    private ScopedUpdateIo openIo(UpdateAdapter adapter, HttpTransferClient.Gate gate) {
        var io = new ScopedUpdateIo(adapter, new File(context.getCacheDir(), "skazka-update-io").toPath(),
                transport, () -> {
                hostAccess();
                gate.check();
            }, (uri, statusCode, retryAfter) -> prefs.edit().putLong("retryNotBefore",
                    clock.getAsLong() + RetryAfter.fallbackMillis(statusCode, retryAfter,
                            clock.getAsLong())).commit());
        adapterIo.set(io);
        return io;
    }

    /**
     * Runs the adapter restore as a normal work job, so it shows the checking status and respects
     * busy.
     */
    public void restore(Runnable callback) {
        work("update.status.checking", this::restoreAdapter, callback);
    }

    /**
     * Any failure is swallowed, which leaves the previous admission state untouched. adapterIo is
     * cleared in finally because the io is already closed by try-with-resources.
     */
    private void restoreAdapter() {
        var adapter = adapter();
        if (adapter == null) return;
        // The gate is empty, so only host access from openIo can abort a restore.
        try (var io = openIo(adapter, () -> {
        })) {
            var snapshot = adapter.restore(io);
            // If io.check() throws, the catch discards the snapshot, so it is published only when
            // this passes.
            io.check();
            if (snapshot != null) {
                admission.publish(snapshot);
                changed();
            }
        } catch (Exception ignored) {
        } finally {
            adapterIo.set(null);
        }
    }

    /**
     * Turns an adapter selection into the same JSON shape that the registry path stores under
     * "latest", so latest(), manifest() and the UI read one format. Without a native manifest it
     * writes minSdk 33, size 0 and an empty URL.
     */
    private JSONObject selectionJson(UpdateAdapter.Selection selection) throws JSONException {
        var identity = selection.identity();
        var nativeManifest = selection.nativeManifest();
        var screenshots = new JSONArray();
        for (var media : selection.media()) screenshots.put(new JSONObject()
                .put("url", media.uri().toString()).put("sha256", media.sha256())
                .put("artifactSha256", media.artifactSha256()).put("locale", media.locale()));
        return new JSONObject()
                .put("packageId", identity.packageId()).put("versionName", identity.versionName())
                .put("versionCode", identity.versionCode()).put("sha256", identity.sha256())
                .put("minSdk", nativeManifest == null ? 33 : nativeManifest.minSdk())
                .put("artifactSize", nativeManifest == null ? 0L : nativeManifest.size())
                .put("artifactUrl", nativeManifest == null ? "" : nativeManifest.apkUrl())
                .put("tag", selection.assetTag()).put("channel", selection.channel())
                .put("publishedAt", selection.publishedAt())
                .put("changelog", new JSONObject().put("ru", selection.notes().ru())
                        .put("en", selection.notes().en()))
                .put("screenshots", screenshots);
    }

    /**
     * Without an adapter this is the JSON saved by check(). With one, it is rebuilt from the
     * current snapshot on every call, and is empty when there is no snapshot yet.
     */
    JSONArray cachedHistory() throws JSONException {
        if (adapter() == null) return new JSONArray(prefs.getString("history", "[]"));
        var history = new JSONArray();
        var snapshot = admission.current();
        if (snapshot != null) for (var release : snapshot.history()) {
            var screenshots = new JSONArray();
            for (var media : release.media()) screenshots.put(new JSONObject()
                    .put("url", media.uri().toString()).put("sha256", media.sha256())
                    .put("artifactSha256", media.artifactSha256()).put("locale", media.locale()));
            history.put(new JSONObject().put("versionName", release.versionName())
                    .put("versionCode", release.versionCode()).put("sha256", release.artifactSha256())
                    .put("publishedAt", release.publishedAt())
                    .put("changelog", new JSONObject().put("ru", release.notes().ru())
                            .put("en", release.notes().en()))
                    .put("screenshots", screenshots));
        }
        return history;
    }

    /**
     * A fresh UpdateText is built on every call, so a change of language or text snapshot takes
     * effect at once.
     */
    String tr(String key) {
        return new UpdateText(context, config().english(), textSnapshot()).get(key);
    }

    /**
     * Returns "?" when the package lookup fails.
     */
    String installedName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception exception) {
            return "?";
        }
    }

    /**
     * Returns 0 on failure, so any release with versionCode 1 or more then counts as newer.
     */
    long installedCode() {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Translates the current key on every call. The status field instead keeps the text translated
     * when the job started.
     */
    String message() {
        return statusKey.isEmpty() ? "" : tr(statusKey);
    }

    /**
     * A stored key always wins over the older translated text.
     */
    String errorMessage() {
        var key = prefs.getString("errorKey", "");
        if (!key.isEmpty()) return tr(key);
        // Older builds stored the already translated text instead of a key.
        var legacy = prefs.getString("error", "");
        return switch (legacy) {
            case "Download cancelled", "Скачивание отменено" -> tr("update.error.cancelled");
            case "Update failed. Check your connection and retry.",
                    "Не удалось выполнить обновление. Проверь подключение и повтори." ->
                    tr("update.error.failed");
            default -> legacy;
        };
    }

    /**
     * Never returns null. EMPTY stands in when the host is missing or gives no snapshot.
     */
    UpdateText.Snapshot textSnapshot() {
        var stableContext = context.getApplicationContext();
        var snapshot = stableContext instanceof UpdatePresentation presentation
                ? presentation.updateTextSnapshot() : null;
        return snapshot == null ? UpdateText.Snapshot.EMPTY : snapshot;
    }

    ThemePalette palette() {
        var stableContext = context.getApplicationContext();
        return stableContext instanceof UpdatePresentation host ? host.updatePalette() : null;
    }

    /**
     * Listeners are posted one by one onto the main looper, so this may be called from the
     * executor thread.
     */
    void changed() {
        for (var listener : listeners) main.post(listener);
    }

    /**
     * Adapter path: the JSON of the current selection, or {} when there is none. Registry path:
     * the stored "latest". A parse failure also gives {}, which later fails manifest() validation.
     */
    JSONObject latest() {
        try {
            if (adapter() != null) {
                var snapshot = admission.current();
                return snapshot == null || snapshot.selected() == null
                        ? new JSONObject() : selectionJson(snapshot.selected());
            }
            return new JSONObject(prefs.getString("latest", "{}"));
        } catch (JSONException exception) {
            return new JSONObject();
        }
    }

    /**
     * With an adapter, the release JSON the caller holds must still match the leased selection by
     * sha256 and versionCode and use the system installer. Otherwise a selection replaced after
     * the UI read it would be installed. The registry path validates every field itself.
     */
    UpdateManifest manifest(JSONObject release) throws Exception {
        hostAccess();
        if (adapter() != null) {
            var selection = lease().selection();
            if (selection.mode() != UpdateAdapter.InstallMode.SYSTEM_INSTALLER
                    || !selection.identity().sha256().equals(release.optString("sha256"))
                    || selection.identity().versionCode() != release.optLong("versionCode"))
                throw new IOException("Selected artifact changed");
            return selection.nativeManifest();
        }
        var packageId = release.optString("packageId", context.getPackageName());
        var version = release.optString("versionName");
        var apkSha = release.optString("sha256");
        var apkUrl = release.optString("artifactUrl");
        var code = release.optLong("versionCode");
        var apkSize = release.optLong("artifactSize");
        var minSdk = release.optInt("minSdk", 33);
        // Example: versionName "1.2.10" passes and "1.2-beta" fails. Size must be 1 to 104,857,600
        // bytes. The URL tail after assetRoot must look like "v1.2/app-release.apk". The substring
        // runs only after config().allows(apkUrl) has passed, because || short-circuits.
        if (!context.getPackageName().equals(packageId) || !version.matches("[0-9]+(?:\\.[0-9]+)*")
                || code < 1 || apkSize < 1 || apkSize > 100L * 1_048_576L
                || !apkSha.matches("[a-f0-9]{64}") || minSdk < 1 || minSdk > 10_000
                || !config().allows(apkUrl) || !apkUrl.substring(config().assetRoot().length())
                .matches("v[0-9]+(?:\\.[0-9]+)*/[A-Za-z0-9._-]+\\.apk"))
            throw new IOException("Invalid published APK identity");
        // The manifest is built only from the values validated above.
        return new UpdateManifest(1, packageId, code, version, minSdk, apkSize, apkSha, apkUrl, "");
    }

    /**
     * Adapter path: newer when the selected versionCode is above the installed one and any native
     * minSdk is at most the device SDK. Any exception, including a rejected lease or disabled
     * access, reads as "not newer".
     */
    boolean newer() {
        try {
            hostAccess();
            if (adapter() != null) {
                var selection = lease().selection();
                return selection.identity().versionCode() > installedCode()
                        && (selection.nativeManifest() == null
                        || selection.nativeManifest().minSdk() <= Build.VERSION.SDK_INT);
            }
            return manifest(latest()).isNewerThan(installedCode(), Build.VERSION.SDK_INT);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * The file is named after the artifact hash, so different builds never share a path and a
     * re-download of the same build overwrites its own file.
     */
    File file(UpdateManifest manifest) {
        return new File(new File(context.getCacheDir(), "skazka-updates"), manifest.sha256() + ".apk");
    }

    /**
     * Checks only the recorded hash and the file length, not the content. A missing file has
     * length 0 and fails against any accepted size. install() and export() hash-verify again
     * before use.
     */
    boolean ready() {
        try {
            var manifest = manifest(latest());
            return prefs.getString("readyHash", "").equals(manifest.sha256())
                    && file(manifest).length() == manifest.size();
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * A pending attempt whose versionCode is now installed or exceeded finished while the app was
     * away, so it is recorded as a success.
     */
    synchronized void reconcileInstall() {
        var pendingCode = prefs.getLong("pendingCode", 0L);
        if (pendingCode > 0 && installedCode() >= pendingCode) finishInstall(true);
    }

    /**
     * Takes the next request code from the persisted sequence and commits the whole pending
     * attempt synchronously before the installer is launched. On commit failure it restores the
     * previous values only if the new ones are already visible in memory, then always throws
     * InstallPreparationException.
     */
    private synchronized int beginInstall(long versionCode, HttpTransferClient.Gate handoffGate)
            throws IOException {
        var previousAttempt = prefs.getInt("pendingInstallRequest", 0);
        var previousCode = prefs.getLong("pendingCode", 0);
        var previousState = prefs.getString("installState", null);
        // Seeded with 21_322 when no sequence has been stored yet.
        var request = UpdateInstallReturn.nextRequest(prefs.getInt("installRequestSequence", 21_322));
        var committed = prefs.edit()
                .putInt("installRequestSequence", request)
                .putInt("pendingInstallRequest", request)
                .putLong("pendingCode", versionCode)
                .putString("installState", "confirmation")
                .commit();
        if (!committed) {
            // The in-memory values may already hold the new attempt; put the previous state back.
            var persistedAttempt = prefs.getInt("pendingInstallRequest", 0) == request
                    && prefs.getLong("pendingCode", 0L) == versionCode;
            if (persistedAttempt) {
                var restore = prefs.edit();
                if (previousAttempt > 0) restore.putInt("pendingInstallRequest", previousAttempt);
                else restore.remove("pendingInstallRequest");
                if (previousCode > 0) restore.putLong("pendingCode", previousCode);
                else restore.remove("pendingCode");
                // With no earlier attempt there is no state to return to, so the UI is left
                // showing failure rather than a stale "confirmation".
                if (previousCode == 0) restore.putString("installState", "failure");
                else if (previousState != null) restore.putString("installState", previousState);
                else restore.remove("installState");
                committed = restore.commit();
            } else committed = true;
            throw new InstallPreparationException(committed
                    ? "Cannot persist installer attempt"
                    : "Cannot persist installer attempt or restored state");
        }
        // Stored only after the commit succeeds, so pendingUserActionAllowed never sees a gate for
        // an unpersisted attempt.
        pendingInstallGate = handoffGate;
        return request;
    }

    /**
     * Compares the request code with the persisted attempt and its versionCode. Both default to 0
     * when absent.
     */
    synchronized boolean matchesInstallRequest(int request) {
        return UpdateInstallReturn.matches(request, prefs.getInt("pendingInstallRequest", 0),
                prefs.getLong("pendingCode", 0));
    }

    /**
     * Results for codes that no longer match the pending attempt are dropped, so stale or
     * duplicate installer results have no effect. resolve then compares the installed code with
     * the pending one to decide success, cancellation or IGNORE.
     */
    synchronized void installerReturned(int request) {
        if (!matchesInstallRequest(request)) return;
        var outcome = UpdateInstallReturn.resolve(request,
                prefs.getInt("pendingInstallRequest", 0), prefs.getLong("pendingCode", 0),
                installedCode());
        if (outcome == UpdateInstallReturn.Outcome.IGNORE) return;
        finishInstall(outcome == UpdateInstallReturn.Outcome.SUCCESS);
        changed();
    }

    /**
     * Clears the attempt keys and the handoff gate. A success also drops readyHash, so the
     * installed artifact is no longer offered as ready. apply() writes asynchronously.
     */
    private void finishInstall(boolean confirmed) {
        finishInstallStatus();
        var editor = prefs.edit()
                .remove("pendingCode")
                .remove("pendingInstallRequest")
                .putString("installState", confirmed ? "success" : "cancelled");
        if (confirmed) editor.remove("readyHash");
        editor.apply();
    }

    /**
     * Turning autoCheck off cancels the periodic job. The fixed job id means scheduling again
     * replaces the existing job rather than adding one.
     */
    public void schedule() {
        var scheduler = context.getSystemService(JobScheduler.class);
        if (!prefs.getBoolean("autoCheck", true)) {
            scheduler.cancel(5_458_773);
            return;
        }
        var interval = adapter() == null ? DateUtils.HOUR_IN_MILLIS : adapter().checkIntervalMillis();
        // The bounds are 15 minutes, JobScheduler's minimum periodic interval, and 24 hours. An
        // adapter value outside them throws to the caller, for example to foreground().
        if (interval < 15L * 60L * 1000L || interval > 24L * 60L * 60L * 1000L)
            throw new IllegalArgumentException("Invalid update interval");
        scheduler.schedule(new JobInfo.Builder(5_458_773,
                new ComponentName(context, UpdateCheckJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(interval).setPersisted(true).build());
    }

    /**
     * Synchronized so the busy test and set are atomic. A rejected call still posts its callback,
     * so a caller that waits for completion, such as foreground's prompt, still runs. The status
     * text is translated on the calling thread before the job is queued.
     */
    synchronized void work(String label, Work operation, Runnable callback) {
        if (busy) {
            if (callback != null) main.post(callback);
            return;
        }
        actions.begin();
        busy = true;
        cancelled = false;
        statusKey = label;
        status = tr(label);
        progress = 0;
        changed();
        executor.execute(() -> {
            try {
                // cancel() may run after the job is queued but before it starts, so this is
                // checked first.
                if (cancelled) throw new IOException("Update cancelled");
                operation.run();
                // Success clears both the key and the legacy text. Failure stores the key plus the
                // translated text so errorMessage works either way.
                prefs.edit().remove("error").remove("errorKey").apply();
            } catch (Exception ignored) {
                prefs.edit()
                        .putString("errorKey", cancelled ? "update.error.cancelled"
                                : "update.error.failed")
                        .putString("error", cancelled ? tr("update.error.cancelled")
                                : tr("update.error.failed"))
                        .apply();
            } finally {
                // Closes any io that an operation left open. busy is cleared before the callback
                // is posted, so the callback may start new work at once.
                var io = adapterIo.getAndSet(null);
                if (io != null) io.close();
                busy = false;
                status = "";
                changed();
                if (callback != null) main.post(callback);
            }
        });
    }

    /**
     * Registry path: read at most 2 MiB from the registry, require a configured public audience,
     * find this appId's product, require a matching package and a verified public channel,
     * validate it through manifest(), build the history and commit both snapshots.
     */
    public void check(Runnable callback) {
        work("update.status.checking", () -> {
            hostAccess();
            if (adapter() != null) {
                checkAdapter();
                return;
            }
            var root = new JSONObject(new String(read(config().registryUrl(), 2 * 1024 * 1024, false),
                    StandardCharsets.UTF_8));
            if (!"public".equals(root.optString("audience")) || !root.optBoolean("configured", false))
                throw new IOException("Public registry unavailable");
            var products = root.getJSONArray("products");
            JSONObject product = null;
            // The loop goes on after a match, so every entry with this appId must validate and the
            // last one wins.
            for (var index = 0; index < products.length(); index++) {
                var candidate = products.getJSONObject(index);
                if (config().appId().equals(candidate.optString("appId"))) {
                    if (!context.getPackageName().equals(candidate.optString("packageId")))
                        throw new IOException("Registry package mismatch");
                    product = candidate.getJSONObject("channels").getJSONObject("public");
                    if (!product.optBoolean("available") || !product.optBoolean("artifactVerified")
                            || !"pass".equals(product.optString("releaseGate")))
                        throw new IOException("Unverified release");
                    // manifest() and the stored "latest" read packageId from the release object
                    // itself, so it is copied in from the product entry.
                    product.put("packageId", candidate.getString("packageId"));
                    // Called only to validate. It throws on a bad identity and the result is
                    // discarded.
                    manifest(product);
                }
            }
            if (product == null) throw new IOException("Application not published");
            var historySnapshot = history(root.getJSONArray("releases"));
            // Checked again after the network reads, so access that was disabled during the fetch
            // means nothing is persisted.
            hostAccess();
            prefs.edit()
                    .putString("latest", product.toString())
                    .putString("history", historySnapshot.toString())
                    .putLong("checkedAt", System.currentTimeMillis())
                    .commit();
            // Auto-download runs inline on the same executor thread. Only statusKey changes, so
            // message() shows downloading while status keeps the checking text.
            if (prefs.getBoolean("autoDownload", false) && newer()) {
                statusKey = "update.status.downloading";
                changed();
                downloadNow();
                notifyReady();
            } else notifyAvailable();
        }, callback);
    }

    /**
     * The io's gate adds only the cancel flag to host access. After publishing, a retained
     * download is imported when it is usable, and a failed import only clears readyHash, so the
     * check itself still succeeds.
     */
    private void checkAdapter() throws Exception {
        var adapter = adapter();
        try (var io = openIo(adapter, () -> {
            if (cancelled) throw new IOException("Update cancelled");
        })) {
            var snapshot = adapter.refresh(io);
            io.check();
            admission.publish(snapshot);
            prefs.edit().putLong("checkedAt", clock.getAsLong()).commit();
            if (snapshot.selected() != null
                    && snapshot.selected().mode() == UpdateAdapter.InstallMode.SYSTEM_INSTALLER
                    && newer()) try {
                importRetained(adapter, snapshot.selected());
            } catch (Exception ignored) {
                prefs.edit().remove("readyHash").apply();
            }
            if (prefs.getBoolean("autoDownload", false) && nativeProfile() && newer()) {
                statusKey = "update.status.downloading";
                changed();
                downloadNow();
                notifyReady();
            } else notifyAvailable();
        }
    }

    /**
     * Accepts an artifact the adapter kept elsewhere only if the path is not itself a symlink and
     * its real path lies under the app's files or cache directory. It is verified in place, copied
     * to staging, verified again, synced, moved atomically into the cache name and then committed
     * as ready.
     */
    private void importRetained(UpdateAdapter adapter, UpdateAdapter.Selection selection) throws Exception {
        var retained = adapter.retainedDownload(selection);
        if (retained == null) return;
        var canonical = retained.toRealPath();
        if (Files.isSymbolicLink(retained)
                || (!canonical.startsWith(context.getFilesDir().toPath().toRealPath())
                && !canonical.startsWith(context.getCacheDir().toPath().toRealPath())))
            throw new IOException("Retained artifact outside private storage");
        // The lease is taken and checked before any copying, so a replaced selection copies
        // nothing.
        var admissionLease = lease();
        admissionLease.check();
        var manifest = selection.nativeManifest();
        ApkVerifier.verify(context, canonical.toFile(), manifest);
        var destination = file(manifest);
        Files.createDirectories(destination.toPath().getParent());
        var staging = Paths.get(destination + ".import");
        try {
            Files.copy(canonical, staging, StandardCopyOption.REPLACE_EXISTING);
            // Verified a second time because the source could change between the first check and
            // the copy.
            ApkVerifier.verify(context, staging.toFile(), manifest);
            admissionLease.check();
            try (var file = new RandomAccessFile(staging.toFile(), "rw")) {
                file.getFD().sync();
            }
            // The atomic move means the cache name only ever holds a fully verified file.
            Files.move(staging, destination.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            if (!prefs.edit().putString("readyHash", manifest.sha256()).commit())
                throw new IOException("Cannot retain verified download");
        } finally {
            // After a successful move the staging path no longer exists, so this only deletes
            // leftovers from a failure.
            Files.deleteIfExists(staging);
        }
    }

    /**
     * Example without an adapter: the interval is 3,600,000 ms, so with checkedAt at 10:00:00 a
     * call at 11:00:01 is due. With an adapter, a missing selection, access not ALLOWED or expired
     * evidence also makes a check due.
     */
    boolean checkDue() {
        if (!prefs.getBoolean("autoCheck", true)) return false;
        var snapshot = admission.current();
        return (adapter() != null && (snapshot == null || snapshot.selected() == null
                || snapshot.selected().access() != UpdateAdapter.Access.ALLOWED
                || clock.getAsLong() >= snapshot.selected().evidence().expiresAt()))
                || clock.getAsLong() - prefs.getLong("checkedAt", 0) > (adapter() == null
                        ? DateUtils.HOUR_IN_MILLIS : adapter().checkIntervalMillis());
    }

    /**
     * Resolves any install that finished while the app was away, re-schedules the periodic job,
     * then prompts after a check when one is due, or prompts straight away.
     */
    public void foreground(Activity activity) {
        reconcileInstall();
        schedule();
        var prompt = (Runnable) () -> promptReady(activity);
        if (checkDue()) check(prompt);
        else prompt.run();
    }

    /**
     * Prompts only for a native, ready and newer build, with both autoPrompt and autoDownload on,
     * install permission granted and the Activity focused and alive.
     */
    void promptReady(Activity activity) {
        if (!nativeProfile() || activity.isFinishing() || activity.isDestroyed()
                || !activity.hasWindowFocus() || !prefs.getBoolean("autoPrompt", false)
                || !context.getPackageManager().canRequestPackageInstalls()
                || !prefs.getBoolean("autoDownload", false) || !newer() || !ready()) return;
        var release = latest();
        // Prompt again for the same artifact at most once an hour.
        if (!release.optString("sha256").equals(prefs.getString("promptedHash", ""))
                || clock.getAsLong() - prefs.getLong("promptedAt", 0) >= 60L * 60L * 1000L) {
            prefs.edit().putString("promptedHash", release.optString("sha256"))
                    .putLong("promptedAt", clock.getAsLong()).apply();
            install(activity);
        }
    }

    /**
     * Keeps public-channel releases of this appId with a plain versionName and a usable code,
     * newest code first. Only the first entry per versionName survives. A sha256 that is not 64
     * lowercase hex is blanked, which also drops its screenshots, and the result is capped at 1000
     * entries.
     */
    JSONArray history(JSONArray rawReleases) throws Exception {
        var selected = new ArrayList<JSONObject>();
        for (var index = 0; index < rawReleases.length(); index++) {
            var release = rawReleases.optJSONObject(index);
            if (release == null || !config().appId().equals(release.optString("appId"))
                    || !"public".equals(release.optString("channel"))
                    || !release.optString("versionName").matches("[0-9][0-9A-Za-z._-]{0,63}")
                    || historyCode(release) < 0) continue;
            selected.add(release);
        }
        // List.sort is stable, so releases with equal codes keep their registry order and the
        // earlier one wins the deduplication.
        selected.sort(Comparator.comparingLong(UpdateCoordinator::historyCode).reversed());
        var history = new JSONArray();
        var versions = new HashSet<String>();
        for (var release : selected) {
            var versionName = release.optString("versionName");
            if (!versions.add(versionName)) continue;
            var sourceChangelog = release.optJSONObject("changelog");
            var sha256 = release.optString("sha256");
            if (!sha256.matches("[a-f0-9]{64}")) sha256 = "";
            var screenshots = new JSONArray();
            var sourceScreenshots = release.optJSONArray("screenshots");
            if (!sha256.isEmpty() && sourceScreenshots != null) {
                // Only the first ten screenshot slots are examined, and only those tied to this
                // artifact's hash are kept.
                for (var index = 0; index < Math.min(10, sourceScreenshots.length()); index++) {
                    var screenshot = sourceScreenshots.optJSONObject(index);
                    if (screenshot != null && sha256.equals(screenshot.optString("artifactSha256")))
                        screenshots.put(screenshot);
                }
            }
            var entry = new JSONObject()
                    .put("versionName", versionName)
                    .put("versionCode", historyCode(release))
                    .put("sha256", sha256)
                    .put("screenshots", screenshots)
                    .put("publishedAt", release.optString("publishedAt"))
                    .put("changelog", sourceChangelog == null ? new JSONObject() : sourceChangelog);
            history.put(entry);
            if (history.length() == 1_000) break;
        }
        return history;
    }

    /**
     * A missing or null versionCode gives 0, which passes the filter. Other types give -1, which
     * is rejected. Examples: "42" gives 42, 4.0 gives 4, "4.5" gives -1 through
     * ArithmeticException, and "-3" gives -3, which the filter drops.
     */
    private static long historyCode(JSONObject release) {
        if (release.isNull("versionCode")) return 0L;
        var raw = release.opt("versionCode");
        if (!(raw instanceof Number) && !(raw instanceof String)) return -1L;
        var digits = raw.toString();
        // Text longer than 32 characters is rejected before BigDecimal parses it.
        if (digits.length() > 32) return -1L;
        try {
            return new BigDecimal(digits).longValueExact();
        } catch (NumberFormatException | ArithmeticException ignored) {
            return -1L;
        }
    }

    /**
     * Plain-text form of the changelog in the configured language. It is empty when there is no
     * changelog object.
     */
    String notes(JSONObject release) {
        var value = release.optJSONObject("changelog");
        return value == null ? "" : ReleaseNotes.text(value.optString("ru"),
                value.optString("en"), config().english());
    }

    /**
     * A release without a changelog still gets a document, built from empty text.
     */
    ReleaseNotes.Document presentation(JSONObject release) {
        var value = release.optJSONObject("changelog");
        return value == null ? ReleaseNotes.document("", config().english())
                : ReleaseNotes.document(value.optString("ru"), value.optString("en"), config().english());
    }

    /**
     * Adapter path: the io fetches with an IMAGE or METADATA purpose. Registry path: images must
     * pass config().allows and metadata must be exactly the registry URL. Redirects are not
     * followed, and identity encoding keeps the declared length equal to the bytes read.
     */
    byte[] read(String urlValue, int maxBytes, boolean image) throws Exception {
        hostAccess();
        if (adapter() != null) {
            try (var io = openIo(adapter(), () -> {
            })) {
                return io.read(URI.create(urlValue), image ? UpdateAdapter.Purpose.IMAGE
                        : UpdateAdapter.Purpose.METADATA, maxBytes);
            }
        }
        if (image ? !config().allows(urlValue) : !config().registryUrl().equals(urlValue))
            throw new IOException("Untrusted URL");
        var connection = (HttpURLConnection) new URL(urlValue).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            // A response with no declared length reports -1 and passes this check, which leaves it
            // to the per-chunk limit below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > maxBytes)
                throw new IOException("Invalid response");
            try (var input = connection.getInputStream();
                    var output = new ByteArrayOutputStream()) {
                var chunk = new byte[16 * 1024];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    hostAccess();
                    // Example with a 2,097,152-byte limit: 2,090,000 bytes already read plus a
                    // 16,384-byte chunk exceeds it and aborts.
                    if (output.size() + read > maxBytes) throw new IOException("Response too large");
                    output.write(chunk, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Public entry point. No callback, so completion shows only through listeners.
     */
    public void download() {
        work("update.status.downloading", this::downloadNow, null);
    }

    /**
     * Registry-path download. It captures the generation, revalidates the manifest, requires a
     * newer compatible build and an expired Retry-After, then claims the single transfer slot
     * before touching the disk.
     */
    void downloadNow() throws Exception {
        hostAccess();
        if (adapter() != null) {
            downloadAdapter();
            return;
        }
        var generation = actions.capture();
        var manifest = manifest(latest());
        if (!manifest.isNewerThan(installedCode(), Build.VERSION.SDK_INT))
            throw new IOException("No newer compatible release");
        if (clock.getAsLong() < prefs.getLong("retryNotBefore", 0)) throw new IOException("Retry-After is still active");
        var attempt = new Attempt();
        if (!activeTransfer.compareAndSet(null, attempt))
            throw new IOException("APK transfer already active");
        var destination = file(manifest);
        // The transfer writes to "<sha>.apk.staging". The finally block deletes it along with the
        // .part, .part.meta and .part.meta.tmp companions.
        var temporary = new File(destination.getPath() + ".staging");
        try {
            var directory = destination.getParentFile();
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No update directory");
            // Leftovers from interrupted runs are removed before the free-space test so they do
            // not count against it.
            cleanupInterrupted(directory);
            if (directory.getUsableSpace() < manifest.size()) throw new IOException("Insufficient update storage");
            // Fails when the fence, this attempt, the global cancel flag or the transfer slot has
            // moved on. When a 200 response declares a length different from the manifest size,
            // the transfer is abandoned before its body is read.
            var gate = (HttpTransferClient.Gate) () -> {
                actionCheck(generation);
                if (attempt.cancelled || cancelled || activeTransfer.get() != attempt)
                    throw new IOException("Transfer cancelled");
                var connection = attempt.connection;
                if (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK
                        && connection.getContentLengthLong() != manifest.size())
                    throw new IOException("APK length mismatch");
            };
            new HttpTransferClient(uri -> config().allows(uri.toString()), gate,
                    (uri, statusCode, retryAfter) -> {
                        // The gate runs first, so a cancelled attempt does not write a new
                        // back-off.
                        gate.check();
                        prefs.edit().putLong("retryNotBefore", clock.getAsLong()
                                + RetryAfter.fallbackMillis(statusCode, retryAfter, clock.getAsLong())).commit();
                    },
                    completed -> {
                        gate.check();
                        // Example: 26,214,400 of 104,857,600 bytes gives 25. The multiplication is
                        // done in long, so large sizes do not overflow.
                        progress = (int) (completed * 100 / manifest.size());
                    }, uri -> Map.of(), new HttpTransferClient.ConnectionLifecycle() {
                @Override
                public void opened(URI uri, HttpURLConnection connection) {
                    attempt.connection = connection;
                }

                @Override
                public void closed(URI uri, HttpURLConnection connection) {
                    // Cleared only if it is still this connection, so a later reconnect's value is
                    // not lost.
                    if (attempt.connection == connection) attempt.connection = null;
                }
            }, BandwidthController.UNLIMITED, transport, TransferTelemetryListener.NOOP)
                    .download(new HttpTransferRequest(URI.create(manifest.apkUrl()),
                            Map.of("Accept-Encoding", "identity"), manifest.size(), 0, 10_000,
                            15_000, "", false, manifest.sha256()), temporary.toPath());
            gate.check();
            ApkVerifier.verify(context, temporary, manifest);
            // cancel() takes the same monitor before flagging the attempt, so the final gate
            // check, the move and the ready commit cannot be split by a cancel.
            synchronized (attempt) {
                gate.check();
                try (var file = new RandomAccessFile(temporary, "rw")) {
                    file.getFD().sync();
                }
                Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                // A successful download also clears any remaining Retry-After back-off.
                if (!prefs.edit().putString("readyHash", manifest.sha256()).remove("retryNotBefore").commit())
                    throw new IOException("Could not persist verified update state");
            }
            // Caps the APK cache at 200 MiB while never deleting the file just written.
            trim(directory, 200L * 1_048_576L, destination);
        } finally {
            try {
                for (var suffix : new String[] { "", ".part", ".part.meta", ".part.meta.tmp" })
                    Files.deleteIfExists(new File(temporary.getPath() + suffix).toPath());
            } finally {
                // Releases the slot only if it still holds this attempt.
                activeTransfer.compareAndSet(attempt, null);
            }
        }
    }

    /**
     * Raises every cancel signal at once: the flag, the fence, the admission, any open adapter io
     * and the registry transfer's connection. busy stays set until the running job's finally block
     * clears it.
     */
    void cancel() {
        cancelled = true;
        actions.invalidate();
        admission.cancel();
        var io = adapterIo.get();
        if (io != null) io.close();
        var attempt = activeTransfer.get();
        if (attempt == null) return;
        synchronized (attempt) {
            attempt.cancelled = true;
            var connection = attempt.connection;
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A non-native adapter selection goes to the external handoff. Otherwise a verifying job
     * re-confirms the selection, hash-checks the cached APK, and on the main thread either asks
     * for install permission or records an attempt and launches the installer.
     */
    public void install(Activity activity) {
        if (adapter() != null && !nativeProfile()) {
            external(activity);
            return;
        }
        work("update.status.verifying", () -> {
            var generation = actions.capture();
            // Null without an adapter, in which case the gate checks only the fence.
            var leaseRef = adapter() == null ? null : lease();
            var gate = (HttpTransferClient.Gate) () -> {
                actionCheck(generation);
                if (leaseRef != null) leaseRef.check();
            };
            if (leaseRef != null) {
                try (var io = openIo(adapter(), () -> {
                    actionCheck(generation);
                    leaseRef.checkSelection();
                })) {
                    adapter().assertCurrent(leaseRef.selection(), io);
                    io.check();
                }
            }
            gate.check();
            var manifest = manifest(latest());
            var file = file(manifest);
            // ready() only compared hash and length, so the content is verified here before it is
            // handed over.
            ApkVerifier.verify(context, file, manifest);
            gate.check();
            // UI work must run on the main thread. State may change before this runs, so the gate
            // is checked again first.
            main.post(() -> {
                int request = 0;
                try {
                    gate.check();
                    if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus())
                        return;
                    // No attempt is recorded here, and the settings button re-checks the gate
                    // before leaving the app.
                    if (!context.getPackageManager().canRequestPackageInstalls()) {
                        new AlertDialog.Builder(activity).setTitle(tr("update.allow_install"))
                                .setMessage(tr("update.allow_install_help"))
                                .setPositiveButton(tr("update.open_settings"), (dialog, which) -> {
                                    try {
                                        gate.check();
                                        activity.startActivity(new Intent(
                                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"
                                                        + context.getPackageName())));
                                    } catch (Exception ignored) {
                                    }
                                })
                                .setNegativeButton(tr("update.cancel"), null).show();
                        return;
                    }
                    gate.check();
                    // The attempt is persisted before launch so the returned result can be matched
                    // by its request code. From here on request is greater than 0, which the catch
                    // relies on.
                    request = beginInstall(manifest.versionCode(), gate);
                    // The data URI uses the ".updates" authority and the hash-named file, and
                    // grants read access. EXTRA_RETURN_RESULT makes the installer report back
                    // under the request code.
                    var install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                            .setData(Uri.parse("content://" + context.getPackageName() + ".updates/"
                                    + manifest.sha256() + ".apk"))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .putExtra(Intent.EXTRA_RETURN_RESULT, true);
                    try {
                        gate.check();
                        activity.startActivityForResult(install, request);
                    } catch (ActivityNotFoundException ignored) {
                        // No installer activity; fall back to a PackageInstaller session.
                        var pendingRequest = request;
                        // The fallback session runs on the executor. If it fails, the attempt is
                        // resolved on the main thread as an installer return.
                        executor.execute(() -> {
                            try {
                                gate.check();
                                PackageInstallerFlow.launch(activity, file, manifest,
                                        new Intent(context, UpdateInstallReceiver.class)
                                                .setAction("com.talnotia.skazka.update.INSTALL_STATUS")
                                                .putExtra("com.talnotia.skazka.update.INSTALL_REQUEST",
                                                        pendingRequest), gate);
                            } catch (Exception fallbackException) {
                                main.post(() -> installerReturned(pendingRequest));
                            }
                        });
                    }
                } catch (Exception exception) {
                    // A preparation failure already has its state written by beginInstall. A
                    // recorded attempt is resolved as a return. With neither an attempt nor an
                    // older pending one, failure is recorded.
                    if (exception instanceof InstallPreparationException) changed();
                    else if (request > 0) installerReturned(request);
                    else if (prefs.getLong("pendingCode", 0) == 0) {
                        prefs.edit().putString("installState", "failure").apply();
                        changed();
                    }
                }
            });
        }, null);
    }

    /**
     * Adapter-path download. The leased selection must use the system installer and be newer, and
     * Retry-After must have expired. The adapter's artifact location is checked before, during
     * every progress callback and after the transfer, then the file is verified, synced, moved and
     * committed like the registry path.
     */
    private void downloadAdapter() throws Exception {
        var generation = actions.capture();
        var adapter = adapter();
        var selectionLease = lease();
        var selection = selectionLease.selection();
        if (selection.mode() != UpdateAdapter.InstallMode.SYSTEM_INSTALLER)
            throw new IOException("Native download unavailable");
        var manifest = selection.nativeManifest();
        if (!manifest.isNewerThan(installedCode(), Build.VERSION.SDK_INT))
            throw new IOException("No newer compatible update");
        if (clock.getAsLong() < prefs.getLong("retryNotBefore", 0))
            throw new IOException("Retry-After is still active");
        var destination = file(manifest);
        var staging = Paths.get(destination + ".staging");
        Files.createDirectories(staging.getParent());
        cleanupInterrupted(destination.getParentFile());
        if (destination.getParentFile().getUsableSpace() < manifest.size())
            throw new IOException("Insufficient update storage");
        // Opened in its own try so the staging files are still cleaned up if opening fails.
        ScopedUpdateIo io;
        try {
            io = openIo(adapter, () -> {
                actionCheck(generation);
                selectionLease.checkSelection();
            });
        } catch (Throwable exception) {
            ScopedUpdateIo.cleanup(staging);
            throw exception;
        }
        try {
            adapter.assertCurrent(selection, io);
            io.check();
            selectionLease.check();
            try (var location = adapter.artifact(selection, io)) {
                UpdateAdapterSecurity.location(location, selection, clock.getAsLong());
                io.transfer(location.uri(), UpdateAdapter.Purpose.APK, manifest.size(), manifest.sha256(),
                        staging, completed -> {
                            actionCheck(generation);
                            selectionLease.check();
                            UpdateAdapterSecurity.location(location, selection, clock.getAsLong());
                            progress = (int) (completed * 100 / manifest.size());
                        });
                selectionLease.check();
                UpdateAdapterSecurity.location(location, selection, clock.getAsLong());
            }
            ApkVerifier.verify(context, staging.toFile(), manifest);
            io.check();
            selectionLease.check();
            try (var file = new RandomAccessFile(staging.toFile(), "rw")) {
                file.getFD().sync();
            }
            Files.move(staging, destination.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            if (!prefs.edit().putString("readyHash", manifest.sha256()).remove("retryNotBefore").commit())
                throw new IOException("Cannot persist verified download");
            trim(destination.getParentFile(), 200L * 1_048_576L, destination);
        } catch (Throwable exception) {
            try {
                io.close();
            } catch (Throwable closeException) {
                exception.addSuppressed(closeException);
            }
            ScopedUpdateIo.cleanup(staging);
            throw exception;
        }
        // The success path also runs the staging cleanup after closing, whatever close does.
        try {
            io.close();
        } finally {
            ScopedUpdateIo.cleanup(staging);
        }
    }

    /**
     * The selection must be an EXTERNAL_HANDOFF to a newer code. The handoff location and its
     * transport access are resolved and validated on the executor, then re-checked on the main
     * thread before the host opens the URI.
     */
    private void external(Activity activity) {
        work("update.status.verifying", () -> {
            var generation = actions.capture();
            var adapter = adapter();
            var selectionLease = lease();
            var selection = selectionLease.selection();
            if (selection.mode() != UpdateAdapter.InstallMode.EXTERNAL_HANDOFF
                    || selection.identity().versionCode() <= installedCode())
                throw new IOException("External action unavailable");
            UpdateAdapter.Location resolved = null;
            UpdateTransportAccess access = null;
            try {
                try (var io = openIo(adapter, () -> {
                    actionCheck(generation);
                    selectionLease.checkSelection();
                })) {
                    adapter.assertCurrent(selection, io);
                    resolved = adapter.handoff(selection, io);
                    io.check();
                }
                selectionLease.check();
                UpdateAdapterSecurity.location(resolved, selection, clock.getAsLong());
                access = adapter.transportAccess(UpdateAdapter.Purpose.EXTERNAL_HANDOFF);
                if (access == null || !access.uriPolicy().allowed(resolved.uri()))
                    throw new IOException("External URI rejected");
                access.gate().check();
            } catch (Throwable exception) {
                // Nothing was handed to the main thread, so release what was acquired here.
                if (resolved != null) resolved.close();
                if (access != null) access.close();
                throw exception;
            }
            // Effectively final copies that the main-thread lambda can capture.
            var location = resolved;
            var transportAccess = access;
            main.post(() -> {
                // Try-with-resources on the existing variables closes both resources on every
                // exit, including the early returns.
                try (location; transportAccess) {
                    actionCheck(generation);
                    selectionLease.check();
                    transportAccess.gate().check();
                    UpdateAdapterSecurity.location(location, selection, clock.getAsLong());
                    if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus())
                        return;
                    if (!(context instanceof UpdatePresentation host)) return;
                    host.openExternalUpdate(activity, location.uri());
                    // Records that the update left the app through a handoff rather than the
                    // system installer.
                    prefs.edit().putString("installState", "external").apply();
                    changed();
                } catch (Exception exception) {
                    // Only the key is written. errorMessage reads the key before the legacy text.
                    prefs.edit().putString("errorKey", "update.error.failed").apply();
                    changed();
                }
            });
        }, null);
    }

    /**
     * Runs only when the host offers export. It re-confirms the selection, hash-verifies the
     * cached APK, re-checks fence, lease and cancel, and then gives the file to the host on the
     * executor thread.
     */
    void export(Activity activity) {
        if (!(context instanceof UpdatePresentation presentation) || !presentation.canExportUpdate())
            return;
        work("update.status.verifying", () -> {
            var generation = actions.capture();
            var leaseRef = adapter() == null ? null : lease();
            if (leaseRef != null) {
                try (var io = openIo(adapter(), () -> {
                    actionCheck(generation);
                    leaseRef.checkSelection();
                })) {
                    adapter().assertCurrent(leaseRef.selection(), io);
                    io.check();
                }
            }
            var manifest = manifest(latest());
            var file = file(manifest);
            ApkVerifier.verify(context, file, manifest);
            actionCheck(generation);
            if (leaseRef != null) leaseRef.check();
            if (cancelled) throw new IOException("Update cancelled");
            presentation.exportUpdate(activity, file, manifest);
        }, null);
    }

    /**
     * True only while a gate from beginInstall exists and still passes, and the pending
     * versionCode equals the latest one. The different defaults of 0 and -1 keep two absent values
     * from matching.
     */
    boolean pendingUserActionAllowed() {
        var gate = pendingInstallGate;
        if (gate == null) return false;
        try {
            gate.check();
            return prefs.getLong("pendingCode", 0) == latest().optLong("versionCode", -1);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Dropping the gate makes pendingUserActionAllowed false from now on.
     */
    void finishInstallStatus() {
        pendingInstallGate = null;
    }

    /**
     * Notifies at most once per artifact identity, and only with the permission granted,
     * notifications enabled and the channel not blocked. Fence, lease and newness are re-checked
     * just before posting, and any exception skips the notification silently.
     */
    private void notifyAvailable() {
        if (!prefs.getBoolean("autoCheck", true) || !newer()
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            var generation = actions.capture();
            var latestRelease = latest();
            // Notify once per artifact, version and channel.
            var identity = latestRelease.optString("sha256") + "|"
                    + latestRelease.optLong("versionCode") + "|" + channel();
            if (identity.equals(prefs.getString("notifiedAvailableIdentity", ""))) return;
            var manager = context.getSystemService(NotificationManager.class);
            if (!manager.areNotificationsEnabled()) return;
            // Creating an existing channel id again does not reset the user's importance setting,
            // so this runs on every call.
            manager.createNotificationChannel(new NotificationChannel("skazka-updates",
                    tr("update.notification_channel"), NotificationManager.IMPORTANCE_DEFAULT));
            var notificationChannel = manager.getNotificationChannel("skazka-updates");
            if (notificationChannel != null
                    && notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
            // The request code differs from notifyReady's, so the two PendingIntents stay
            // distinct.
            var intent = PendingIntent.getActivity(context, 700,
                    new Intent(context, UpdateActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            actionCheck(generation);
            if (adapter() != null) lease().check();
            if (!newer()) return;
            manager.notify(700, new Notification.Builder(context, "skazka-updates")
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(tr("update.title"))
                    .setContentText(tr("update.available") + latestRelease.optString("versionName"))
                    .setContentIntent(intent)
                    .setAutoCancel(true)
                    .build());
            // Recorded only after the notification is posted, so a failure allows another try.
            prefs.edit().putString("notifiedAvailableIdentity", identity).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Has no deduplication and posts again after each completed auto-download.
     */
    void notifyReady() {
        if (!ready() || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        var manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("skazka-updates",
                tr("update.notification_channel"), NotificationManager.IMPORTANCE_DEFAULT));
        var intent = PendingIntent.getActivity(context, 701,
                new Intent(context, UpdateActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(701, new Notification.Builder(context, "skazka-updates")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(tr("update.notification_ready"))
                .setContentText(latest().optString("versionName"))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build());
    }

    /**
     * Validates the locale and the media identity, then serves the image from a cache file named
     * by its hash, downloading at most 4 MiB when it is missing or corrupt. Example decode for
     * 4000×3000 with width 1080: sample 2 still gives 2000 > 1080, while sample 4 gives 1000×750
     * and 750,000 pixels, so 4 is used.
     */
    Bitmap screenshot(JSONObject screenshot, String version, String artifactSha, int width) throws Exception {
        var locale = screenshot.optString("locale");
        if (!ReleaseMedia.matchesLocale(locale, config().english()))
            throw new IOException("Screenshot locale mismatch");
        var url = screenshot.getString("url");
        var sha = screenshot.getString("sha256");
        var prefix = config().assetRoot() + "v" + version + "/screenshots/";
        var valid = adapter() == null
                ? config().allows(url) && url.startsWith(prefix)
                        && url.substring(prefix.length()).matches("[A-Za-z0-9._-]+\\.(png|jpg|jpeg|webp)")
                        && sha.matches("[a-f0-9]{64}") && artifactSha.equals(screenshot.optString("artifactSha256"))
                : adapterMedia(version, artifactSha, url, sha, locale);
        if (!valid) throw new IOException("Screenshot identity mismatch");
        var directory = new File(context.getCacheDir(), "skazka-update-images");
        directory.mkdirs();
        var target = new File(directory, sha);
        // A cached file is trusted only if its content still hashes to its name.
        if (!target.isFile() || !Hashing.sha256(target.toPath()).equals(sha)) {
            var bytes = read(url, 4 * 1024 * 1024, true);
            var temporary = new File(directory, sha + ".part");
            try {
                // Written to .part and checked before the move, so the cached name never holds
                // unverified bytes.
                Files.write(temporary.toPath(), bytes);
                if (!Hashing.sha256(temporary.toPath()).equals(sha))
                    throw new IOException("Screenshot hash mismatch");
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move there is no .part file left, so this only removes failed
                // writes.
                temporary.delete();
            }
        }
        // Caps the image cache at 64 MiB while keeping the image just requested.
        trim(directory, 64L * 1_048_576L, target);
        var options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the dimensions so oversized images are rejected before any pixels are
        // decoded.
        BitmapFactory.decodeFile(target.getPath(), options);
        if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth > 8_192
                || options.outHeight > 8_192) throw new IOException("Invalid image");
        // Halve until the image fits the requested size and the pixel budget.
        var sample = 1;
        while (options.outWidth / sample > width || options.outHeight / sample > width
                || (long) options.outWidth * options.outHeight / sample / sample > 8L * 1_048_576L) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(target.getPath(), options);
    }

    /**
     * The URL, image hash, artifact hash and locale must all match one media entry, either of the
     * selected release or of any history release with the same version and artifact.
     */
    private boolean adapterMedia(String version, String artifactSha, String url, String sha,
            String locale) {
        var snapshot = admission.current();
        if (snapshot == null) return false;
        var selected = snapshot.selected();
        if (selected != null && selected.identity().versionName().equals(version)
                && selected.identity().sha256().equals(artifactSha)
                && selected.media().stream().anyMatch(media -> media.uri().toString().equals(url)
                && media.sha256().equals(sha) && media.artifactSha256().equals(artifactSha)
                        && media.locale().equals(locale))) return true;
        return snapshot.history().stream().anyMatch(release -> release.versionName().equals(version)
                && release.artifactSha256().equals(artifactSha)
                && release.media().stream().anyMatch(media -> media.uri().toString().equals(url)
                && media.sha256().equals(sha) && media.artifactSha256().equals(artifactSha)
                        && media.locale().equals(locale)));
    }

    /**
     * Deletes leftovers named "<64 hex>.apk" followed by .import, .part, .part.meta,
     * .part.meta.tmp, .staging or the staging part suffixes. A finished "<hash>.apk" does not
     * match and stays.
     */
    private void cleanupInterrupted(File directory) throws IOException {
        var files = directory.listFiles();
        if (files == null) return;
        var pattern = "[a-f0-9]{64}\\.apk(?:\\.import|\\.part(?:\\.meta(?:\\.tmp)?)?|\\.staging(?:\\.part(?:\\.meta(?:\\.tmp)?)?)?)";
        for (var file : files) if (file.getName().matches(pattern)) Files.deleteIfExists(file.toPath());
    }

    // Deletes the oldest files until the directory fits the limit, sparing the kept file and partials.
    private void trim(File directory, long limit, File keep) {
        var files = directory.listFiles();
        if (files == null) return;
        // Oldest first. Example with a 200 MiB limit and files of 120, 90 and 50 MiB where 50 is
        // kept: the total is 260, deleting the 120 leaves 140, and the rest are skipped. Names
        // ending in .part.meta are not spared, and a failed delete leaves the total unchanged.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        var total = 0L;
        for (var file : files) total += file.length();
        for (var file : files) {
            if (total <= limit || file.equals(keep) || file.getName().endsWith(".part")) continue;
            var size = file.length();
            if (file.delete()) total -= size;
        }
    }

    /**
     * Like Runnable but allowed to throw. work() turns any exception into a stored error key.
     */
    interface Work {
        void run() throws Exception;
    }

    /**
     * A token for one registry download. Its lifecycle callbacks publish the open connection and
     * cancel() flags it under its monitor.
     */
    private static final class Attempt {
        volatile HttpURLConnection connection;
        volatile boolean cancelled;
    }

    /**
     * Marks a failure to persist an install attempt. beginInstall has already written the state,
     * so install() only notifies listeners.
     */
    private static final class InstallPreparationException extends IOException {
        InstallPreparationException(String message) {
            super(message);
        }
    }
}
