/*
 * Downloads an update APK over HTTPS to a file, with a byte cap, an optional exact size and a host
 * allowlist. download checks the size arguments and validates the URL. It then makes up to three
 * HttpTransferClient attempts, each given validate as its URI check and a progress hook that
 * aborts oversize data. A failed attempt deletes the partial file, and the last exception is
 * thrown once all attempts fail.
 */
package com.talnotia.screenawake;

import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

final class DownloadCore {
    private DownloadCore() {}

    static void download(String url, File destination, long expectedBytes, long maxBytes,
            Progress progress) throws Exception {
        // maxBytes must be positive and at least any known expected size; an expectedBytes of zero
        // or less means the size is unknown.
        if (maxBytes <= 0 || expectedBytes > maxBytes) {
            throw new IOException("Invalid APK size limit");
        }
        validate(URI.create(url));
        Exception last = null;
        // Up to three attempts with a growing pause between them.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                // The request's byte cap is the smaller size when the size is known: expected
                // 5,000,000 with max 50,000,000 gives 5,000,000, while expected 0 gives
                // 50,000,000.
                new HttpTransferClient(uri -> {
                    try {
                        validate(uri);
                        return true;
                    } catch (IOException e) {
                        return false;
                    }
                }, () -> {}, null, done -> {
                    // Throwing here stops an oversize transfer as soon as the running count passes
                    // the expected size.
                    if (expectedBytes > 0 && done > expectedBytes) {
                        throw new IOException("Unexpected APK size");
                    }
                    if (progress != null) progress.onProgress(done, expectedBytes);
                }).download(new HttpTransferRequest(
                        URI.create(url),
                        Map.of(
                        "User-Agent", "Screen-Awake-" + "DownloadCore",
                        "Accept-Encoding", "identity",
                        "Cache-Control", "no-cache, no-store, max-age=0"),
                        expectedBytes > 0 ? Math.min(expectedBytes, maxBytes) : maxBytes, 6, 15_000,
                        30_000, "", false), destination.toPath());
                if (expectedBytes > 0 && destination.length() != expectedBytes) {
                    throw new IOException("Incomplete APK download");
                }
                return;
            } catch (Exception e) {
                last = e;
                // A failed run never leaves a truncated file at the destination, even after the
                // final attempt.
                Files.deleteIfExists(destination.toPath());
                if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                    throw e;
                }
                // Waits 1.5 s after the first failure and 3 s after the second; a third failure
                // goes straight to throwing the last exception.
                if (attempt < 2) Thread.sleep(1_500L * (attempt + 1));
            }
        }
        throw last;
    }

    // Only plain HTTPS on the default port to a known set of hosts is accepted.
    private static void validate(URI url) throws IOException {
        if (!"https".equalsIgnoreCase(url.getScheme()) || url.getUserInfo() != null ||
                (url.getPort() != -1 && url.getPort() != 443) || url.getFragment() != null) {
            throw new IOException("Update download must use HTTPS");
        }
        String host = url.getHost();
        if (host == null) throw new IOException("Invalid update download host");
        host = host.toLowerCase(Locale.US);
        // The leading dot in the suffix check means only subdomains of githubusercontent.com pass,
        // not other hosts that merely end in that text.
        if (!"update-mirror.example".equals(host) && !"github.com".equals(host) &&
                !"raw.githubusercontent.com".equals(host) &&
                !host.endsWith(".githubusercontent.com")) {
            throw new IOException("Unexpected update download host");
        }
    }

    interface Progress {
        void onProgress(long downloadedBytes, long totalBytes);
    }
}
