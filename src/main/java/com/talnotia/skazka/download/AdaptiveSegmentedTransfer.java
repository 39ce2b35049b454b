/*
 * Downloads an HTTP resource into a target file by fetching byte ranges in parallel and then
 * joining them. A one-byte range probe follows redirects, learns the total length and picks an
 * ETag or Last-Modified validator; when ranges can't be used, the work goes to a
 * SequentialFallback instead. Otherwise each range gets its own worker thread that writes a
 * sibling segment file, and a metadata file records the source, validator, length and segment
 * count so a later call can resume partial segments. Once all workers finish, the segments are
 * joined into a .part file, checked for length and optional SHA-256, and atomically moved over the
 * target.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

final class AdaptiveSegmentedTransfer {
  /**
   * Header names, compared lower-cased and trimmed, that applyHeaders sends only when the request
   * stays on the same scheme, host and port.
   */
  private static final Set<String> SENSITIVE = Set.of(
      "authorization", "cookie", "proxy-authorization"
  );

  private AdaptiveSegmentedTransfer() {
  }

  /**
   * Runs probe, plan, parallel fetch, merge, verify and commit in that order, and emits telemetry
   * at each stage. Returns the fallback's result whenever segmenting is not possible or a worker
   * reports a changed or unsatisfiable range. Throws DownloadException for policy, size, hash and
   * HTTP failures. Segment files and metadata left behind by a failure are kept for the next
   * resumed call.
   */
  static HttpTransferResult download(
      HttpTransferRequest request,
      Path targetPath,
      HttpTransferClient.UriPolicy uriPolicy,
      HttpTransferClient.Gate gate,
      HttpTransferClient.RejectionListener rejections,
      HttpTransferClient.Progress progress,
      HttpTransferClient.HeaderProvider headerProvider,
      HttpTransferClient.ConnectionLifecycle lifecycle,
      BandwidthController bandwidthController,
      TransferTransport transport,
      TransferTelemetryListener telemetryListener,
      SequentialFallback sequentialFallback
  ) throws IOException {
    final Probe probe = probe(request, uriPolicy, gate, rejections, headerProvider, lifecycle, transport,
        telemetryListener);
    // A non-segmentable probe may carry a total length of -1, so the policy is asked only for
    // segmentable probes.
    final int segments = probe.segmentable
        ? request.segmentedPolicy().segmentsFor(probe.totalLength)
        : 1;
    if (segments <= 1) {
      // Removes any segment files and segment metadata so that a later segmented attempt can't
      // resume from stale pieces.
      clearSegmented(targetPath, 8);
      return sequentialFallback.download(request, targetPath);
    }
    if (probe.totalLength > request.maxBytes()) {
      throw new DownloadException(DownloadErrorCategory.SIZE_LIMIT, probe.status,
          "Transfer exceeds size limit");
    }

    final Path parent = targetPath.toAbsolutePath().getParent();
    if (parent != null) {
      Files.createDirectories(parent);
    }

    // The resume identity is the SHA-256 hex of the normalized request URI, so the same URI with a
    // different target file still maps to a fresh key check.
    final String sourceKey = sha256Text(request.uri().normalize().toString());
    final Path metadataPath = segmentedMetadataPath(targetPath);
    final SegmentedResumeMetadata saved = request.resume()
        ? SegmentedResumeMetadata.load(metadataPath) : null;
    // Saved segments are reused only when resume is requested and the saved key, validator, total
    // length and segment count all match; any mismatch discards every segment file, because the
    // plan boundaries or content would differ.
    if (!request.resume() || saved == null
        || !saved.matches(sourceKey, probe.validator, probe.totalLength, segments)) {
      clearSegmented(targetPath, 8);
    }
    // The sequential .part path is also the merge target below, so any leftover sequential partial
    // is dropped here.
    deleteSequentialPartial(targetPath);

    final SegmentedResumeMetadata metadata = new SegmentedResumeMetadata(sourceKey, probe.validator,
        probe.etag, probe.lastModified, probe.totalLength, segments);
    // The metadata is written before any worker starts, so segment files on disk always have a
    // matching description if the process stops mid-transfer.
    metadata.saveAtomic(metadataPath);
    final List<Segment> plan = segmentPlan(probe.totalLength, segments);
    // Oversized segment files are deleted here; the bytes of the kept ones become the starting
    // count for the shared progress counter.
    final long resumedBytes = sanitizeExistingSegments(targetPath, plan);
    final AtomicLong downloaded = new AtomicLong(resumedBytes);
    TransferTelemetry.emit(telemetryListener, TransferTelemetryStage.SEGMENT_PLAN, probe.finalUri,
        transport, probe.status, probe.totalLength, resumedBytes, segments, 0, 0, null,
        Map.of("resumed", Boolean.toString(resumedBytes > 0L)));
    final long networkStartedAt = TransferTelemetry.nowNanos();
    final long baselineThrottle = bandwidthController.totalThrottledNanos();

    // One thread per segment, so every unfinished range runs at once; daemon threads don't keep
    // the JVM alive if the caller abandons the transfer.
    ExecutorService executor = Executors.newFixedThreadPool(segments, runnable -> {
      Thread thread = new Thread(runnable, "skazka-download-segment");
      thread.setDaemon(true);
      return thread;
    });
    List<Future<?>> futures = new ArrayList<>();
    ExecutorCompletionService<Void> completion = new ExecutorCompletionService<>(executor);
    // Passed to workers in both the gate and lifecycle positions, so each worker's gate checks and
    // connection callbacks go through this scope rather than the caller's objects directly.
    final TransferWorkerScope workerScope = new TransferWorkerScope(gate, lifecycle);
    boolean reprobeRequired = false;
    try {
      checkGate(gate);
      progress.bytes(resumedBytes);
      for (Segment segment : plan) {
        Path segmentPath = segmentPath(targetPath, segment.index);
        // A segment whose file already has its full length is skipped; a shorter file is resumed
        // from its current size.
        long existing = Files.isRegularFile(segmentPath) ? Files.size(segmentPath) : 0L;
        if (existing == segment.length()) {
          continue;
        }
        futures.add(completion.submit(() -> {
          downloadSegment(request, probe, segment, segmentPath, existing, downloaded, uriPolicy,
              workerScope, rejections, progress, headerProvider, workerScope,
              bandwidthController, transport);
          return null;
        }));
      }

      // Waits for exactly as many completions as tasks were submitted, in finishing order, so the
      // first failing worker is seen without waiting on slower ones.
      for (int pending = futures.size(); pending > 0; pending--) {
        try {
          completion.take().get();
        } catch (InterruptedException exception) {
          Thread.currentThread().interrupt();
          throw new DownloadException(DownloadErrorCategory.CANCELLED, 0, "Segmented transfer interrupted",
              exception);
        } catch (ExecutionException exception) {
          Throwable cause = exception.getCause();
          if (cause instanceof DownloadException download) {
            if (download.category() != DownloadErrorCategory.CONTENT_CHANGED
                && download.category() != DownloadErrorCategory.RANGE_INVALID) {
              throw download;
            }
            // Validator or range mismatch: stop waiting and fall back to a sequential transfer.
            reprobeRequired = true;
            break;
          }
          if (cause instanceof IOException io) {
            throw io;
          }
          // Non-IO failures from a worker, such as runtime exceptions, are wrapped so the caller
          // always sees a DownloadException or IOException.
          throw new DownloadException(DownloadErrorCategory.IO_FAILURE, 0,
              "Segment worker failed", cause);
        }
      }
    } catch (Throwable exception) {
      // On any failure the remaining workers are stopped before the exception leaves, with a join
      // bound of connect plus read timeout plus one second, e.g. 10000 + 30000 + 1000 = 41000 ms.
      workerScope.stopAndJoin(executor, futures,
          (long) request.connectTimeoutMillis() + request.readTimeoutMillis() + 1000L);
      throw exception;
    }
    workerScope.stopAndJoin(executor, futures,
        (long) request.connectTimeoutMillis() + request.readTimeoutMillis() + 1000L);
    checkGate(gate);
    if (reprobeRequired) {
      // A mid-transfer content change makes all segments useless, so they and the metadata are
      // removed before the sequential retry.
      clearSegmented(targetPath, 8);
      return sequentialFallback.download(request, targetPath);
    }
    // Only throttling time accrued during this transfer is reported; the subtraction removes time
    // the controller had counted before, and negative deltas are clamped to zero.
    long throttleDelta = bandwidthController.totalThrottledNanos() - baselineThrottle;
    TransferTelemetry.emit(telemetryListener, TransferTelemetryStage.TRANSFER, probe.finalUri,
        transport, 206, Math.max(0L, probe.totalLength - resumedBytes), resumedBytes, segments,
        TransferTelemetry.elapsedMillis(networkStartedAt), Math.max(0L, throttleDelta) / 1_000_000L,
        null, Map.of());

    long mergeStartedAt = TransferTelemetry.nowNanos();
    Path temporaryPath = sequentialPartPath(targetPath);
    // Segments are merged into the sequential .part path, so the target file itself is never
    // partially written.
    Files.deleteIfExists(temporaryPath);
    MessageDigest digest = sha256Digest();
    long mergedBytes = 0L;
    try (OutputStream output = Files.newOutputStream(temporaryPath,
        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
      byte[] buffer = new byte[32 * 1024];
      for (Segment segment : plan) {
        Path segmentPath = segmentPath(targetPath, segment.index);
        // Every segment is re-checked on disk before merging, since a worker success does not
        // prove the file still has its planned length.
        if (!Files.isRegularFile(segmentPath) || Files.size(segmentPath) != segment.length()) {
          throw new DownloadException(DownloadErrorCategory.CONTENT_TRUNCATED,
              probe.status, "Segment is incomplete before merge");
        }
        try (InputStream input = Files.newInputStream(segmentPath)) {
          int read;
          while ((read = input.read(buffer)) != -1) {
            // The gate is checked once per 32 KiB buffer, so cancellation can interrupt a long
            // merge.
            checkGate(gate);
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            mergedBytes += read;
          }
        }
      }
    }
    // The merged size must equal the probed total; on mismatch only the merge file is removed and
    // the segments stay for a resumed attempt.
    if (mergedBytes != probe.totalLength) {
      Files.deleteIfExists(temporaryPath);
      throw new DownloadException(DownloadErrorCategory.CONTENT_TRUNCATED,
          probe.status, "Merged segmented transfer has unexpected length");
    }

    String actualSha = hex(digest.digest());
    // An empty expected hash skips verification. A mismatch also clears the segments and metadata,
    // because resuming would rebuild the same wrong bytes.
    if (!request.expectedSha256().isEmpty() && !request.expectedSha256().equals(actualSha)) {
      Files.deleteIfExists(temporaryPath);
      clearSegmented(targetPath, 8);
      throw new DownloadException(DownloadErrorCategory.HASH_MISMATCH, probe.status,
          "SHA-256 mismatch");
    }
    TransferTelemetry.emit(telemetryListener, TransferTelemetryStage.VERIFY, probe.finalUri,
        transport, 206, probe.totalLength, resumedBytes, segments,
        TransferTelemetry.elapsedMillis(mergeStartedAt), 0L, null,
        Map.of("sha256Verified", Boolean.toString(!request.expectedSha256().isEmpty())));

    long commitAt = TransferTelemetry.nowNanos();
    checkGate(gate);
    // Segment files and metadata are deleted only after the target has been replaced, so a failed
    // move still leaves them for resuming.
    commitAtomic(temporaryPath, targetPath);
    clearSegmentFiles(targetPath, 8);
    Files.deleteIfExists(metadataPath);
    TransferTelemetry.emit(telemetryListener, TransferTelemetryStage.COMMIT, probe.finalUri,
        transport, 206, probe.totalLength, resumedBytes, segments,
        TransferTelemetry.elapsedMillis(commitAt), 0L, null, Map.of());
    TransferTelemetry.emit(telemetryListener, TransferTelemetryStage.COMPLETE, probe.finalUri,
        transport, 206, probe.totalLength, resumedBytes, segments, 0, 0, null,
        Map.of("resumed", Boolean.toString(resumedBytes > 0L)));
    return new HttpTransferResult(
        probe.finalUri, 206, probe.totalLength, resumedBytes > 0L, probe.contentType,
        probe.etag, probe.lastModified, probe.totalLength, actualSha);
  }

  /**
   * Sends Range: bytes=0-0 and follows redirects by hand, checking the URI policy on every hop.
   * Only a 206 whose Content-Range is exactly 0-0 with a positive total, a body of one byte if a
   * length is given, and a usable validator yields a segmentable Probe. Other non-redirect,
   * non-retryable statuses return a non-segmentable Probe instead of failing.
   */
  private static Probe probe(
      HttpTransferRequest request,
      HttpTransferClient.UriPolicy uriPolicy,
      HttpTransferClient.Gate gate,
      HttpTransferClient.RejectionListener rejections,
      HttpTransferClient.HeaderProvider headerProvider,
      HttpTransferClient.ConnectionLifecycle lifecycle,
      TransferTransport transport,
      TransferTelemetryListener telemetryListener
  ) throws IOException {
    URI currentUri = request.uri();
    URI originalUri = request.uri();
    int redirectCount = 0;
    while (true) {
      checkGate(gate);
      if (!uriPolicy.allowed(currentUri)) {
        throw new DownloadException(DownloadErrorCategory.URI_REJECTED,
            "Transfer URI rejected by policy");
      }
      lifecycle.beforeOpen(currentUri);
      long requestStartedAt = TransferTelemetry.nowNanos();
      HttpURLConnection connection = transport.open(currentUri);
      final URI requestUri = currentUri;
      TransferTelemetry.emit(telemetryListener, TransferTelemetryStage.REQUEST_OPEN, currentUri,
          transport, 0, 0, 0, 0, TransferTelemetry.elapsedMillis(requestStartedAt), 0, null,
          Map.of("probe", "true", "http3Capable", Boolean.toString(transport.http3Capable())));
      try {
        configure(connection, request);
        // Caller headers are compared against the original URI, so sensitive ones are dropped once
        // a redirect leaves that origin. Provider headers are compared against the current URI on
        // both sides, so they pass whenever that URI has a host.
        applyHeaders(connection, request.headers(), originalUri, currentUri);
        applyHeaders(connection, headerProvider.headers(currentUri), currentUri, currentUri);
        connection.setRequestProperty("Range", "bytes=0-0");
        lifecycle.opened(currentUri, connection);
        long responseStartedAt = TransferTelemetry.nowNanos();
        int status = connection.getResponseCode();
        TransferTelemetry.emit(telemetryListener, TransferTelemetryStage.RESPONSE_HEADERS,
            currentUri, transport, status, 0, 0, 0, TransferTelemetry.elapsedMillis(responseStartedAt),
            0, null, Map.of("probe", "true", "metric", "ttfb"));
        if (status >= 300 && status < 400) {
          // The post-increment counts this redirect: with maxRedirects 2, the third redirect
          // response throws.
          if (redirectCount++ >= request.maxRedirects()) {
            throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status,
                "Too many redirects");
          }
          String location = connection.getHeaderField("Location");
          if (location == null || location.isBlank()) {
            throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status,
                "Redirect without Location");
          }
          // A relative Location is resolved against the URI that answered, and the loop then
          // re-checks policy for the new address.
          currentUri = currentUri.resolve(location.trim());
          continue;
        }
        if (retryableHttp(status)) {
          rejections.rejected(currentUri, status, connection.getHeaderField("Retry-After"));
          throw new DownloadException(DownloadErrorCategory.HTTP_RETRYABLE, status,
              "Server temporarily rejected transfer (HTTP " + status + ")");
        }
        String contentType = text(connection.getContentType());
        validateMime(request, status, contentType);
        if (status != 206) {
          return new Probe(currentUri, status, -1, "", text(connection.getHeaderField("ETag")),
              text(connection.getHeaderField("Last-Modified")), contentType, false);
        }
        HttpContentRange range = HttpContentRange.parse(connection.getHeaderField("Content-Range"));
        long total = range == null ? -1L : range.total;
        long bodyLength = connection.getContentLengthLong();
        // Any deviation from a clean one-byte first range means range requests can't be trusted,
        // so the result is marked non-segmentable and the transfer falls back.
        if (range == null || range.first != 0 || range.last != 0 || total <= 0
            || (bodyLength >= 0 && bodyLength != 1)) {
          return new Probe(currentUri, status, total, "", text(connection.getHeaderField("ETag")),
              text(connection.getHeaderField("Last-Modified")), contentType, false);
        }
        if (total > request.maxBytes()) {
          throw new DownloadException(DownloadErrorCategory.SIZE_LIMIT, status,
              "Transfer exceeds size limit");
        }
        String etag = text(connection.getHeaderField("ETag"));
        String lastModified = text(connection.getHeaderField("Last-Modified"));
        // A weak ETag (W/ prefix) is not used as the If-Range validator; Last-Modified is used
        // instead, and an empty result makes the resource non-segmentable.
        String validator = strongEtag(etag) ? etag : lastModified;
        try (InputStream input = connection.getInputStream()) {
          // Reads the single probed byte of the body before the stream is closed.
          input.read();
        }
        return new Probe(currentUri, status, total, validator, etag, lastModified,
            contentType, !validator.isEmpty());
      } catch (IOException exception) {
        // Timeouts here count as connect/response timeouts because no body is being streamed.
        throw classify(exception, false);
      } finally {
        // Runs for redirects, returns and failures alike, so each hop's connection is released and
        // reported closed.
        connection.disconnect();
        try {
          lifecycle.closed(requestUri, connection);
        } catch (RuntimeException ignored) {
          // Cleanup listeners must not change the response classification.
        }
      }
    }
  }

  /**
   * Fetches one planned range, starting after any bytes already in the segment file, with If-Range
   * carrying the probe's validator. Status 200 or 416 is reported as CONTENT_CHANGED or
   * RANGE_INVALID so the caller switches to the sequential path; other unexpected statuses are
   * fatal. The response's Content-Range, ETag or Last-Modified and Content-Length must all match
   * the plan before any byte is written.
   */
  private static void downloadSegment(
      HttpTransferRequest request,
      Probe probe,
      Segment segment,
      Path segmentPath,
      long existing,
      AtomicLong downloaded,
      HttpTransferClient.UriPolicy uriPolicy,
      HttpTransferClient.Gate gate,
      HttpTransferClient.RejectionListener rejections,
      HttpTransferClient.Progress progress,
      HttpTransferClient.HeaderProvider headerProvider,
      HttpTransferClient.ConnectionLifecycle lifecycle,
      BandwidthController bandwidthController,
      TransferTransport transport
  ) throws IOException {
    // For a segment 4..6 with one byte already saved, the request asks for bytes=5-6.
    long startPosition = segment.start + existing;
    URI originalUri = request.uri();
    // Starts from the probe's final URI so the probe's redirects are not repeated, while origin
    // checks for caller headers still compare against the original request URI.
    URI currentUri = probe.finalUri;
    int redirectCount = 0;
    while (true) {
      checkGate(gate);
      if (!uriPolicy.allowed(currentUri)) {
        throw new DownloadException(DownloadErrorCategory.URI_REJECTED,
            "Transfer URI rejected by policy");
      }
      lifecycle.beforeOpen(currentUri);
      HttpURLConnection connection = transport.open(currentUri);
      final URI requestUri = currentUri;
      boolean readingBody = false;
      try {
        configure(connection, request);
        applyHeaders(connection, request.headers(), originalUri, currentUri);
        applyHeaders(connection, headerProvider.headers(currentUri), currentUri, currentUri);
        connection.setRequestProperty("Range", "bytes=" + startPosition + "-" + segment.end);
        connection.setRequestProperty("If-Range", probe.validator);
        lifecycle.opened(currentUri, connection);
        checkGate(gate);
        int status = connection.getResponseCode();
        if (status >= 300 && status < 400) {
          if (redirectCount++ >= request.maxRedirects()) {
            throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status,
                "Too many redirects");
          }
          String location = connection.getHeaderField("Location");
          if (location == null || location.isBlank()) {
            throw new DownloadException(DownloadErrorCategory.REDIRECT_ERROR, status,
                "Redirect without Location");
          }
          currentUri = currentUri.resolve(location.trim());
          continue;
        }
        if (retryableHttp(status)) {
          rejections.rejected(currentUri, status, connection.getHeaderField("Retry-After"));
          throw new DownloadException(DownloadErrorCategory.HTTP_RETRYABLE, status,
              "Server temporarily rejected segment (HTTP " + status + ")");
        }
        // A 200 reply to an If-Range request means the server sent the whole resource, which
        // happens when the validator no longer matches.
        if (status == 200) {
          throw new DownloadException(DownloadErrorCategory.CONTENT_CHANGED, status,
              "If-Range validator no longer matches");
        }
        if (status == 416) {
          throw new DownloadException(DownloadErrorCategory.RANGE_INVALID, status,
              "Segment range is no longer satisfiable");
        }
        if (status != 206) {
          throw new DownloadException(DownloadErrorCategory.HTTP_FATAL, status,
              "Unexpected segment HTTP status " + status);
        }
        validateMime(request, status, text(connection.getContentType()));
        HttpContentRange range = HttpContentRange.parse(connection.getHeaderField("Content-Range"));
        if (range == null || range.first != startPosition || range.last != segment.end
            || range.total != probe.totalLength) {
          throw new DownloadException(DownloadErrorCategory.RANGE_INVALID, status,
              "Invalid segmented Content-Range");
        }
        String etag = text(connection.getHeaderField("ETag"));
        String lastModified = text(connection.getHeaderField("Last-Modified"));
        // Only a strong probe ETag is compared, and only when the segment reply also has one;
        // otherwise Last-Modified is compared if both sides have it.
        if (strongEtag(probe.etag)) {
          if (!etag.isEmpty() && !probe.etag.equals(etag)) {
            throw new DownloadException(DownloadErrorCategory.CONTENT_CHANGED, status,
                "Segment ETag changed");
          }
        } else if (!probe.lastModified.isEmpty() && !lastModified.isEmpty()
            && !probe.lastModified.equals(lastModified)) {
          throw new DownloadException(DownloadErrorCategory.CONTENT_CHANGED, status,
              "Segment Last-Modified changed");
        }
        // Content-Length must equal the bytes still missing; -1 means the server gave no length
        // and the check is skipped.
        long expectedBytes = segment.length() - existing;
        long bodyLength = connection.getContentLengthLong();
        if (bodyLength >= 0L && bodyLength != expectedBytes) {
          throw new DownloadException(DownloadErrorCategory.RANGE_INVALID, status,
              "Segment Content-Length does not match requested range");
        }
        // From here on, timeouts are classified as read timeouts rather than connect timeouts.
        readingBody = true;
        long segmentBytes = existing;
        // Resumed segments are appended to; fresh ones truncate any leftover file so stale bytes
        // can't precede the new data.
        try (InputStream input = connection.getInputStream();
             OutputStream output = existing > 0L
                 ? Files.newOutputStream(segmentPath,
                     StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                     StandardOpenOption.APPEND)
                 : Files.newOutputStream(segmentPath,
                     StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                     StandardOpenOption.TRUNCATE_EXISTING)) {
          byte[] buffer = new byte[32 * 1024];
          int read;
          while ((read = input.read(buffer)) != -1) {
            checkGate(gate);
            // Bandwidth is acquired per chunk before writing, so throttling delays each worker
            // according to the request's QoS.
            bandwidthController.acquire(request.qos(), read);
            segmentBytes += read;
            // Bytes beyond the planned length would corrupt the merge, so the file is deleted and
            // the error raised before those bytes are written.
            if (segmentBytes > segment.length()) {
              Files.deleteIfExists(segmentPath);
              throw new DownloadException(DownloadErrorCategory.RANGE_INVALID, status,
                  "Segment exceeded requested range");
            }
            output.write(buffer, 0, read);
            // Locking on the progress object keeps workers' reports in step with the counter, so
            // the values passed to progress.bytes never go backwards.
            synchronized (progress) {
              progress.bytes(downloaded.addAndGet(read));
            }
          }
        }
        // A stream that ends early leaves a partial file that a resumed call can continue from.
        if (segmentBytes != segment.length()) {
          throw new DownloadException(DownloadErrorCategory.CONTENT_TRUNCATED, status,
              "Segment ended before requested range was complete");
        }
        return;
      } catch (IOException exception) {
        throw classify(exception, readingBody);
      } finally {
        connection.disconnect();
        try {
          lifecycle.closed(requestUri, connection);
        } catch (RuntimeException ignored) {
          // Cleanup listeners must not replace the segment error.
        }
      }
    }
  }

  /**
   * Sums the sizes of segment files that fit their planned length; larger files are deleted and
   * contribute nothing. Full-length files count too, so the result includes segments that won't be
   * fetched again.
   */
  private static long sanitizeExistingSegments(Path targetPath, List<Segment> plan) throws IOException {
    long total = 0L;
    for (Segment segment : plan) {
      Path path = segmentPath(targetPath, segment.index);
      if (!Files.isRegularFile(path)) {
        continue;
      }
      long length = Files.size(path);
      if (length < 0 || length > segment.length()) {
        Files.deleteIfExists(path);
      } else {
        total += length;
      }
    }
    return total;
  }

  /**
   * Splits the total into contiguous inclusive ranges, giving the remainder one extra byte each to
   * the first segments. For 10 bytes in 3 segments: base 3, remainder 1, giving 0..3, 4..6 and
   * 7..9.
   */
  private static List<Segment> segmentPlan(long totalLength, int segmentCount) {
    List<Segment> plan = new ArrayList<>(segmentCount);
    long base = totalLength / segmentCount;
    long remainder = totalLength % segmentCount;
    long cursor = 0L;
    for (int i = 0; i < segmentCount; i++) {
      long length = base + (i < remainder ? 1 : 0);
      long end = cursor + length - 1;
      plan.add(new Segment(i, cursor, end));
      cursor = end + 1;
    }
    return plan;
  }

  static void configure(HttpURLConnection connection, HttpTransferRequest request) {
    // Redirects are followed manually so each hop passes the URI policy and the sensitive-header
    // origin check.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(request.connectTimeoutMillis());
    connection.setReadTimeout(request.readTimeoutMillis());
  }

  static void validateMime(HttpTransferRequest request, int status, String contentType)
      throws DownloadException {
    // Only the content type is lower-cased before the prefix test, so an empty prefix disables the
    // check and a prefix is matched as given.
    if (!request.mimePrefix().isEmpty()
        && !contentType.toLowerCase(Locale.ROOT).startsWith(request.mimePrefix())) {
      throw new DownloadException(DownloadErrorCategory.CONTENT_TYPE_MISMATCH, status,
          "Unexpected content type");
    }
  }

  /**
   * Turns IO failures into categorized DownloadExceptions, passing existing ones through
   * unchanged. The body flag decides whether a socket timeout counts as a read timeout or a
   * connect/response timeout. A plain IOException on an interrupted thread is reported as
   * cancellation.
   */
  static DownloadException classify(IOException exception, boolean body) {
    if (exception instanceof DownloadException download) {
      return download;
    }
    if (exception instanceof UnknownHostException) {
      return new DownloadException(DownloadErrorCategory.DNS_FAILURE, 0, "DNS resolution failed", exception);
    }
    if (exception instanceof SocketTimeoutException) {
      return new DownloadException(
          body ? DownloadErrorCategory.READ_TIMEOUT : DownloadErrorCategory.CONNECT_TIMEOUT,
          0, body ? "Read timed out" : "Connect/response timed out", exception);
    }
    if (exception instanceof SSLException) {
      return new DownloadException(DownloadErrorCategory.TLS_FAILURE, 0, "TLS transfer failed", exception);
    }
    if (Thread.currentThread().isInterrupted()) {
      return new DownloadException(DownloadErrorCategory.CANCELLED, 0, "Transfer cancelled", exception);
    }
    return new DownloadException(DownloadErrorCategory.IO_FAILURE, 0,
        "Segment transfer I/O failed", exception);
  }

  /**
   * Interruption is checked both before and after the gate, so a cancel that arrives during
   * gate.check is still seen on return.
   */
  static void checkGate(HttpTransferClient.Gate gate) throws IOException {
    if (Thread.currentThread().isInterrupted()) {
      throw new DownloadException(DownloadErrorCategory.CANCELLED, "Transfer cancelled");
    }
    gate.check();
    if (Thread.currentThread().isInterrupted()) {
      throw new DownloadException(DownloadErrorCategory.CANCELLED, "Transfer cancelled");
    }
  }

  private static boolean strongEtag(String etag) {
    String value = text(etag);
    // The W/ prefix is matched without regard to case.
    return !value.isEmpty() && !value.regionMatches(true, 0, "W/", 0, 2);
  }

  static Path sequentialPartPath(Path target) {
    return target.resolveSibling(target.getFileName().toString() + ".part");
  }

  private static Path sequentialMetadataPath(Path target) {
    Path part = sequentialPartPath(target);
    return part.resolveSibling(part.getFileName().toString() + ".meta");
  }

  private static Path segmentedMetadataPath(Path target) {
    return target.resolveSibling(target.getFileName().toString() + ".parts.meta");
  }

  private static Path segmentPath(Path target, int index) {
    return target.resolveSibling(target.getFileName().toString() + ".part.seg" + index);
  }

  private static void deleteSequentialPartial(Path target) throws IOException {
    Files.deleteIfExists(sequentialPartPath(target));
    Files.deleteIfExists(sequentialMetadataPath(target));
  }

  /**
   * The segment count to clear is passed in, and every caller here passes 8, so segment indexes up
   * to 7 are removed.
   */
  private static void clearSegmented(Path target, int maximumSegments) throws IOException {
    clearSegmentFiles(target, maximumSegments);
    Files.deleteIfExists(segmentedMetadataPath(target));
  }

  private static void clearSegmentFiles(Path target, int maximumSegments) throws IOException {
    // Indexes 0 up to maximumSegments - 1 are removed, and at least index 0 even when the count is
    // zero or negative.
    for (int i = 0; i < Math.max(1, maximumSegments); i++) {
      Files.deleteIfExists(segmentPath(target, i));
    }
  }

  static void commitAtomic(Path source, Path target) throws IOException {
    try {
      // The move must be atomic: the target is either the old file or the fully verified new one,
      // never a partial copy.
      Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException exception) {
      throw new DownloadException(DownloadErrorCategory.ATOMIC_COMMIT, 0,
          "Atomic file commit is not supported for target filesystem", exception);
    }
  }

  static MessageDigest sha256Digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException exception) {
      // The JDK requires SHA-256 on every platform, so this signals a broken runtime rather than a
      // download error.
      throw new IllegalStateException("SHA-256 is unavailable", exception);
    }
  }

  private static String sha256Text(String value) {
    MessageDigest digest = sha256Digest();
    digest.update(value.getBytes(StandardCharsets.UTF_8));
    return hex(digest.digest());
  }

  /**
   * Lower-case hex, two characters per byte: the byte 0xAB gives 171, whose high nibble 10 maps to
   * 'a' and low nibble 11 to 'b'.
   */
  static String hex(byte[] bytes) {
    char[] map = "0123456789abcdef".toCharArray();
    char[] result = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      int value = bytes[i] & 0xFF;
      result[i * 2] = map[value >>> 4];
      result[i * 2 + 1] = map[value & 0x0F];
    }
    return new String(result);
  }

  static String text(String value) {
    return value == null ? "" : value.trim();
  }

  static void applyHeaders(
      HttpURLConnection connection, Map<String, String> headers, URI originalUri, URI targetUri
  ) {
    if (headers == null || headers.isEmpty()) {
      return;
    }
    boolean sameOrigin = sameOrigin(originalUri, targetUri);
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      String name = entry.getKey();
      String value = entry.getValue();
      // Entries with a null name or value, or a blank name, are skipped rather than sent.
      if (name == null || value == null || name.isBlank()) {
        continue;
      }
      if (sameOrigin || !SENSITIVE.contains(name.trim().toLowerCase(Locale.ROOT))) {
        connection.setRequestProperty(name, value);
      }
    }
  }

  private static boolean sameOrigin(URI left, URI right) {
    // Two URIs match when scheme and host agree ignoring case and effective ports are equal; a
    // null host on the left never matches.
    return left.getScheme().equalsIgnoreCase(right.getScheme())
        && left.getHost() != null
        && left.getHost().equalsIgnoreCase(right.getHost())
        && effectivePort(left) == effectivePort(right);
  }

  private static int effectivePort(URI uri) {
    if (uri.getPort() >= 0) {
      return uri.getPort();
    }
    // Without an explicit port, https counts as 443 and every other scheme as 80.
    return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }

  static boolean retryableHttp(int status) {
    // Statuses 408, 425, 429 and all 5xx are reported to the rejection listener with Retry-After
    // and raised as HTTP_RETRYABLE.
    return status == 408 || status == 425 || status == 429 || status >= 500;
  }

  /**
   * Outcome of the probe request: totalLength is -1 when unknown, and validator is empty unless
   * the transfer is segmentable.
   */
  private static final class Probe {
    final URI finalUri;
    final int status;
    final long totalLength;
    final String validator;
    final String etag;
    final String lastModified;
    final String contentType;
    final boolean segmentable;

    Probe(URI finalUri, int status, long totalLength, String validator, String etag, String lastModified,
          String contentType, boolean segmentable) {
      this.finalUri = finalUri;
      this.status = status;
      this.totalLength = totalLength;
      this.validator = validator;
      this.etag = etag;
      this.lastModified = lastModified;
      this.contentType = contentType;
      this.segmentable = segmentable;
    }
  }

  /**
   * A planned byte range with an inclusive end; index picks the segment file name, e.g. index 2
   * maps to <target>.part.seg2.
   */
  private static final class Segment {
    final int index;
    final long start;
    final long end;

    Segment(int index, long start, long end) {
      this.index = index;
      this.start = start;
      this.end = end;
    }

    long length() {
      // The end is inclusive, so a range 4..6 holds 3 bytes.
      return end - start + 1;
    }
  }

  /**
   * Called when the probe rules out ranges, the policy asks for one segment, or a worker reports a
   * changed or unsatisfiable range; the segmented state is cleared before each call.
   */
  interface SequentialFallback {
    HttpTransferResult download(HttpTransferRequest request, Path targetPath) throws IOException;
  }
}
