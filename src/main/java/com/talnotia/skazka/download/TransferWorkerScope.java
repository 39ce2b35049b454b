/*
 * Shields segment workers with a stop switch that wraps an outer gate and connection lifecycle.
 * Workers call check and the open/close callbacks through this scope. The scope forwards them to
 * the delegates and records each live connection in a set guarded by this object's monitor.
 * stopAndJoin sets the shared stopped flag, disconnects the recorded connections, cancels the
 * futures and shuts down the executor. It then waits up to the transfer timeout, and every later
 * check or open fails as CANCELLED.
 */
package com.talnotia.skazka.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class TransferWorkerScope
        implements HttpTransferClient.Gate, HttpTransferClient.ConnectionLifecycle {
    private final HttpTransferClient.Gate gate;
    private final HttpTransferClient.ConnectionLifecycle lifecycle;
    /**
     * Connections reported open and not yet closed; only touched under this object's monitor so
     * stopAndJoin can take a consistent snapshot.
     */
    private final Set<HttpURLConnection> connections = new HashSet<>();
    /**
     * Set once by stopAndJoin and never cleared, so a scope cannot be restarted.
     */
    private boolean stopped;

    TransferWorkerScope(
            HttpTransferClient.Gate gate,
            HttpTransferClient.ConnectionLifecycle lifecycle
    ) {
        this.gate = gate;
        this.lifecycle = lifecycle;
    }

    @Override
    public void check() throws IOException {
        // Checked before the delegate so a stopped scope fails fast without consulting the outer
        // gate.
        synchronized (this) {
            if (stopped) {
                throw new DownloadException(
                        DownloadErrorCategory.CANCELLED,
                        "Segment workers stopped"
                );
            }
        }
        gate.check();
        // Checked again because stopAndJoin may have run while the delegate check was in progress.
        synchronized (this) {
            if (stopped) {
                throw new DownloadException(
                        DownloadErrorCategory.CANCELLED,
                        "Segment workers stopped"
                );
            }
        }
    }

    @Override
    public void beforeOpen(URI uri) throws IOException {
        // Checks bracket the delegate callback so a stop that lands during it is still seen before
        // the connection is opened.
        check();
        lifecycle.beforeOpen(uri);
        check();
    }

    @Override
    public void opened(URI uri, HttpURLConnection connection) {
        final boolean shouldDisconnect;
        // Deciding and registering under one lock means a connection is either in the set
        // stopAndJoin snapshots, or is seen as stopped here and disconnected immediately.
        synchronized (this) {
            shouldDisconnect = stopped;
            if (!shouldDisconnect) {
                connections.add(connection);
            }
        }
        if (shouldDisconnect) {
            disconnect(connection);
        }
        // The delegate is notified in both cases, so its opened calls still pair with later closed
        // calls.
        lifecycle.opened(uri, connection);
    }

    @Override
    public void closed(URI uri, HttpURLConnection connection) {
        synchronized (this) {
            connections.remove(connection);
        }
        lifecycle.closed(uri, connection);
    }

    /**
     * Runtime failures are swallowed so one bad connection cannot stop the remaining disconnects
     * in stopAndJoin.
     */
    private static void disconnect(HttpURLConnection connection) {
        try {
            connection.disconnect();
        } catch (RuntimeException ignored) {
        }
    }

    void stopAndJoin(
            ExecutorService executor,
            List<? extends Future<?>> futures,
            long transferTimeoutMillis
    ) throws IOException {
        final List<HttpURLConnection> activeConnections;
        synchronized (this) {
            stopped = true;
            // A copy is taken so the disconnects below run outside the lock and cannot block
            // concurrent closed callbacks.
            activeConnections = new ArrayList<>(connections);
        }
        for (HttpURLConnection connection : activeConnections) {
            disconnect(connection);
        }
        for (Future<?> future : futures) {
            if (!future.isDone()) {
                // Passing true interrupts running workers in addition to the connection
                // disconnects.
                future.cancel(true);
            }
        }
        executor.shutdownNow();
        // Clears the caller's interrupt flag so awaitTermination does not throw at once; the flag
        // is remembered and restored in the finally block.
        boolean interrupted = Thread.interrupted();
        // Absolute deadline in nanoseconds; for example a 5000 ms timeout allows 5,000,000,000 ns
        // across all waits, including re-waits after interrupts.
        long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(transferTimeoutMillis);
        try {
            while (!executor.isTerminated()) {
                long remaining = deadline - System.nanoTime();
                // A timeout still restores any recorded interrupt through the finally block before
                // the exception propagates.
                if (remaining <= 0) {
                    throw new DownloadException(
                            DownloadErrorCategory.IO_FAILURE,
                            "Segment workers did not stop before transfer timeout"
                    );
                }
                try {
                    executor.awaitTermination(remaining, TimeUnit.NANOSECONDS);
                } catch (InterruptedException exception) {
                    // Interrupts do not abort the wait; the loop keeps waiting for termination
                    // until the deadline.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // Reached only after the executor terminated, so an interrupt seen during shutdown is
        // reported as cancellation rather than success.
        if (interrupted) {
            throw new DownloadException(
                    DownloadErrorCategory.CANCELLED,
                    "Segmented transfer interrupted"
            );
        }
    }
}
