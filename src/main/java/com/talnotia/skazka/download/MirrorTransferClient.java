/*
 * Downloads one file from a group of mirrors, trying healthy endpoints in turn until one succeeds
 * or a failure forbids moving on. Each call loads every endpoint's health and drops those still
 * cooling down. It sorts the rest and runs the wrapped HttpTransferClient against each endpoint's
 * URI with merged headers. Every outcome is saved as a new health snapshot, which lets later calls
 * reorder or skip mirrors. Store errors are swallowed, and a telemetry event marks each switch to
 * the next mirror.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Health-aware primary/mirror failover over {@link HttpTransferClient}. */
public final class MirrorTransferClient {
    /**
     * Wall time is used for stored cooldown deadlines, and monotonic time only to measure how long
     * one attempt took.
     */
    public interface TimeSource {
        long wallMillis();
        long monotonicMillis();
    }

    private static final TimeSource SYSTEM_TIME = new TimeSource() {
        @Override public long wallMillis() { return System.currentTimeMillis(); }
        // nanoTime has an arbitrary origin, so this value means something only as a difference
        // within one process.
        @Override public long monotonicMillis() { return System.nanoTime() / 1_000_000L; }
    };

    /**
     * Lowercase header names that are removed from the request's own headers when a mirror's
     * origin differs from the primary URI.
     */
    private static final Set<String> SENSITIVE = Set.of(
            "authorization", "cookie", "proxy-authorization");

    private final HttpTransferClient transferClient;
    private final MirrorHealthStore healthStore;
    private final MirrorHealthPolicy healthPolicy;
    private final TimeSource time;
    private final TransferTelemetryListener telemetry;

    public MirrorTransferClient(HttpTransferClient transferClient) {
        this(transferClient, new InMemoryMirrorHealthStore(),
                MirrorHealthPolicy.defaults(), SYSTEM_TIME, TransferTelemetryListener.NOOP);
    }

    public MirrorTransferClient(HttpTransferClient transferClient,
                                MirrorHealthStore healthStore,
                                MirrorHealthPolicy healthPolicy) {
        this(transferClient, healthStore, healthPolicy, SYSTEM_TIME, TransferTelemetryListener.NOOP);
    }

    public MirrorTransferClient(HttpTransferClient transferClient,
                                MirrorHealthStore healthStore,
                                MirrorHealthPolicy healthPolicy,
                                TimeSource time) {
        this(transferClient, healthStore, healthPolicy, time, TransferTelemetryListener.NOOP);
    }

    public MirrorTransferClient(HttpTransferClient transferClient,
                                MirrorHealthStore healthStore,
                                MirrorHealthPolicy healthPolicy,
                                TimeSource time,
                                TransferTelemetryListener telemetry) {
        if (transferClient == null || healthStore == null || healthPolicy == null || time == null) {
            throw new IllegalArgumentException("Transfer client, health store, policy and time source are required");
        }
        this.transferClient = transferClient;
        this.healthStore = healthStore;
        this.healthPolicy = healthPolicy;
        this.time = time;
        // Telemetry is optional and falls back to the no-op listener; the other collaborators are
        // required.
        this.telemetry = telemetry == null ? TransferTelemetryListener.NOOP : telemetry;
    }

