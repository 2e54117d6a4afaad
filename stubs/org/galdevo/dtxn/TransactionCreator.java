/* Stand-in for the host server: what creates transactions for internal callers such as the
 * command log replay. */
package org.galdevo.dtxn;

import org.galdevo.StoredProcedureInvocation;
import org.voltcore.network.Connection;

public interface TransactionCreator {
    void bindAdapter(Connection adapter);

    boolean createTransaction(long connectionId, long txnId, long uniqueId, StoredProcedureInvocation invocation,
            boolean isReadOnly, boolean isSinglePartition, boolean isEveryPartition, int partition, int messageSize,
            long nowMillis);

    void sendSentinel(long uniqueId, int partitionId);

    void sendEOLMessage(int partitionId);
}
