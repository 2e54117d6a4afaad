package org.galdevo;

import java.util.Map;

/**
 * Restores the snapshot a recovering cluster starts from. Only what the command log replay reads
 * of the restored snapshot is here.
 */
public class RestoreAgent
{
    /** The restored snapshot as the replay sees it. */
    public static class SnapshotInfo
    {
        /**
         * The last transaction id reflected in the snapshot, per partition (the MP initiator's pid
         * for multi-partition transactions). Logged transactions at or below it are not replayed.
         */
        public final Map<Integer, Long> partitionToTxnId;

        public SnapshotInfo(Map<Integer, Long> partitionToTxnId)
        {
            this.partitionToTxnId = partitionToTxnId;
        }
    }
}