    public MirrorTransferResult download(MirrorSet mirrors,
                                         HttpTransferRequest request,
                                         Path target) throws IOException {
        if (mirrors == null || request == null || target == null) {
            throw new IllegalArgumentException("Mirror set, transfer request and target are required");
        }
        long nowWall = time.wallMillis();
        // One wall-clock reading is used for the whole ordering, so every endpoint is judged at
        // the same instant.
        List<Candidate> candidates = candidates(mirrors, nowWall);
        if (candidates.isEmpty()) {
            // Health is loaded again here. The message gives the earliest positive cooldown
            // deadline, or says no mirror is healthy when no deadline is recorded.
            long earliest = earliestCooldown(mirrors);
            String detail = earliest > 0L
                    ? "All mirrors are cooling down until " + earliest
                    : "No healthy mirror is available";
            throw new DownloadException(DownloadErrorCategory.MIRRORS_EXHAUSTED, 0, detail);
        }

        List<String> attempted = new ArrayList<>();
        DownloadException lastDownload = null;
        IOException lastIo = null;
        // Each candidate carries the snapshot loaded before the loop, and its success or failure
        // snapshot is derived from that one.
        for (int index = 0; index < candidates.size(); index++) {
            Candidate candidate = candidates.get(index);
            MirrorEndpoint endpoint = candidate.endpoint;
            attempted.add(endpoint.id());
            long started = time.monotonicMillis();
            int failedStatus = 0;
            DownloadErrorCategory failedCategory = DownloadErrorCategory.IO_FAILURE;
            try {
                HttpTransferRequest mirrorRequest = requestFor(request, endpoint);
                HttpTransferResult result = transferClient.download(mirrorRequest, target);
                // Latency comes from the monotonic clock so wall-clock changes cannot distort it,
                // and it is clamped at zero.
                long elapsed = Math.max(0L, time.monotonicMillis() - started);
                saveHealth(mirrors.id(), candidate.health.afterSuccess(elapsed));
                // attempted ends with the winning endpoint, so attempts equals the failures plus
                // one.
                return new MirrorTransferResult(mirrors.id(), endpoint.id(), attempted.size(), attempted, result);
            } catch (DownloadException error) {
                DownloadErrorCategory category = error.category();
                // The failure is recorded before the failover check, so even CANCELLED puts this
                // endpoint on the base cooldown.
                recordFailure(mirrors.id(), candidate.health, category);
                if (!healthPolicy.mayFailOver(category)) throw error;
                lastDownload = error;
                failedStatus = error.httpStatus();
                failedCategory = category;
            } catch (IOException error) {
                // Plain I/O errors always allow failover and are recorded as IO_FAILURE with
                // status 0.
                recordFailure(mirrors.id(), candidate.health, DownloadErrorCategory.IO_FAILURE);
                lastIo = error;
            }
            // A switch event is sent only when another candidate remains, and it carries this
            // attempt's status and category.
            if (index + 1 < candidates.size()) {
                MirrorEndpoint next = candidates.get(index + 1).endpoint;
                Map<String, String> attributes = Map.of(
                        "mirrorSetId", mirrors.id(),
                        "from", endpoint.id(),
                        "to", next.id());
                TransferTelemetry.emit(telemetry, TransferTelemetryStage.MIRROR_SWITCH, endpoint.uri(),
                        null, failedStatus, 0L, 0L, 0, 0L, 0L,
                        failedCategory,
                        attributes);
            }
        }
        // When every candidate fails, a DownloadException is thrown in preference to a plain
        // IOException, even if the IOException came later.
        if (lastDownload != null) throw lastDownload;
        if (lastIo != null) throw lastIo;
        throw new DownloadException(DownloadErrorCategory.MIRRORS_EXHAUSTED, "All mirrors were exhausted");
    }

    /**
     * Snapshots follow declaration order and include endpoints that are cooling down; nothing is
     * filtered or sorted.
     */
    public List<MirrorHealthSnapshot> health(MirrorSet mirrors) {
        if (mirrors == null) return List.of();
        List<MirrorHealthSnapshot> snapshots = new ArrayList<>();
        for (MirrorEndpoint endpoint : mirrors.endpoints()) {
            snapshots.add(loadHealth(mirrors.id(), endpoint.id()));
        }
        return List.copyOf(snapshots);
    }

    /**
     * Gives the order download would try right now, leaving out cooling-down endpoints; when all
     * are cooling down the list is empty.
     */
    public List<String> preferredOrder(MirrorSet mirrors) {
        if (mirrors == null) return List.of();
        List<String> ids = new ArrayList<>();
        for (Candidate candidate : candidates(mirrors, time.wallMillis())) {
            ids.add(candidate.endpoint.id());
        }
        return List.copyOf(ids);
    }

    private List<Candidate> candidates(MirrorSet mirrors, long nowWall) {
        List<Candidate> result = new ArrayList<>();
        int index = 0;
        for (MirrorEndpoint endpoint : mirrors.endpoints()) {
            MirrorHealthSnapshot health = loadHealth(mirrors.id(), endpoint.id());
            if (!health.coolingDown(nowWall)) result.add(new Candidate(endpoint, health, index));
            index++;
        }
        // Lower priority value comes first, then fewer consecutive failures, then lower smoothed
        // latency with unmeasured endpoints last, then declaration order. For example, of two
        // priority-0 mirrors with 2 and 0 failures, the second is tried first.
        result.sort(Comparator.comparingInt((Candidate c) -> c.endpoint.priority())
                .thenComparingInt(c -> c.health.consecutiveFailures())
                .thenComparingLong(c -> latencySortValue(c.health.lastLatencyMillis()))
                .thenComparingInt(c -> c.originalIndex));
        return result;
    }

    private long earliestCooldown(MirrorSet mirrors) {
        long earliest = Long.MAX_VALUE;
        for (MirrorEndpoint endpoint : mirrors.endpoints()) {
            MirrorHealthSnapshot health = loadHealth(mirrors.id(), endpoint.id());
            // Zero means no cooldown was set, so it is skipped. Long.MAX_VALUE marks that nothing
            // was found and is turned into 0.
            if (health.cooldownUntil() > 0L) earliest = Math.min(earliest, health.cooldownUntil());
        }
        return earliest == Long.MAX_VALUE ? 0L : earliest;
    }

