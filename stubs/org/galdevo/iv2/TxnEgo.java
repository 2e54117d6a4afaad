/* Stand-in for the host server: transaction ids, the partition in the low 14 bits and a sequence
 * number above them. */
package org.galdevo.iv2;

public class TxnEgo {
    public static final int PARTITIONID_BITS = 14;
    public static final int PARTITIONID_MAX_VALUE = (1 << PARTITIONID_BITS) - 1;

    public static long makeTxnId(long sequence, int partitionId) {
        return (sequence << PARTITIONID_BITS) | partitionId;
    }

    public static int getPartitionId(long txnId) {
        return (int) (txnId & PARTITIONID_MAX_VALUE);
    }

    public static long getSequence(long txnId) {
        return txnId >>> PARTITIONID_BITS;
    }

    public static String txnIdToString(long txnId) {
        return "(" + getSequence(txnId) + ":" + getPartitionId(txnId) + ")";
    }
}
