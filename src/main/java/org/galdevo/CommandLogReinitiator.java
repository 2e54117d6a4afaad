package org.galdevo;

import java.util.Map;

import org.json.JSONObject;
import org.voltcore.utils.InstanceId;
import org.galdevo.dtxn.TransactionCreator;

/**
 * What recovery start-up asks of the command log replay: describe the local log, plan the
 * replay with the rest of the cluster, re-initiate the logged transactions and report completion.
 */
public interface CommandLogReinitiator
{
    /** Told once every replayed transaction has finished cluster-wide. */
    public interface Callback
    {
        public void onReplayCompletion();
    }

    public void setInitiator(TransactionCreator initiator);

    public void setSnapshotTxnId(RestoreAgent.SnapshotInfo info);

    public void setCallback(Callback callback);

    public void generateReplayPlan(long snapshotTimeStamp, long snapshotTxnId, int newPartitionCount,
            boolean isMPINode, JSONObject elasticOperationMetadata);

    public void initPartitionTracking();

    public void replay();

    public boolean hasReplayedSegments();

    public boolean hasReplayedTxns();

    public Long getMaxLastSeenTxn();

    public InstanceId getInstanceId();

    public Map<Integer, Long> getMaxLastSeenTxnByPartition();

    public void returnAllSegments();

    public void resumeElasticOperationIfNecessary();
}
