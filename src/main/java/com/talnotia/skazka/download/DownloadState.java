/*
 * Lifecycle states of a task; the scheduler counts RUNNING and VERIFYING as active.
 */
package com.talnotia.skazka.download;

public enum DownloadState {
    WAITING,
    RUNNING,
    VERIFYING,
    RETRY,
    NETWORK,
    PAUSED,
    ERROR,
    DONE,
    CANCELLED,
    SKIPPED
}
