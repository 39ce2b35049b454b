/*
 * Runs HttpTransferClient against a local HTTP server that serves a three-byte body, a redirect, a
 * redirect loop, a busy 503 and a truncated body. Each test downloads into a temporary folder and
 * checks either the replaced target and reported result, or the error category with no target or
 * .part file left behind.
 */
package com.talnotia.skazka.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talnotia.skazka.update.Hashing;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpTransferClientTest {
    /**
     * The hex digest the three-byte body "abc" must hash to, as the first test asserts through
     * Hashing.
     */
    private static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private final List<String> rejections = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; uri() reads the bound one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> respond(exchange, 200, "abc", 3));
        server.createContext("/start", exchange -> redirect(exchange, "/file"));
        // Redirects to itself, so only the client's redirect limit ends the request.
        server.createContext("/loop", exchange -> redirect(exchange, "/loop"));
        server.createContext("/busy", exchange -> {
            exchange.getResponseHeaders().set("Retry-After", "120");
            respond(exchange, 503, "", -1);
        });
        // Declares ten bytes and closes the connection after five.
        server.createContext("/short", exchange -> respond(exchange, 200, "abcde", 10));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadFollowsRedirectVerifiesSha256AndReplacesTarget() throws Exception {
        Path target = folder.getRoot().toPath().resolve("file.bin");
        Files.writeString(target, "old");
        List<Long> progress = new ArrayList<>();
        HttpTransferResult result = new HttpTransferClient(uri -> "127.0.0.1".equals(uri.getHost()), null, null,
                progress::add).download(request("/start", 100, ABC_SHA256.toUpperCase()), target);
        assertEquals("abc", Files.readString(target));
        assertEquals(ABC_SHA256, Hashing.sha256(target));
        assertEquals(ABC_SHA256, result.sha256());
        assertEquals(uri("/file"), result.finalUri());
        assertEquals(List.of(3L), progress);
        assertFalse(Files.exists(folder.getRoot().toPath().resolve("file.bin.part")));
    }

    @Test
    public void corruptOversizedOrShortBodiesLeaveNoTarget() throws Exception {
        Path target = folder.getRoot().toPath().resolve("file.bin");
        assertEquals(DownloadErrorCategory.HASH_MISMATCH, failure(request("/file", 100, "0".repeat(64)), target).category());
        // A 2-byte limit against the 3-byte body fails on a 200 response, so this is no HTTP
        // status failure and httpStatus is 0.
        DownloadException size = failure(request("/file", 2, ""), target);
        assertEquals(DownloadErrorCategory.SIZE_LIMIT, size.category());
        assertEquals(0, size.httpStatus());
        // /short promises ten bytes and sends five, which surfaces as an EOFException wrapped in
        // CONTENT_TRUNCATED.
        DownloadException truncated = failure(request("/short", 100, ""), target);
        assertEquals(DownloadErrorCategory.CONTENT_TRUNCATED, truncated.category());
        assertTrue(truncated.getCause() instanceof EOFException);
        assertFalse(Files.exists(target));
        assertFalse(Files.exists(folder.getRoot().toPath().resolve("file.bin.part")));
    }

    @Test
    public void redirectLimitAndRetryAfterRejection() throws Exception {
        Path target = folder.getRoot().toPath().resolve("file.bin");
        assertEquals(DownloadErrorCategory.REDIRECT_ERROR, failure(request("/loop", 100, ""), target).category());
        DownloadException busy = failure(request("/busy", 100, ""), target);
        assertEquals(DownloadErrorCategory.HTTP_RETRYABLE, busy.category());
        assertEquals(503, busy.httpStatus());
        // The rejection listener received the status and the raw Retry-After value once.
        assertEquals(List.of("503 120"), rejections);
        // A Retry-After of 120 seconds becomes 120 × 1000 = 120_000 milliseconds.
        assertEquals(120_000L, RetryAfter.fallbackMillis(503, "120", 0L));
    }

    private DownloadException failure(HttpTransferRequest request, Path target) {
        // Unlike the first test, this client has a rejection listener and no progress listener.
        HttpTransferClient client = new HttpTransferClient(uri -> "127.0.0.1".equals(uri.getHost()), null,
                (uri, status, retryAfter) -> rejections.add(status + " " + retryAfter), null);
        return assertThrows(DownloadException.class, () -> client.download(request, target));
    }

    private HttpTransferRequest request(String path, long maxBytes, String sha256) {
        return new HttpTransferRequest(uri(path), Map.of(), maxBytes, 2, 5_000, 5_000, "", false, sha256);
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        respond(exchange, 302, "", -1);
    }

    /**
     * A declaredLength of -1 tells HttpServer there is no body; any other value is sent as the
     * length even when the body written differs.
     */
    private static void respond(HttpExchange exchange, int status, String body, long declaredLength)
            throws IOException {
        exchange.sendResponseHeaders(status, declaredLength);
        // Closing a body shorter than declared throws, and the server then drops the connection.
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }
}
