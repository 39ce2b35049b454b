/*
 * Decides whether an install result belongs to the pending request and whether all expected bytes
 * were written, and issues request numbers counting up from FIRST_REQUEST.
 */
package com.talnotia.skazka.update.android;

/** Pure install-return correlation; results for other requests are ignored. */
final class UpdateInstallReturn {
    enum Outcome { IGNORE, SUCCESS, INCOMPLETE }

    static final int FIRST_REQUEST = 21323;

    static int nextRequest(int previous) {
        // Accepts previous from FIRST_REQUEST - 1 up to 0xfffe, so the first call with 21322 gives
        // 21323 and 0xffff is the last number issued.
        if (previous < FIRST_REQUEST - 1 || previous >= 0xffff) {
            throw new IllegalStateException("Install request sequence exhausted or invalid");
        }
        return previous + 1;
    }

    static Outcome resolve(int reportedRequest,
                           int pendingRequest,
                           long expectedBytes,
                           long completedBytes) {
        if (!matches(reportedRequest, pendingRequest, expectedBytes)) {
            return Outcome.IGNORE;
        }
        return completedBytes >= expectedBytes ? Outcome.SUCCESS : Outcome.INCOMPLETE;
    }

    static boolean matches(int reportedRequest, int pendingRequest, long expectedBytes) {
        return pendingRequest > 0 && reportedRequest == pendingRequest && expectedBytes > 0;
    }
}
