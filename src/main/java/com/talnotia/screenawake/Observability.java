/*
 * Records app start, permission, failure, crash and feature-use events as JSON objects in a
 * bounded queue kept in private SharedPreferences, and uploads them in batches from one background
 * thread. Each record method builds an envelope through event(), and enqueue() prunes expired
 * entries, drops policy-disabled types and trims the oldest entry when full. scheduleUpload()
 * first refreshes a remote policy at most every six hours, then sends one batch of events that
 * share the same producer metadata, removing them by eventId only after the server accepts. Every
 * queue read-modify-write holds the class lock, while network calls run outside it on the executor
 * thread. Extended-tier events need both local consent and the remote policy's permission.
 */
package com.talnotia.screenawake;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder whose queue state lives in preferences, so it survives process restarts; the
 * class monitor is the lock shared by the synchronized methods and the block in upload.
 */
final class Observability {
    /**
     * One worker thread runs policy refresh and upload tasks in order, so two uploads never
     * overlap and a burst of scheduleUpload calls only lines up tasks.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final String PREFS = "screen_awake_observability";
    private static final String KEY_EXTENDED = "extended_enabled";
    /**
     * Holds the whole queue as one JSON array string; every change rewrites the full string.
     */
    private static final String KEY_QUEUE = "queue";
    private static final String KEY_LAST_UPLOAD_AT = "last_upload_at";
    private static final String KEY_LAST_UPLOAD_RESULT = "last_upload_result";
    /**
     * Timestamp of the newest process exit already handled, so a later start does not report the
     * same crash or ANR twice.
     */
    private static final String KEY_LAST_EXIT_AT = "last_exit_reported_at";
    /**
     * These remote policy keys read as permissive defaults (enabled, extended allowed, full batch)
     * until a policy response has been stored.
     */
    private static final String KEY_REMOTE_ENABLED = "remote_enabled";
    private static final String KEY_REMOTE_EXTENDED_ALLOWED = "remote_extended_allowed";
    private static final String KEY_REMOTE_MAX_BATCH = "remote_max_batch";
    private static final String KEY_POLICY_CHECKED_AT = "policy_checked_at";
    /**
     * Stored as a JSON array string of event types; enqueue drops new events of these types and a
     * policy refresh prunes queued ones.
     */
    private static final String KEY_DISABLED_EVENTS = "disabled_events";
    private static final int SCHEMA = 1;
    private static final String PRODUCER_VERSION = BuildConfig.VERSION_NAME;
    private static final int PRODUCER_VERSION_CODE = BuildConfig.VERSION_CODE;
    /**
     * Adding a 65th event makes removeFirst drop the oldest, so the queue holds at most 64.
     */
    private static final int MAX_QUEUE = 64;
    /**
     * Upper bound on events per upload; the policy's value is clamped into 1..32.
     */
    private static final int MAX_BATCH = 32;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; queued events older than this are pruned, and
     * exits older than this are not reported.
     */
    private static final long QUEUE_TTL_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms between policy fetches.
     */
    private static final long POLICY_REFRESH_MS = 6L * 60L * 60L * 1000L;

    /**
     * Immutable copy of queue and policy state taken in one call under the class lock; remote
     * flags read true when no policy has been fetched yet.
     */
    static final class Snapshot {
        final boolean extendedEnabled;
        final int queuedEvents;
        final long lastUploadAt;
        final String lastUploadResult;
        final boolean remoteEnabled;
        final boolean remoteExtendedAllowed;
        final long policyCheckedAt;

        Snapshot(boolean extendedEnabled, int queuedEvents, long lastUploadAt, String lastUploadResult,
                 boolean remoteEnabled, boolean remoteExtendedAllowed, long policyCheckedAt) {
            this.extendedEnabled = extendedEnabled;
            this.queuedEvents = queuedEvents;
            this.lastUploadAt = lastUploadAt;
            this.lastUploadResult = lastUploadResult;
            this.remoteEnabled = remoteEnabled;
            this.remoteExtendedAllowed = remoteExtendedAllowed;
            this.policyCheckedAt = policyCheckedAt;
        }
    }

