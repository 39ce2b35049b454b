/*
 * Fixed set of control actions, with no behavior beyond the constants themselves.
 */
package com.talnotia.skazka.download;

public enum DownloadCommand {
    PAUSE,
    RESUME,
    RETRY,
    CANCEL
}
