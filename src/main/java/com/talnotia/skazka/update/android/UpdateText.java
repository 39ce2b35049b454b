/*
 * Resolves updater strings by identifier: text from the snapshot for the chosen language wins,
 * otherwise the matching resource is read through a context forced to English or Russian.
 * Snapshots come only from EMPTY or fromVerifiedValues, which checks both maps before copying
 * them.
 */
package com.talnotia.skazka.update.android;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;
import java.util.Map;

/** Updater text from a verified snapshot, falling back to localized resources. */
public final class UpdateText {
    public static final class Snapshot {
        /**
         * EMPTY uses revision 0, which fromVerifiedValues would reject, so it is built directly
         * through the private constructor.
         */
        public static final Snapshot EMPTY = new Snapshot(0, Map.of(), Map.of());
        public final long revision;
        private final Map<String, String> ru;
        private final Map<String, String> en;

        private Snapshot(long revision, Map<String, String> ru, Map<String, String> en) {
            this.revision = revision;
            this.ru = Map.copyOf(ru);
            this.en = Map.copyOf(en);
        }

        /** Validates both locale maps before building a snapshot. */
        public static Snapshot fromVerifiedValues(long revision,
                                                  Map<String, String> ru,
                                                  Map<String, String> en) {
            // Both languages must define exactly the same identifiers, and revisions start at 1.
            if (revision < 1 || !ru.keySet().equals(en.keySet())) {
                throw new IllegalArgumentException("Invalid text revision/locales");
            }
            for (var identifier : ru.keySet()) {
                UpdateTextKeys.resource(identifier);
                for (var value : new String[]{ru.get(identifier), en.get(identifier)}) {
                    // Each value must be non-blank, within the identifier's length limit, free of
                    // '%', and free of control characters other than newline and tab.
                    if (value == null || value.isBlank()
                            || value.length() > UpdateTextKeys.maxLength(identifier)
                            || value.indexOf('%') >= 0 || value.codePoints()
                                    .anyMatch(point -> point < 32 && point != '\n' && point != '\t')) {
                        throw new IllegalArgumentException("Invalid updater text: " + identifier);
                    }
                }
            }
            return new Snapshot(revision, ru, en);
        }
    }

    private final Context localized;
    private final boolean english;
    private final Snapshot snapshot;

    public UpdateText(Context context, boolean english, Snapshot snapshot) {
        // Copying the configuration leaves the caller's context untouched and overrides only the
        // locale.
        var config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(english ? "en" : "ru"));
        this.localized = context.createConfigurationContext(config);
        this.english = english;
        this.snapshot = snapshot == null ? Snapshot.EMPTY : snapshot;
    }

    public String get(String identifier) {
        // The resource lookup runs first, so every identifier goes through UpdateTextKeys.resource
        // even when the snapshot supplies the text.
        int fallback = UpdateTextKeys.resource(identifier);
        String remote = (english ? snapshot.en : snapshot.ru).get(identifier);
        return remote == null ? localized.getString(fallback) : remote;
    }
}