    private Observability() {}


    /**
     * Uses the application context so queued work never holds an activity. The start event and any
     * earlier crash or ANR are both queued before upload is scheduled, so they can go in the first
     * batch.
     */
    static void initialize(Context context, String launchReason) {
        Context app = context.getApplicationContext();
        JSONObject data = new JSONObject();
        put(data, "launchReason", safe(launchReason, 48));
        enqueue(app, event("app.start", "essential", "info", data));
        recordPreviousExit(app);
        try {
            ActivityManager manager = app.getSystemService(ActivityManager.class);
            // Attaches a pipe-separated record with six fields to this process; after a later
            // crash or ANR, recordPreviousExit reads it back to rebuild that process's producer
            // metadata. Failures here are ignored.
            manager.setProcessStateSummary(("SA1|lite|" + PRODUCER_VERSION + "|" + PRODUCER_VERSION_CODE + "|" + Build.VERSION.SDK_INT + "|" + environment()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException ignored) { /* optional diagnostic metadata */ }
        scheduleUpload(app);
    }
    /**
     * Always queued in the essential tier, whatever the extended consent.
     */
    static void recordPermissionState(Context context, String permission, boolean granted) {
        JSONObject data = new JSONObject();
        put(data, "permission", safe(permission, 80));
        put(data, "granted", granted);
        enqueue(context, event("permission.state", "essential", "info", data));
    }

    /**
     * Failures become an essential error event; successes become an extended feature.use event
     * that is dropped unless extended collection is allowed locally and remotely. For example an
     * operation of "start" yields the feature "mode_start".
     */
    static void recordModeResult(Context context, String operation, String source, boolean success, String appVisibleMessage) {
        if (!success) {
            JSONObject data = new JSONObject();
            put(data, "operation", safe(operation, 48));
            put(data, "source", safe(source, 48));
            put(data, "result", "failed");
            put(data, "errorCode", "mode_operation_failed");
            enqueue(context, event("operation.failure", "essential", "error", data));
            return;
        }
        JSONObject data = new JSONObject();
        // The operation is cut to 32 characters here, against 48 in the failure branch.
        put(data, "feature", "mode_" + safe(operation, 32));
        put(data, "count", 1);
        enqueueExtended(context, event("feature.use", "extended", "info", data));
    }

    /**
     * Only failed recoveries are recorded; a success returns without queuing anything.
     */
    static void recordRecovery(Context context, String operation, String source, boolean success, String appVisibleMessage) {
        if (success) return;
        JSONObject data = new JSONObject();
        put(data, "operation", safe(operation, 48));
        put(data, "source", safe(source, 48));
        put(data, "result", "failed");
        put(data, "errorCode", "recovery_failed");
        enqueue(context, event("operation.failure", "essential", "error", data));
    }

    /**
     * Only calls with a non-empty errorCode queue an event.
     */
    static void recordUpdate(Context context, String operation, String result, String latest, String errorCode, String size, long durationMs) {
        if (errorCode == null || errorCode.isEmpty()) return;
        JSONObject data = new JSONObject();
        put(data, "operation", safe(operation, 80));
        put(data, "result", "failed");
        put(data, "errorCode", safe(errorCode, 80));
        enqueue(context, event("operation.failure", "essential", "error", data));
    }

    static void recordInstallerHandoff(Context context, String origin, boolean success) {
        // A successful handoff passes a null errorCode, so recordUpdate queues nothing; only
        // failures are recorded, under the operation update.installer_handoff.
        recordUpdate(context, "update.installer_handoff", success ? "opened" : "failed", origin, success ? null : "installer_handoff_failed", null, -1);
    }

    /**
     * Local consent flag; off until set.
     */
    static boolean isExtendedEnabled(Context context) {
        return preferences(context).getBoolean(KEY_EXTENDED, false);
    }

    /**
     * Turning consent off also strips extended-tier events already queued so they cannot be
     * uploaded later; turning it on schedules an upload instead.
     */
    static synchronized void setExtendedEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = preferences(context);
        prefs.edit().putBoolean(KEY_EXTENDED, enabled).apply();
        if (!enabled) {
            JSONArray queue = readQueue(prefs);
            JSONArray essential = new JSONArray();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject event = queue.optJSONObject(i);
                if (event != null && !"extended".equals(event.optString("tier"))) essential.put(event);
            }
            // Written back even when nothing was removed.
            prefs.edit().putString(KEY_QUEUE, essential.toString()).apply();
        } else scheduleUpload(context);
    }

