/*
 * Performs bounded update reads and downloads for one update operation, each through a transport
 * access that the adapter supplies for the request's purpose. Metadata goes through read, which
 * either downloads to a temporary file via transfer and reads it back, or reads external handoff
 * metadata straight into memory via readEphemeral. Both paths validate every URI against
 * UpdateAdapterSecurity and the access policy, refuse credential or line-breaking headers, attach
 * credentials only for listed origins, and run check plus the access gate between steps. Open
 * connections sit in a shared set so close, from any thread, can mark the instance closed and
 * disconnect them, after which every check fails. Failures leave as UpdateHttpException for HTTP
 * statuses or as UpdateTransportException, flagged transient for timeouts, unknown hosts, refused
 * connections and premature end of stream.
 */
package com.talnotia.skazka.update.android;

import com.talnotia.skazka.download.BandwidthController;
import com.talnotia.skazka.download.DownloadException;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.skazka.download.TransferTelemetryListener;
import com.talnotia.skazka.download.TransferTransport;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ScopedUpdateIo implements UpdateIo, AutoCloseable {
  private final UpdateAdapter adapter;
  private final Path directory;
  private final TransferTransport transport;
  private final HttpTransferClient.Gate commonGate;
  private final HttpTransferClient.RejectionListener rejection;
  /**
   * Concurrent because close may iterate this set on another thread while readEphemeral or the
   * client's lifecycle callbacks add and remove connections.
   */
  private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
  /**
   * Volatile so a close on one thread is seen by check on the thread doing I/O.
   */
  private volatile boolean closed;

  ScopedUpdateIo(
      UpdateAdapter adapter,
      Path directory,
      TransferTransport transport,
      HttpTransferClient.Gate commonGate,
      HttpTransferClient.RejectionListener rejection) {
    this.adapter = adapter;
    this.directory = directory;
    this.transport = transport;
    this.commonGate = commonGate;
    this.rejection = rejection;
  }

  ScopedUpdateIo(
      UpdateAdapter adapter,
      Path directory,
      TransferTransport transport,
      HttpTransferClient.Gate commonGate) {
    // The default rejection listener ignores every rejection.
    this(adapter, directory, transport, commonGate, (uri, statusCode, retryAfter) -> {});
  }

  @Override
  public void check() throws IOException {
    // After close every check fails, aborting reads and transfers at their next checkpoint; the
    // common gate is only consulted while still open.
    if (closed) throw new IOException("Update operation cancelled");
    commonGate.check();
  }

  @Override
public byte[] read(URI uri, UpdateAdapter.Purpose purpose, int maximumBytes) throws Exception {
  // Metadata is bounded between 1 byte and 4 MiB (4,194,304 bytes), and any other bound is refused
  // before any I/O.
  if (maximumBytes < 1 || maximumBytes > 4 * 1024 * 1024) {
    throw new IOException("Invalid metadata bound");
  }
  // External handoff metadata is read in memory only, never through a temporary file.
  if (purpose == UpdateAdapter.Purpose.EXTERNAL_HANDOFF_METADATA) {
    return readEphemeral(uri, purpose, maximumBytes);
  }
  // Other purposes reuse the download path: the body lands in a temporary file under directory,
  // which cleanup removes with its .part side files even when the transfer throws.
  Files.createDirectories(directory);
  Path temporary = Files.createTempFile(directory, "update-io-", ".bytes");
  try {
    // The int bound widens to long for transfer's own 100 MiB check, and progress is ignored.
    transfer(uri, purpose, maximumBytes, "", temporary, bytes -> {});
    // Checked again so a close during the transfer fails the read instead of returning the file.
    check();
    return Files.readAllBytes(temporary);
  } finally {
    cleanup(temporary);
  }
}

// Reads the response into memory, following at most four redirects by hand.
// Open connections are tracked so close() can disconnect them while blocked.
private byte[] readEphemeral(URI target, UpdateAdapter.Purpose purpose, int maximumBytes) throws Exception {
  check();
  try (UpdateTransportAccess access = adapter.transportAccess(purpose)) {
    if (access == null) throw new IOException("Update transport unavailable");

    // Credentials are attached only to connections to the configured origins.
    Set<URI> credentialOrigins = credentialOrigins(access);
    HttpTransferClient.ConnectionLifecycle accessLifecycle = access.lifecycle();

    URI current = target;
    // redirects runs 0 to 4, allowing up to five requests; a redirect answer on the fifth is
    // rejected at the Location check rather than followed.
    for (int redirects = 0; redirects <= 4; redirects++) {
      check();
      access.gate().check();
      // Every hop, including redirect targets, is re-checked against both the purpose's security
      // rules and the access's own policy.
      if (!UpdateAdapterSecurity.allowedUri(current, purpose)
          || !access.uriPolicy().allowed(current)) {
        throw new IOException("Update URI rejected");
      }

      Map<String, String> headers = safeHeaders(access, current);
      HttpURLConnection connection = null;
      // Keeps the URI this connection was opened for, because current may be replaced by a
      // redirect before the finally reports closed.
      URI requested = current;
      accessLifecycle.beforeOpen(current);
      try {
        connection = transport.open(current);
        connections.add(connection);
        // Redirects are handled by the loop so each Location passes the URI checks; identity
        // encoding keeps the body size comparable to Content-Length.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        for (Map.Entry<String, String> header : headers.entrySet()) {
          connection.setRequestProperty(header.getKey(), header.getValue());
        }
        accessLifecycle.opened(current, connection);
        // Credentials depend on the origin of each hop, so a redirect to an unlisted origin is
        // sent without them.
        if (credentialOrigins.contains(UpdateAdapterSecurity.origin(current))) {
          access.authorize(current, connection);
        }

        check();
        access.gate().check();
        int status = connection.getResponseCode();
        if (Set.of(301, 302, 303, 307, 308).contains(status)) {
          String location = connection.getHeaderField("Location");
          if (location == null || redirects == 4) throw new IOException("Update redirect rejected");
          current = current.resolve(location);
          continue;
        }
        if (status != HttpURLConnection.HTTP_OK) throw new UpdateHttpException(status);

        long contentLength = connection.getContentLengthLong();
        // A declared length over the bound fails before reading; an unknown length of -1 passes
        // and is policed while streaming.
        if (contentLength > maximumBytes) throw new IOException("Update response too large");
        try (InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[8192];
          int read;
          while ((read = input.read(buffer)) != -1) {
            check();
            access.gate().check();
            // Written as a subtraction so size plus read cannot overflow; with maximumBytes 100
            // and 96 bytes buffered, a 5-byte read fails (96 > 95) while 4 bytes fits exactly.
            if (output.size() > maximumBytes - read) throw new IOException("Update response too large");
            output.write(buffer, 0, read);
          }
          check();
          access.gate().check();
          // A declared length must match what arrived: Content-Length 500 with only 480 bytes read
          // fails.
          if (contentLength >= 0 && contentLength != output.size()) {
            throw new IOException("Update response length mismatch");
          }
          return output.toByteArray();
        }
      } finally {
        if (connection != null) {
          try {
            // For any opened connection the disconnect and the lifecycle notice both run, and the
            // connection leaves the tracked set even if the notice throws.
            connection.disconnect();
            accessLifecycle.closed(requested, connection);
          } finally {
            connections.remove(connection);
          }
        }
      }
    }
    throw new IOException("Update redirect rejected");
  } catch (Exception exception) {
    // HTTP status failures keep their code; everything else, including the IOExceptions above,
    // becomes UpdateTransportException, transient only when its cause chain holds a network
    // failure.
    if (exception instanceof UpdateHttpException) {
      throw (UpdateHttpException) exception;
    }
    throw new UpdateTransportException(transientFailure(exception));
  }
}

