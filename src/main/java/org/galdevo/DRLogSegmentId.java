package org.galdevo;

/**
 * A point in a DR stream: the DR id of a buffer and the last SP and MP unique ids it covers.
 * A DR id puts the producer's cluster id above a 55-bit sequence number.
 */
public class DRLogSegmentId {
    /** Bits of a DR id that hold the sequence number (or a sentinel). */
    public static final int SEQUENCE_BITS = 55;
    public static final long MAX_SEQUENCE_NUMBER = (1L << SEQUENCE_BITS) - 1;

    public final long drId;
    public final long spUniqueId;
    public final long mpUniqueId;

    public DRLogSegmentId(long drId, long spUniqueId, long mpUniqueId) {
        this.drId = drId;
        this.spUniqueId = spUniqueId;
        this.mpUniqueId = mpUniqueId;
    }

    public static long makeDRIdFromComponents(int clusterId, long sequenceNumber) {
        return ((long) clusterId << SEQUENCE_BITS) | (sequenceNumber & MAX_SEQUENCE_NUMBER);
    }

    public static int getClusterIdFromDRId(long drId) {
        return (int) (drId >>> SEQUENCE_BITS);
    }

    public static long getSentinelOrSeqNumFromDRId(long drId) {
        return drId & MAX_SEQUENCE_NUMBER;
    }

    @Override
    public String toString() {
        return getClusterIdFromDRId(drId) + ":" + getSentinelOrSeqNumFromDRId(drId);
    }
}