    /**
     * Prunes expired events first so the count matches what could still be sent.
     */
    static synchronized Snapshot snapshot(Context context) {
        SharedPreferences prefs = preferences(context);
        pruneQueue(prefs);
        return new Snapshot(
                isExtendedEnabled(context),
                readQueue(prefs).length(),
                prefs.getLong(KEY_LAST_UPLOAD_AT, 0L),
                prefs.getString(KEY_LAST_UPLOAD_RESULT, "never"),
                prefs.getBoolean(KEY_REMOTE_ENABLED, true),
                prefs.getBoolean(KEY_REMOTE_EXTENDED_ALLOWED, true),
                prefs.getLong(KEY_POLICY_CHECKED_AT, 0L));
    }

    /**
     * Returns at once; the work runs on the executor thread. Any exception from policy refresh or
     * upload, including HTTP errors and a rejected batch, is stored as "retry:" plus the
     * exception's simple class name, such as retry:IllegalStateException, and queued events stay
     * for the next call.
     */
    static void scheduleUpload(Context context) {
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                refreshPolicyIfNeeded(app);
                upload(app);
            } catch (Exception exception) {
                rememberUpload(app, "retry:" + exception.getClass().getSimpleName());
            }
        });
    }

    /**
     * A null event from a failed event() build is ignored. Expired entries are pruned before
     * adding so they take no space.
     */
    private static synchronized void enqueue(Context context, JSONObject event) {
        if (event == null) return;
        SharedPreferences prefs = preferences(context);
        pruneQueue(prefs);
        String type = event.optString("type");
        // Events whose type the remote policy disabled are dropped without notice.
        if (disabledEvents(prefs).contains(type)) return;
        JSONArray queue = readQueue(prefs);
        queue.put(event);
        while (queue.length() > MAX_QUEUE) queue = removeFirst(queue);
        prefs.edit().putString(KEY_QUEUE, queue.toString()).apply();
    }

    /**
     * Requires both local consent and remote permission; the remote flag reads true before any
     * policy is fetched.
     */
    private static void enqueueExtended(Context context, JSONObject event) {
        if (!isExtendedEnabled(context) || !preferences(context).getBoolean(KEY_REMOTE_EXTENDED_ALLOWED, true)) return;
        enqueue(context, event);
    }

    /**
     * Builds the shared envelope: random eventId, UTC ISO timestamp, creation time in ms used for
     * TTL pruning, and the current process's producer metadata used to group upload batches.
     * Returns null only if attaching data fails.
     */
    private static JSONObject event(String type, String tier, String severity, JSONObject data) {
        JSONObject event = new JSONObject();
        put(event, "eventId", "OBS-" + UUID.randomUUID());
        put(event, "type", type);
        put(event, "tier", tier);
        put(event, "severity", severity);
        put(event, "timestamp", isoNow());
        put(event, "createdAtMs", System.currentTimeMillis());
        // Both createdAtMs and _producer are local bookkeeping that upload strips from the sent
        // copy.
        put(event, "_producer", producer(PRODUCER_VERSION, PRODUCER_VERSION_CODE, Build.VERSION.SDK_INT, environment()));
        try {
            event.put("data", data == null ? new JSONObject() : data);
            return event;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looks at up to five recent exits of this package and reports only the newest crash, native
     * crash or ANR newer than the stored marker. Any runtime exception is swallowed.
     */
    private static void recordPreviousExit(Context context) {
        try {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager == null) return;
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 5);
            if (exits == null || exits.isEmpty()) return;
            SharedPreferences prefs = preferences(context);
            long last = prefs.getLong(KEY_LAST_EXIT_AT, 0L);
            ApplicationExitInfo selected = null;
            for (ApplicationExitInfo exit : exits) {
                // Skips exits handled on an earlier start.
                if (exit.getTimestamp() <= last) continue;
                if (exit.getReason() != ApplicationExitInfo.REASON_ANR
                        && exit.getReason() != ApplicationExitInfo.REASON_CRASH
                        && exit.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) continue;
                if (selected == null || exit.getTimestamp() > selected.getTimestamp()) selected = exit;
            }
            if (selected == null) return;
            byte[] summary = selected.getProcessStateSummary();
            // An exit with no summary, or older than the queue TTL, is marked handled without
            // being reported.
            if (summary == null || System.currentTimeMillis() - selected.getTimestamp() > QUEUE_TTL_MS) {
                prefs.edit().putLong(KEY_LAST_EXIT_AT, selected.getTimestamp()).apply();
                return;
            }
            // The -1 limit keeps trailing empty fields, so "SA1|lite|1.2|5|34|" gives six parts
            // with an empty environment, which then fails the environment check.
            String[] parts = new String(summary, StandardCharsets.UTF_8).split("\\|", -1);
            // Checks the record written by initialize: tag, edition, a dotted version of 2 to 4
            // numbers, a positive code, API 33..100 and a known environment. A failing record
            // returns without moving the marker; a non-numeric field throws NumberFormatException,
            // which the catch below absorbs.
            if (parts.length != 6 || !"SA1".equals(parts[0]) || !"lite".equals(parts[1])
                    || !parts[2].matches("[0-9]+(?:\\.[0-9]+){1,3}")
                    || Integer.parseInt(parts[3]) <= 0
                    || Integer.parseInt(parts[4]) < 33 || Integer.parseInt(parts[4]) > 100
                    || !( "production".equals(parts[5]) || "ci".equals(parts[5]) )) return;
            // Crash events carry no stack; identical reason, status and importance always hash to
            // the same fingerprint.
            boolean anr = selected.getReason() == ApplicationExitInfo.REASON_ANR;
            JSONObject data = new JSONObject();
            put(data, "operation", "previous_process");
            if (anr) put(data, "exitReason", "anr");
            else {
                put(data, "errorClass", "android_exit_reason_" + selected.getReason());
                put(data, "stackFingerprint", fingerprint(selected.getReason() + ":" + selected.getStatus() + ":" + selected.getImportance()));
            }
            JSONObject event = event(anr ? "app.anr" : "app.crash", "essential", "error", data);
            // Replaces the envelope's time and producer with the exit's own time and the older
            // process's metadata, so the event is batched with events of that version.
            put(event, "timestamp", isoAt(selected.getTimestamp()));
            put(event, "_producer", producer(parts[2], Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), parts[5]));
            enqueue(context, event);
            // The marker advances only after the event is queued.
            prefs.edit().putLong(KEY_LAST_EXIT_AT, selected.getTimestamp()).apply();
        } catch (RuntimeException ignored) {
            // Historical process reasons are optional and must not affect app startup.
        }
    }

    /**
     * Skips the fetch when the last stored check is under six hours old. A non-2xx status or a
     * reply lacking a policy object throws to scheduleUpload, leaving the check time unchanged so
     * the next schedule tries again.
     */
    private static void refreshPolicyIfNeeded(Context context) throws Exception {
        SharedPreferences prefs = preferences(context);
        long now = System.currentTimeMillis();
        if (now - prefs.getLong(KEY_POLICY_CHECKED_AT, 0L) < POLICY_REFRESH_MS) return;
        HttpURLConnection connection = open("https://telemetry.example/v1/observability-policy", "GET");
        try {
            JSONObject response = new JSONObject(readText(connection.getInputStream()));
            JSONObject policy = response.getJSONObject("policy");
            boolean enabled = policy.optBoolean("enabled", true);
            JSONArray disabledApps = policy.optJSONArray("disabledApps");
            if (disabledApps != null) {
                for (int i = 0; i < disabledApps.length(); i++) {
                    // The app also counts as disabled when its id appears in disabledApps, even if
                    // enabled is true.
                    if ("screen-awake".equals(disabledApps.optString(i))) enabled = false;
                }
            }
            boolean extendedAllowed = policy.optBoolean("extendedAllowed", true);
            // Clamped into 1..32: a value of 100 becomes 32, and 0 or a negative becomes 1; a
            // missing value gives 32.
            int maxBatch = Math.max(1, Math.min(MAX_BATCH, policy.optInt("maxBatchEvents", MAX_BATCH)));
            JSONArray disabled = policy.optJSONArray("disabledEvents");
            prefs.edit()
                    .putBoolean(KEY_REMOTE_ENABLED, enabled)
                    .putBoolean(KEY_REMOTE_EXTENDED_ALLOWED, extendedAllowed)
                    .putInt(KEY_REMOTE_MAX_BATCH, maxBatch)
                    .putString(KEY_DISABLED_EVENTS, disabled == null ? "[]" : disabled.toString())
                    .putLong(KEY_POLICY_CHECKED_AT, now)
                    .apply();
            // Queued events are brought in line with the new policy now, not only at upload time.
            if (!extendedAllowed) removeExtendedQueued(prefs);
            pruneDisabledQueued(prefs);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Does nothing when remote collection is off. Selection and copying run under the class lock;
     * the HTTP exchange runs unlocked so record calls on other threads do not wait on the network.
     */
    private static void upload(Context context) throws Exception {
        SharedPreferences prefs = preferences(context);
        if (!prefs.getBoolean(KEY_REMOTE_ENABLED, true)) return;
        JSONArray events;
        JSONObject producer;
        synchronized (Observability.class) {
            pruneQueue(prefs);
            JSONArray queued = readQueue(prefs);
            if (queued.length() == 0) return;
            events = new JSONArray();
            boolean remoteExtended = prefs.getBoolean(KEY_REMOTE_EXTENDED_ALLOWED, true);
            boolean localExtended = isExtendedEnabled(context);
            int limit = Math.max(1, Math.min(MAX_BATCH, prefs.getInt(KEY_REMOTE_MAX_BATCH, MAX_BATCH)));
            producer = null;
            // Takes events in queue order, oldest first, until the limit is reached.
            for (int i = 0; i < queued.length() && events.length() < limit; i++) {
                JSONObject event = queued.optJSONObject(i);
                if (event == null) continue;
                // Extended events are skipped, but stay queued, while either flag is off.
                if ("extended".equals(event.optString("tier")) && (!remoteExtended || !localExtended)) continue;
                JSONObject eventProducer = event.optJSONObject("_producer");
                // Events without producer metadata or with an API below 33 are never sent; they
                // stay until the TTL prunes them.
                if (eventProducer == null || eventProducer.optInt("api", 0) < 33) continue;
                if (producer == null) producer = eventProducer;
                // Only events whose producer matches the first eligible one join the batch, since
                // the payload carries one set of version fields; others wait for a later upload.
                // After an update, for example, crash events from the older version go out in
                // their own batch.
                if (!producer.toString().equals(eventProducer.toString())) continue;
                // Copies through a string round trip so removing the bookkeeping fields leaves the
                // queued object unchanged.
                JSONObject payloadEvent = new JSONObject(event.toString());
                payloadEvent.remove("createdAtMs");
                payloadEvent.remove("_producer");
                events.put(payloadEvent);
            }
        }
        // Nothing eligible means no request, and the last-upload state stays as it was.
        if (events.length() == 0) return;
        JSONObject payload = new JSONObject();
        payload.put("schema", SCHEMA);
        payload.put("appId", "screen-awake");
        payload.put("edition", "lite");
        // producer is non-null here because at least one event was added.
        payload.put("appVersion", producer.getString("version"));
        payload.put("versionCode", producer.getInt("code"));
        payload.put("androidApi", producer.getInt("api"));
        payload.put("platform", "android");
        payload.put("environment", producer.getString("env"));
        payload.put("extendedConsent", isExtendedEnabled(context));
        payload.put("events", events);
        HttpURLConnection connection = open("https://telemetry.example/v1/observability", "POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("X-Skazka-Client", "screen-awake");
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends a Content-Length header for exactly these bytes.
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            // Reads the error stream for non-2xx statuses; readText returns an empty string for a
            // null stream.
            String responseText = readText(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            if (status < 200 || status >= 300) throw new IllegalStateException("http_" + status);
            JSONObject response = new JSONObject(responseText);
            // A 2xx reply must still be JSON with accepted true; otherwise the batch stays queued.
            if (!response.optBoolean("accepted", false)) throw new IllegalStateException("not_accepted");
            // Removal by eventId keeps any events queued while the request was in flight.
            removeAccepted(context, events);
            rememberUpload(context, "uploaded");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Rebuilds the queue without the sent ids; ids already pruned or removed meanwhile are simply
     * not found.
     */
    private static synchronized void removeAccepted(Context context, JSONArray accepted) {
        java.util.HashSet<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < accepted.length(); i++) {
            JSONObject event = accepted.optJSONObject(i);
            if (event != null) ids.add(event.optString("eventId"));
        }
        SharedPreferences prefs = preferences(context);
        JSONArray queue = readQueue(prefs);
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject event = queue.optJSONObject(i);
            if (event != null && !ids.contains(event.optString("eventId"))) remaining.put(event);
        }
        prefs.edit().putString(KEY_QUEUE, remaining.toString()).apply();
    }

    /**
     * Keeps events whose createdAtMs lies within the last 7 days; a missing createdAtMs reads as 0
     * and is dropped. Writes only when something was dropped.
     */
    private static synchronized void pruneQueue(SharedPreferences prefs) {
        long cutoff = System.currentTimeMillis() - QUEUE_TTL_MS;
        JSONArray queue = readQueue(prefs);
        JSONArray fresh = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject event = queue.optJSONObject(i);
            if (event != null && event.optLong("createdAtMs", 0L) >= cutoff) fresh.put(event);
        }
        if (fresh.length() != queue.length()) prefs.edit().putString(KEY_QUEUE, fresh.toString()).apply();
    }

    /**
     * No-op when no types are disabled; otherwise rewrites the queue without events of those
     * types.
     */
    private static synchronized void pruneDisabledQueued(SharedPreferences prefs) {
        java.util.Set<String> disabled = disabledEvents(prefs);
        if (disabled.isEmpty()) return;
        JSONArray queue = readQueue(prefs);
        JSONArray retained = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject event = queue.optJSONObject(i);
            if (event != null && !disabled.contains(event.optString("type"))) retained.put(event);
        }
        prefs.edit().putString(KEY_QUEUE, retained.toString()).apply();
    }

    /**
     * Called when the policy forbids the extended tier.
     */
    private static synchronized void removeExtendedQueued(SharedPreferences prefs) {
        JSONArray queue = readQueue(prefs);
        JSONArray retained = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject event = queue.optJSONObject(i);
            if (event != null && !"extended".equals(event.optString("tier"))) retained.put(event);
        }
        prefs.edit().putString(KEY_QUEUE, retained.toString()).apply();
    }

    /**
     * Returns an empty set when the stored string is not valid JSON; blank entries are ignored.
     */
    private static java.util.Set<String> disabledEvents(SharedPreferences prefs) {
        java.util.HashSet<String> result = new java.util.HashSet<>();
        try {
            JSONArray disabled = new JSONArray(prefs.getString(KEY_DISABLED_EVENTS, "[]"));
            for (int i = 0; i < disabled.length(); i++) {
                String type = disabled.optString(i, "");
                if (!type.isEmpty()) result.add(type);
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Copies every entry but the first; entries that are not objects are dropped too.
     */
    private static JSONArray removeFirst(JSONArray source) {
        JSONArray result = new JSONArray();
        for (int i = 1; i < source.length(); i++) {
            JSONObject event = source.optJSONObject(i);
            if (event != null) result.put(event);
        }
        return result;
    }

    /**
     * A corrupt or missing stored queue reads as empty, and the next write replaces it.
     */
    private static JSONArray readQueue(SharedPreferences prefs) {
        try { return new JSONArray(prefs.getString(KEY_QUEUE, "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * Waits up to 8 s to connect and 15 s for reads; output is enabled only for POST.
     */
    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "Screen-Awake/0.1.28 obs/1");
        connection.setRequestProperty("Cache-Control", "no-cache");
        if ("POST".equals(method)) connection.setDoOutput(true);
        return connection;
    }

    /**
     * Joins lines without separators, which leaves JSON bodies intact; a null stream gives an
     * empty string.
     */
    private static String readText(InputStream stream) throws Exception {
        if (stream == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder value = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) value.append(line);
            return value.toString();
        }
    }

    /**
     * Always goes through the application context, so every caller reaches the same preferences
     * file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The result text is capped at 100 characters.
     */
    private static void rememberUpload(Context context, String result) {
        preferences(context).edit()
                .putLong(KEY_LAST_UPLOAD_AT, System.currentTimeMillis())
                .putString(KEY_LAST_UPLOAD_RESULT, safe(result, 100))
                .apply();
    }

    /**
     * Returns an empty string for null, turns CR and LF into spaces, trims, then cuts to max: "
     * a\nb  " with max 2 becomes "a b" and then "a ".
     */
    private static String safe(String value, int max) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() <= max ? clean : clean.substring(0, max);
    }

    /**
     * The keys version, code, api and env are read back in upload; api filters events and the
     * others fill the payload fields.
     */
    private static JSONObject producer(String version, int code, int api, String env) {
        JSONObject value = new JSONObject();
        put(value, "version", version);
        put(value, "code", code);
        put(value, "api", api);
        put(value, "env", env);
        return value;
    }

    /**
     * Returns ci when the build fingerprint or hardware name matches common emulator markers,
     * otherwise production; upload sends it as the environment.
     */
    private static String environment() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                ? "ci" : "production";
    }
    private static String isoNow() {
        return isoAt(System.currentTimeMillis());
    }

    /**
     * Creates a new formatter per call because SimpleDateFormat is not thread-safe; output is UTC
     * with milliseconds.
     */
    private static String isoAt(long timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timestamp));
    }

    /**
     * Returns the first 10 bytes of the SHA-256 digest as 20 lowercase hex digits, or
     * "unavailable" if hashing fails.
     */
    private static String fingerprint(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < 10; i++) result.append(String.format(Locale.US, "%02x", hash[i] & 0xFF));
            return result.toString();
        } catch (Exception ignored) { return "unavailable"; }
    }

    /**
     * Swallows JSON exceptions so builders never throw; a failed put just leaves the key out.
     */
    private static void put(JSONObject target, String key, Object value) {
        try { target.put(key, value); } catch (Exception ignored) {}
    }
}
