/*
 * Downloads one HTTP resource into a target file through caller-supplied hooks: a URI policy
 * checked on every hop, a gate checked between steps, a listener for temporary rejections, a
 * progress callback, per-URI headers, connection callbacks, bandwidth pacing, the transport and
 * telemetry. Each download goes through AdaptiveSegmentedTransfer, which fetches ranges in
 * parallel when the request's policy and the server allow it and otherwise calls this client's
 * sequential path: one GET, written to <target>.part, verified and moved atomically over the
 * target.
 */
package com.talnotia.skazka.download;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;

public final class HttpTransferClient {
    public interface UriPolicy {
        boolean allowed(URI uri);
    }

    public interface Gate {
        void check() throws IOException;
    }

    /** Told of 408, 425, 429 and 5xx answers with their Retry-After header (null when absent). */
    public interface RejectionListener {
        void rejected(URI uri, int status, String retryAfter) throws IOException;
    }

    /** Receives the running total of bytes downloaded; throwing aborts the transfer. */
    public interface Progress {
        void bytes(long total) throws IOException;
    }

    public interface HeaderProvider {
        Map<String, String> headers(URI uri) throws IOException;
    }

    /**
     * Brackets every connection: beforeOpen before it is opened, opened once all request headers
     * are set and before it is sent, closed after it is disconnected.
     */
    public interface ConnectionLifecycle {
        default void beforeOpen(URI uri) throws IOException {
        }

        default void opened(URI uri, HttpURLConnection connection) {
        }

        default void closed(URI uri, HttpURLConnection connection) {
        }
    }

    private final UriPolicy uriPolicy;
    private final Gate gate;
    private final RejectionListener rejections;
    private final Progress progress;
    private final HeaderProvider headerProvider;
    private final ConnectionLifecycle lifecycle;
    private final BandwidthController bandwidthController;
    private final TransferTransport transport;
    private final TransferTelemetryListener telemetryListener;

    public HttpTransferClient(UriPolicy uriPolicy, Gate gate, RejectionListener rejections, Progress progress) {
        this(uriPolicy, gate, rejections, progress, null, null, null, null, null);
    }

    /** Only the URI policy is required; every other null hook becomes a no-op or the default. */
    public HttpTransferClient(UriPolicy uriPolicy, Gate gate, RejectionListener rejections, Progress progress,
                              HeaderProvider headerProvider, ConnectionLifecycle lifecycle,
                              BandwidthController bandwidthController, TransferTransport transport,
                              TransferTelemetryListener telemetryListener) {
        if (uriPolicy == null) {
            throw new IllegalArgumentException("URI policy is required");
        }
        this.uriPolicy = uriPolicy;
        this.gate = gate == null ? () -> { } : gate;
        this.rejections = rejections == null ? (uri, status, retryAfter) -> { } : rejections;
        this.progress = progress == null ? total -> { } : progress;
        this.headerProvider = headerProvider == null ? uri -> Map.of() : headerProvider;
        this.lifecycle = lifecycle == null ? new ConnectionLifecycle() { } : lifecycle;
        this.bandwidthController = bandwidthController == null ? BandwidthController.UNLIMITED : bandwidthController;
        this.transport = transport == null ? UrlConnectionTransport.INSTANCE : transport;
        this.telemetryListener = telemetryListener == null ? TransferTelemetryListener.NOOP : telemetryListener;
    }

    public HttpTransferResult download(HttpTransferRequest request, Path target) throws IOException {
        return AdaptiveSegmentedTransfer.download(request, target, uriPolicy, gate, rejections, progress,
                headerProvider, lifecycle, bandwidthController, transport, telemetryListener, this::sequential);
    }

