/*
 * Persists mirror health snapshots, keyed by mirror set id and endpoint id.
 */
package com.talnotia.skazka.download;

import java.io.IOException;

public interface MirrorHealthStore {
    MirrorHealthSnapshot load(String mirrorSetId, String endpointId) throws IOException;
    void save(String mirrorSetId, MirrorHealthSnapshot snapshot) throws IOException;
}
