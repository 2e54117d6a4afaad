package org.galdevo;

/**
 * Where a DR stream stands: the last DR id and the producer's last SP and MP unique ids. A DR id
 * puts the producer cluster id above a 55-bit sequence number.
 */
public class DRLogSegmentId {
    private static final int SEQUENCE_NUMBER_BITS = 55;
    public static final long MAX_SEQUENCE_NUMBER = (1L << SEQUENCE_NUMBER_BITS) - 1L;

    public final long drId;
    public final long spUniqueId;
    public final long mpUniqueId;

    public DRLogSegmentId(long drId, long spUniqueId, long mpUniqueId) {
        this.drId = drId;
        this.spUniqueId = spUniqueId;
        this.mpUniqueId = mpUniqueId;
    }

    public static long makeDRIdFromComponents(int clusterId, long sequenceNumber) {
        return ((long) clusterId << SEQUENCE_NUMBER_BITS) | (sequenceNumber & MAX_SEQUENCE_NUMBER);
    }

    public static int getClusterIdFromDRId(long drId) {
        return (int) ((drId >> SEQUENCE_NUMBER_BITS) & 0xFF);
    }

    public static long getSentinelOrSeqNumFromDRId(long drId) {
        return drId & MAX_SEQUENCE_NUMBER;
    }

    @Override
    public String toString() {
        return "DRLogSegmentId[" + getClusterIdFromDRId(drId) + ":" + getSentinelOrSeqNumFromDRId(drId)
                + " sp " + spUniqueId + " mp " + mpUniqueId + "]";
    }
}