    /**
     * One GET with manual redirects. Failures other than HTTP statuses carry status 0, and the
     * .part file is removed on every failure, so only a verified body ever reaches the target.
     */
    private HttpTransferResult sequential(HttpTransferRequest request, Path target) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Path part = AdaptiveSegmentedTransfer.sequentialPartPath(target);
        URI currentUri = request.uri();
        int redirectCount = 0;
        while (true) {
            AdaptiveSegmentedTransfer.checkGate(gate);
            if (!uriPolicy.allowed(currentUri)) {
                throw new DownloadException(DownloadErrorCategory.URI_REJECTED, "Transfer URI rejected by policy");
            }
            lifecycle.beforeOpen(currentUri);
            long startedAt = TransferTelemetry.nowNanos();
            HttpURLConnection connection = transport.open(currentUri);
            final URI requestUri = currentUri;
            boolean readingBody = false;
            try {
                AdaptiveSegmentedTransfer.configure(connection, request);
                AdaptiveSegmentedTransfer.applyHeaders(connection, request.headers(), request.uri(), currentUri);
                AdaptiveSegmentedTransfer.applyHeaders(connection, headerProvider.headers(currentUri), currentUri,
                        currentUri);
                lifecycle.opened(currentUri, connection);
                int status = connection.getResponseCode();
                TransferTelemetry.emit(telemetryListener, TransferTelemetryStage.RESPONSE_HEADERS, currentUri,
                        transport, status, 0, 0, 1, TransferTelemetry.elapsedMillis(startedAt), 0, null,
                        Map.of("metric", "ttfb"));
                if (status >= 300 && status < 400) {
                    if (redirectCount++ >= request.maxRedirects()) {
                        throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status, "Too many redirects");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isBlank()) {
                        throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status,
                                "Redirect without Location");
                    }
                    currentUri = currentUri.resolve(location.trim());
                    continue;
                }
                if (AdaptiveSegmentedTransfer.retryableHttp(status)) {
                    rejections.rejected(currentUri, status, connection.getHeaderField("Retry-After"));
                    throw new DownloadException(DownloadErrorCategory.HTTP_RETRYABLE, status,
                            "Server temporarily rejected transfer (HTTP " + status + ")");
                }
                if (status != 200) {
                    throw new DownloadException(DownloadErrorCategory.HTTP_FATAL, status,
                            "Unexpected HTTP status " + status);
                }
                String contentType = AdaptiveSegmentedTransfer.text(connection.getContentType());
                AdaptiveSegmentedTransfer.validateMime(request, 0, contentType);
                long length = connection.getContentLengthLong();
                if (length > request.maxBytes()) {
                    throw new DownloadException(DownloadErrorCategory.SIZE_LIMIT, "Transfer exceeds size limit");
                }
                AdaptiveSegmentedTransfer.checkGate(gate);
                readingBody = true;
                MessageDigest digest = AdaptiveSegmentedTransfer.sha256Digest();
                long total = 0L;
                try (InputStream input = connection.getInputStream(); OutputStream output = Files.newOutputStream(part)) {
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        AdaptiveSegmentedTransfer.checkGate(gate);
                        if (read > request.maxBytes() - total) {
                            throw new DownloadException(DownloadErrorCategory.SIZE_LIMIT, "Transfer exceeds size limit");
                        }
                        bandwidthController.acquire(request.qos(), read);
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        total += read;
                        progress.bytes(total);
                    }
                }
                if (length >= 0L && total != length) {
                    throw new DownloadException(DownloadErrorCategory.CONTENT_TRUNCATED, 0,
                            "Body ended before Content-Length", new EOFException(total + " of " + length + " bytes"));
                }
                String sha256 = AdaptiveSegmentedTransfer.hex(digest.digest());
                if (!request.expectedSha256().isEmpty() && !request.expectedSha256().equals(sha256)) {
                    throw new DownloadException(DownloadErrorCategory.HASH_MISMATCH, "SHA-256 mismatch");
                }
                AdaptiveSegmentedTransfer.checkGate(gate);
                AdaptiveSegmentedTransfer.commitAtomic(part, target);
                TransferTelemetry.emit(telemetryListener, TransferTelemetryStage.COMPLETE, currentUri, transport,
                        status, total, 0, 1, TransferTelemetry.elapsedMillis(startedAt), 0, null, Map.of());
                return new HttpTransferResult(currentUri, status, total, false, contentType,
                        AdaptiveSegmentedTransfer.text(connection.getHeaderField("ETag")),
                        AdaptiveSegmentedTransfer.text(connection.getHeaderField("Last-Modified")), total, sha256);
            } catch (IOException exception) {
                Files.deleteIfExists(part);
                throw AdaptiveSegmentedTransfer.classify(exception, readingBody);
            } finally {
                connection.disconnect();
                try {
                    lifecycle.closed(requestUri, connection);
                } catch (RuntimeException ignored) {
                    // Cleanup listeners must not replace the transfer's outcome.
                }
            }
        }
    }
}
