/*
 * Keeps mirror health snapshots in a concurrent map keyed by the trimmed set and endpoint ids,
 * joined by a U+001F control character. An unknown pair loads a fresh healthy snapshot without
 * storing it. save takes the endpoint from the snapshot itself, and the last write wins.
 */
package com.talnotia.skazka.download;

import java.util.concurrent.ConcurrentHashMap;

public final class InMemoryMirrorHealthStore implements MirrorHealthStore {
    private final ConcurrentHashMap<String,MirrorHealthSnapshot> values = new ConcurrentHashMap<>();

    @Override public MirrorHealthSnapshot load(String mirrorSetId, String endpointId) {
        return values.getOrDefault(key(mirrorSetId, endpointId), MirrorHealthSnapshot.healthy(endpointId));
    }

    @Override public void save(String mirrorSetId, MirrorHealthSnapshot health) {
        if (health == null) throw new IllegalArgumentException("Mirror health snapshot is required");
        values.put(key(mirrorSetId, health.endpointId()), health);
    }

    private static String key(String mirrorSetId, String endpointId) {
        // Null ids become empty strings, so a null id and a blank id share one entry.
        return clean(mirrorSetId) + "\u001F" + clean(endpointId);
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
