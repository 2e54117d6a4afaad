/* Stand-in for the host server's core library: the parts of a transaction id. */
package org.voltcore;

public class TransactionIdManager {
    /** The initiator (partition) id sits in the low 14 bits of a transaction id. */
    public static long getInitiatorIdFromTransactionId(long txnId) {
        return txnId & ((1L << 14) - 1);
    }
}
