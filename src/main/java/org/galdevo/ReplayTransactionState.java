package org.galdevo;

import java.util.Set;

import org.galdevo.dtxn.OrderableTransaction;
import org.galdevo.messaging.InitiateTaskMessage;

/**
 * A logged transaction read for replay, waiting for the replay consumer.
 */
public class ReplayTransactionState extends OrderableTransaction
{
    /** The partition whose log held this entry. */
    public final int m_coordinatorPartition;
    public final Set<Integer> m_involvedPartitions;
    public final InitiateTaskMessage m_task;

    public ReplayTransactionState(int coordinatorPartition, Set<Integer> involvedPartitions,
            InitiateTaskMessage task)
    {
        m_coordinatorPartition = coordinatorPartition;
        m_involvedPartitions = involvedPartitions;
        m_task = task;
    }
}
