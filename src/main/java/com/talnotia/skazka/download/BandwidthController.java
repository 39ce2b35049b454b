/*
 * Hook that pays for bytes read, possibly blocking; UNLIMITED never waits and reports no throttled
 * time.
 */
package com.talnotia.skazka.download;

import java.io.IOException;

@FunctionalInterface
public interface BandwidthController {
    BandwidthController UNLIMITED = (qos, bytesRead) -> {
    };

    void acquire(TransferQoS qos, int bytesRead) throws IOException;

    default long totalThrottledNanos() {
        return 0L;
    }
}
