/*
 * Named, immutable list of mirror endpoints with unique ids, kept in the order given.
 */
package com.talnotia.skazka.download;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MirrorSet {
    private final String id;
    private final List<MirrorEndpoint> endpoints;

    public MirrorSet(String id, List<MirrorEndpoint> endpoints) {
        this.id = id == null ? "" : id.trim();
        if (this.id.isEmpty()) throw new IllegalArgumentException("Mirror set id is required");
        // An empty set is rejected, so primary() and candidate ordering always have at least one
        // endpoint.
        if (endpoints == null || endpoints.isEmpty()) {
            throw new IllegalArgumentException("At least one mirror endpoint is required");
        }
        List<MirrorEndpoint> copy = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (MirrorEndpoint endpoint : endpoints) {
            if (endpoint == null) throw new IllegalArgumentException("Mirror endpoint cannot be null");
            // Ids must be unique within a set because health is stored per set id and endpoint id.
            if (!ids.add(endpoint.id())) {
                throw new IllegalArgumentException("Duplicate mirror id: " + endpoint.id());
            }
            copy.add(endpoint);
        }
        this.endpoints = List.copyOf(copy);
    }

    public String id() { return id; }
    public List<MirrorEndpoint> endpoints() { return endpoints; }
    /**
     * Primary is the first endpoint as listed, not the one with the lowest priority value.
     */
    public MirrorEndpoint primary() { return endpoints.get(0); }
}
