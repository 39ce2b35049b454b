/*
 * Quality-of-service tag of a request; BandwidthLimiter charges its bytes to groupId's rate. A
 * null or blank group becomes "default".
 */
package com.talnotia.skazka.download;

public record TransferQoS(String groupId) {
    public static final TransferQoS DEFAULT = new TransferQoS("default");

    public TransferQoS {
        groupId = groupId == null || groupId.isBlank() ? "default" : groupId.trim();
    }
}
