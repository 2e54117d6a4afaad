/* Stand-in for the host server: a partition's unique ids, the milliseconds since 2020-01-01 above
 * a 9-bit counter and the 14-bit partition id. */
package org.galdevo.iv2;

public class UniqueIdGenerator {
    static final long EPOCH = 1577836800000L;
    static final int COUNTER_BITS = 9;

    private final int m_partitionId;
    private long m_lastTime = -1;
    private long m_counter = 0;

    public UniqueIdGenerator(int partitionId) {
        m_partitionId = partitionId;
    }

    /** The next id, greater than every earlier one of this generator. */
    public synchronized long generateUniqueId() {
        long now = System.currentTimeMillis() - EPOCH;
        if (now > m_lastTime) {
            m_lastTime = now;
            m_counter = 0;
        } else if (++m_counter == 1 << COUNTER_BITS) {
            m_lastTime++;
            m_counter = 0;
        }
        return (((m_lastTime << COUNTER_BITS) | m_counter) << TxnEgo.PARTITIONID_BITS) | m_partitionId;
    }

    /** time:counter:partition, or the plain value for a negative (unset) id. */
    public static String toShortString(long uniqueId) {
        if (uniqueId < 0) {
            return Long.toString(uniqueId);
        }
        long rest = uniqueId >>> TxnEgo.PARTITIONID_BITS;
        return (rest >>> COUNTER_BITS) + ":" + (rest & ((1 << COUNTER_BITS) - 1)) + ":"
                + TxnEgo.getPartitionId(uniqueId);
    }
}
