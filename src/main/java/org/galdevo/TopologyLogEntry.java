package org.galdevo;

import java.util.Map;

import org.voltcore.utils.InstanceId;

/**
 * Describes the log of this host: the partitions it logs, the cluster instance that wrote it and
 * the highest transaction ids it has logged, overall and per partition.
 */
public class TopologyLogEntry extends LogEntryImpl
{
    public final int[] localPartitions;
    public final InstanceId instanceId;
    public final long maxLastSeenTxn;
    public final Map<Integer, Long> maxLastSeenTxnByPartition;

    public TopologyLogEntry(int[] localPartitions, InstanceId instanceId, long maxLastSeenTxn,
            Map<Integer, Long> maxLastSeenTxnByPartition)
    {
        super(LogEntryType.TOPOLOGY);
        this.localPartitions = localPartitions;
        this.instanceId = instanceId;
        this.maxLastSeenTxn = maxLastSeenTxn;
        this.maxLastSeenTxnByPartition = maxLastSeenTxnByPartition;
    }
}
