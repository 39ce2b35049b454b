/*
 * Parses a Content-Range value such as "bytes 0-99/1000" into the first and last byte, both
 * inclusive, the total (-1 for "*") and the length. Anything malformed or inconsistent returns
 * null instead of throwing.
 */
package com.talnotia.skazka.download;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HttpContentRange {
    private static final Pattern VALUE = Pattern.compile(
            "bytes ([0-9]+)-([0-9]+)/([0-9]+|\\*)", Pattern.CASE_INSENSITIVE);

    final long first;
    final long last;
    final long total;
    final long length;

    private HttpContentRange(long first, long last, long total, long length) {
        this.first = first;
        this.last = last;
        this.total = total;
        this.length = length;
    }

    static HttpContentRange parse(String value) {
        if (value == null) return null;
        Matcher matcher = VALUE.matcher(value.trim());
        if (!matcher.matches()) return null;
        try {
            long first = Long.parseLong(matcher.group(1));
            long last = Long.parseLong(matcher.group(2));
            long total = "*".equals(matcher.group(3)) ? -1L : Long.parseLong(matcher.group(3));
            // Rejects a last byte before the first, and any total that is not above the last:
            // "bytes 0-99/100" passes, "bytes 0-99/99" fails.
            if (last < first || total != -1L && total <= last) return null;
            // The length is inclusive, so 0-99 gives 100.
            long length = Math.addExact(Math.subtractExact(last, first), 1L);
            return new HttpContentRange(first, last, total, length);
        } catch (NumberFormatException | ArithmeticException exception) {
            return null;
        }
    }
}
