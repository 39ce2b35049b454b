/*
 * Turns a Retry-After header into a delay in milliseconds. Delta-seconds ("120") and HTTP dates
 * are both read; an absent or unreadable header gives a fallback of 5 minutes for 429 and 1 minute
 * for other statuses. The result lies between 0 and 24 hours.
 */
package com.talnotia.skazka.download;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class RetryAfter {
    static final long MAX_MILLIS = 24L * 60L * 60L * 1000L;

    private RetryAfter() {
    }

    public static long fallbackMillis(int status, String header, long nowMillis) {
        long fallback = status == 429 ? 5L * 60L * 1000L : 60L * 1000L;
        String value = header == null ? "" : header.trim();
        if (value.isEmpty()) {
            return fallback;
        }
        long delay;
        if (value.chars().allMatch(Character::isDigit)) {
            // Eleven or more digits exceed the bound anyway and could overflow.
            delay = value.length() > 10 ? MAX_MILLIS : Long.parseLong(value) * 1000L;
        } else {
            try {
                delay = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
                        .toEpochMilli() - nowMillis;
            } catch (DateTimeParseException exception) {
                return fallback;
            }
        }
        return Math.max(0L, Math.min(MAX_MILLIS, delay));
    }
}
