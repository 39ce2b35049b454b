/*
 * Covers segmented downloads that resume after a cut connection, and failover between mirrors. A
 * local server answers byte ranges from a fixed 4000-byte body, counts every byte it sends and can
 * cut the range starting at byte 2000 once; a second endpoint always fails with 500.
 */
package com.talnotia.skazka.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SegmentedMirrorTransferTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final byte[] body = new byte[4000];
    /**
     * Bytes the server actually wrote, reset between attempts so the resumed download's traffic
     * can be measured.
     */
    private final AtomicInteger served = new AtomicInteger();
    /**
     * One-shot: getAndSet(false) makes only the first request for the range at 2000 arrive cut.
     */
    private final AtomicBoolean cutThirdSegment = new AtomicBoolean();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // A repeating 0..250 pattern; since 251 divides neither 1000 nor 2000, a range written at
        // the wrong offset changes the file.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i % 251);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool lets parallel segment requests be served at the same time.
        server.setExecutor(executor);
        // Honours "Range: bytes=a-b" with a strong ETag; without Range it sends the whole body.
        server.createContext("/file", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int first = 0;
            int last = body.length - 1;
            if (range != null) {
                // Both bounds are inclusive, so the length below is last - first + 1, e.g.
                // 2000-2999 gives 1000.
                String[] bounds = range.substring("bytes=".length()).split("-");
                first = Integer.parseInt(bounds[0]);
                last = Integer.parseInt(bounds[1]);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
            }
            exchange.getResponseHeaders().set("ETag", "\"v1\"");
            int length = last - first + 1;
            exchange.sendResponseHeaders(range == null ? 200 : 206, length);
            // For a 1000-byte range starting at 2000, only length / 2 = 500 bytes are sent.
            int sent = first == 2000 && cutThirdSegment.getAndSet(false) ? length / 2 : length;
            served.addAndGet(sent);
            // Closing a cut body throws, and the server then drops the connection.
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body, first, sent);
            }
        });
        server.createContext("/broken", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Test
    public void segmentedDownloadResumesAfterInterruption() throws Exception {
        Path target = folder.getRoot().toPath().resolve("file.bin");
        HttpTransferRequest request = new HttpTransferRequest(uri("/file"), Map.of(), 10_000, 2, 5_000, 5_000, "",
                true, "", TransferQoS.DEFAULT, new SegmentedTransferPolicy(4, 1));
        cutThirdSegment.set(true);
        // The cut range makes the first attempt fail with an IOException.
        assertThrows(IOException.class, () -> client().download(request, target));
        served.set(0);
        HttpTransferResult result = client().download(request, target);
        assertArrayEquals(body, Files.readAllBytes(target));
        assertTrue(result.resumed());
        // Fewer than 4000 bytes sent on the retry shows that finished segments were kept rather
        // than fetched again.
        assertTrue("served again: " + served.get(), served.get() < body.length);
    }

    @Test
    public void mirrorFailsOverToHealthyEndpoint() throws Exception {
        Path target = folder.getRoot().toPath().resolve("file.bin");
        // The failing endpoint is listed first, with 0, and is attempted first, as the attempted
        // ids show.
        MirrorSet mirrors = new MirrorSet("apk", List.of(new MirrorEndpoint("bad", uri("/broken"), 0),
                new MirrorEndpoint("good", uri("/file"), 1)));
        MirrorTransferClient mirrorClient = new MirrorTransferClient(client());
        MirrorTransferResult result = mirrorClient.download(mirrors,
                new HttpTransferRequest(uri("/broken"), Map.of(), 10_000, 2, 5_000, 5_000, "", false), target);
        assertEquals("good", result.endpointId());
        assertEquals(List.of("bad", "good"), result.attemptedEndpointIds());
        assertArrayEquals(body, Files.readAllBytes(target));
        // After its failure the bad endpoint drops out of the preferred order.
        assertEquals(List.of("good"), mirrorClient.preferredOrder(mirrors));
    }

    private HttpTransferClient client() {
        return new HttpTransferClient(uri -> "127.0.0.1".equals(uri.getHost()), null, null, null);
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }
}