/**
 * Builds the origins that may receive access.authorize; one invalid entry fails the whole
 * operation rather than being skipped.
 */
private static Set<URI> credentialOrigins(UpdateTransportAccess access) throws IOException {
  Set<URI> origins = new HashSet<>();
  // Each credential origin must be an allowed metadata URI without a path.
  for (URI origin : access.credentialOrigins()) {
    if (!UpdateAdapterSecurity.allowedUri(origin, UpdateAdapter.Purpose.METADATA)
        || !(origin.getPath().isEmpty() || origin.getPath().equals("/"))) {
      throw new IOException("Invalid credential origin");
    }
    origins.add(UpdateAdapterSecurity.origin(origin));
  }
  return origins;
}

private static Map<String, String> safeHeaders(UpdateTransportAccess access, URI uri)
    throws IOException {
  // Map.copyOf takes an immutable snapshot; the three credential header names are refused
  // case-insensitively, so credentials arrive only through authorize, and CR or LF in any name or
  // value is refused so no header can split into extra lines.
  Map<String, String> headers = Map.copyOf(access.headers().headers(uri));
  for (Map.Entry<String, String> header : headers.entrySet()) {
    if (Set.of("authorization", "cookie", "proxy-authorization").contains(
        header.getKey().toLowerCase(Locale.ROOT))
        || header.getKey().contains("\r")
        || header.getKey().contains("\n")
        || header.getValue().contains("\r")
        || header.getValue().contains("\n")) {
      throw new IOException("Sensitive generic header rejected");
    }
  }
  return headers;
}

  void transfer(URI uri, UpdateAdapter.Purpose purpose, long maximumBytes, String etag, Path partial,
      HttpTransferClient.Progress progress) throws Exception {
    check();
    // Downloads are bounded between 1 byte and 100 MiB (104,857,600 bytes).
    if (maximumBytes < 1L || maximumBytes > 100L * 1024L * 1024L) {
      throw new IOException("Invalid transfer bound");
    }
    try (UpdateTransportAccess access = adapter.transportAccess(purpose)) {
      if (access == null) throw new IOException("Update transport unavailable");
      Set<URI> credentialOrigins = credentialOrigins(access);
      // A candidate URI must pass both the purpose's security rules and the access's own policy.
      HttpTransferClient.UriPolicy uriPolicy =
          candidate -> UpdateAdapterSecurity.allowedUri(candidate, purpose)
              && access.uriPolicy().allowed(candidate);
      // Combines this instance's closed state and common gate with the access gate; each client
      // callback below runs it before doing anything else.
      HttpTransferClient.Gate gate =
          () -> {
            check();
            access.gate().check();
          };
      HttpTransferClient.ConnectionLifecycle accessLifecycle = access.lifecycle();
      HttpTransferClient client =
          new HttpTransferClient(
              uriPolicy,
              gate,
              (rejectedUri, statusCode, retryAfter) -> {
                gate.check();
                // Rejections reach the listener only for APK transfers.
                if (purpose == UpdateAdapter.Purpose.APK) rejection.rejected(rejectedUri, statusCode, retryAfter);
              },
              bytes -> {
                gate.check();
                progress.bytes(bytes);
              },
              candidate -> {
                gate.check();
                return safeHeaders(access, candidate);
              },
              new HttpTransferClient.ConnectionLifecycle() {
                @Override
                public void beforeOpen(URI target) throws IOException {
                  gate.check();
                  accessLifecycle.beforeOpen(target);
                }

                @Override
                public void opened(URI target, HttpURLConnection connection) {
                  // Connections the client opens are tracked so close can disconnect them
                  // mid-download, and credentials follow the same origin rule as readEphemeral.
                  connections.add(connection);
                  accessLifecycle.opened(target, connection);
                  if (credentialOrigins.contains(UpdateAdapterSecurity.origin(target))) {
                    access.authorize(target, connection);
                  }
                }

                @Override
                public void closed(URI target, HttpURLConnection connection) {
                  try {
                    accessLifecycle.closed(target, connection);
                  } finally {
                    connections.remove(connection);
                  }
                }
              },
              BandwidthController.UNLIMITED,
              transport,
              TransferTelemetryListener.NOOP);
      // Downloads into partial with the caller's etag, the byte bound and identity encoding,
      // calling back through the wrapped policy, gate, header and lifecycle hooks above.
      client.download(
          new HttpTransferRequest(
              uri,
              Map.of("Accept-Encoding", "identity"),
              maximumBytes,
              4,
              10_000,
              15_000,
              "",
              false,
              etag),
          partial);
      // A close racing the end of the download still fails the transfer.
      gate.check();
    } catch (DownloadException exception) {
      // A DownloadException carrying a positive HTTP status keeps that status; otherwise its cause
      // chain decides transience.
      if (exception.httpStatus() > 0) throw new UpdateHttpException(exception.httpStatus());
      throw new UpdateTransportException(transientFailure(exception));
    } catch (Exception exception) {
      if (exception instanceof UpdateHttpException) throw (UpdateHttpException) exception;
      throw new UpdateTransportException(transientFailure(exception));
    }
  }

  private static boolean transientFailure(Throwable throwable) {
    // Walks at most eight links of the cause chain, which also ends cyclic chains; an IOException
    // wrapping a SocketTimeoutException counts as transient.
    int chain = 0;
    for (Throwable current = throwable;
        current != null && chain < 8;
        chain++, current = current.getCause()) {
      if (current instanceof SocketTimeoutException
          || current instanceof UnknownHostException
          || current instanceof ConnectException
          || current instanceof EOFException) return true;
    }
    return false;
  }

  static void cleanup(Path partial) throws IOException {
    // Removes the file and side files derived from its path: for /d/x that means /d/x, /d/x.part,
    // /d/x.part.meta and /d/x.part.meta.tmp, ignoring any that are absent.
    for (String suffix : List.of("", ".part", ".part.meta", ".part.meta.tmp")) {
      Files.deleteIfExists(Paths.get(partial + suffix));
    }
  }

  @Override
  public void close() {
    // Set before disconnecting so checks on other threads already fail while connections are being
    // torn down.
    closed = true;
    for (HttpURLConnection connection : connections) connection.disconnect();
    connections.clear();
  }
}
