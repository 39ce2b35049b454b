/*
 * Matches a media item's language against the interface: "en" for English, otherwise "ru",
 * compared exactly.
 */
package com.talnotia.skazka.update;

/** Locale rules for release media. */
public final class ReleaseMedia {
    private ReleaseMedia() {
    }

    public static boolean matchesLocale(String sourceLanguage, boolean englishInterface) {
        String wanted = englishInterface ? "en" : "ru";
        return wanted.equals(sourceLanguage);
    }
}
