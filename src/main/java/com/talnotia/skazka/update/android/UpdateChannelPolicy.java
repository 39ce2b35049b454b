/*
 * Picks the update channel name: a build value wins over a developer value, and either one must be
 * in the fixed canonical set or it becomes "unknown".
 */
package com.talnotia.skazka.update.android;

import java.util.Set;

final class UpdateChannelPolicy {
    private UpdateChannelPolicy() {
    }

    static String resolve(String build, String developer, boolean developerMode) {
        if (build != null) {
            return canonical(build) ? build : "unknown";
        }
        if (developer != null) {
            return canonical(developer) ? developer : "unknown";
        }
        // With no declaration at all, developer mode yields "unknown" rather than the default
        // "public".
        if (developerMode) {
            return "unknown";
        }
        return "public";
    }

    private static boolean canonical(String value) {
        return Set.of("public", "stable", "preview", "private-test", "private", "test", "unknown")
                .contains(value);
    }
}
