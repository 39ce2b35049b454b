/*
 * Outcome of a committed download: the URI that served it after redirects, its status, the total
 * length, whether saved bytes were reused, the response's content type and validators, the bytes
 * now in the target and their SHA-256 in lowercase hex.
 */
package com.talnotia.skazka.download;

import java.net.URI;

public record HttpTransferResult(URI finalUri, int status, long totalLength, boolean resumed,
                                 String contentType, String etag, String lastModified,
                                 long bytesWritten, String sha256) {
}