    private void recordFailure(String mirrorSetId,
                               MirrorHealthSnapshot previous,
                               DownloadErrorCategory category) {
        // The count given to the policy includes this failure, so a first failure gets exponent 0
        // and the base cooldown.
        int failures = previous.consecutiveFailures() + 1;
        long cooldown = healthPolicy.cooldownMillis(category, failures);
        // The deadline is in wall-clock time so it stays comparable with later wallMillis
        // readings. Saturation keeps a huge cooldown from wrapping negative.
        long until = saturatedAdd(time.wallMillis(), cooldown);
        saveHealth(mirrorSetId, previous.afterFailure(category, until));
    }

    private MirrorHealthSnapshot loadHealth(String mirrorSetId, String endpointId) {
        try {
            MirrorHealthSnapshot health = healthStore.load(mirrorSetId, endpointId);
            // A store with no record yields a healthy snapshot, so new endpoints are eligible at
            // once.
            return health == null ? MirrorHealthSnapshot.healthy(endpointId) : health;
        } catch (IOException ignored) {
            // A health-store outage must not make all mirrors unavailable.
            return MirrorHealthSnapshot.healthy(endpointId);
        }
    }

    private void saveHealth(String mirrorSetId, MirrorHealthSnapshot snapshot) {
        try {
            healthStore.save(mirrorSetId, snapshot);
        } catch (IOException ignored) {
            // Health is advisory. The transfer result itself remains authoritative.
        }
    }

    /**
     * Every other setting of the original request, including the expected SHA-256, is carried over
     * unchanged; only the URI and headers differ.
     */
    private static HttpTransferRequest requestFor(HttpTransferRequest base,
                                                  MirrorEndpoint endpoint) {
        Map<String, String> headers = mergeHeaders(
                base.headers(), endpoint.headers(), base.uri(), endpoint.uri());
        return new HttpTransferRequest(endpoint.uri(), headers, base.maxBytes(),
                base.maxRedirects(), base.connectTimeoutMillis(), base.readTimeoutMillis(),
                base.mimePrefix(), base.resume(), base.expectedSha256(), base.qos(),
                base.segmentedPolicy());
    }

    private static Map<String, String> mergeHeaders(Map<String, String> base,
                                                    Map<String, String> endpoint,
                                                    URI primary,
                                                    URI mirror) {
        LinkedHashMap<String, String> merged = new LinkedHashMap<>();
        // Origin is compared with the primary request URI, not with the previous mirror.
        boolean sameOrigin = sameOrigin(primary, mirror);
        if (base != null) {
            for (Map.Entry<String, String> entry : base.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                if (name == null || value == null || name.isBlank()) continue;
                // Sensitive names are matched after trimming and lowercasing, so "Cookie " and
                // "COOKIE" are both dropped for another origin.
                if (!sameOrigin && SENSITIVE.contains(name.trim().toLowerCase(Locale.ROOT))) continue;
                merged.put(name, value);
            }
        }
        if (endpoint != null) {
            for (Map.Entry<String, String> entry : endpoint.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                // Endpoint headers are added after the base ones, are not filtered, and win when
                // the name is identical. Names are compared exactly, so "Accept" and "accept" both
                // remain.
                if (name != null && value != null && !name.isBlank()) merged.put(name, value);
            }
        }
        return Map.copyOf(merged);
    }

    private static boolean sameOrigin(URI first, URI second) {
        // Scheme and host are compared ignoring case, and a primary URI without a host is never
        // the same origin.
        return first.getScheme().equalsIgnoreCase(second.getScheme())
                && first.getHost() != null
                && first.getHost().equalsIgnoreCase(second.getHost())
                && effectivePort(first) == effectivePort(second);
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        // A missing port takes the scheme's default, so an https URI without a port matches one
        // with port 443.
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static long latencySortValue(long latency) {
        return latency <= 0L ? Long.MAX_VALUE : latency;
    }
    private static long saturatedAdd(long left, long right) {
        // Returns Long.MAX_VALUE instead of wrapping on overflow; non-positive right values are
        // added directly.
        return right > 0L && left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Pairs an endpoint with the snapshot loaded for ordering and with its position in the set,
     * which is the final tie-breaker.
     */
    private static final class Candidate {
        final MirrorEndpoint endpoint;
        final MirrorHealthSnapshot health;
        final int originalIndex;
        Candidate(MirrorEndpoint endpoint, MirrorHealthSnapshot health, int originalIndex) {
            this.endpoint = endpoint;
            this.health = health;
            this.originalIndex = originalIndex;
        }
    }
}
