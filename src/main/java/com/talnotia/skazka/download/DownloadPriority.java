/*
 * Ordered priority levels whose rank gives a comparable integer, from 0 for LOW up to 2.
 */
package com.talnotia.skazka.download;

public enum DownloadPriority {
    LOW(0),
    NORMAL(1),
    HIGH(2);

    private final int rank;

    DownloadPriority(int rank) {
        this.rank = rank;
    }

    public int rank() {
        return rank;
    }
}
