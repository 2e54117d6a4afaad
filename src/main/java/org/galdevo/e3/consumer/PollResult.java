package org.galdevo.e3.consumer;

import java.util.HashMap;

/**
 * Result of polling multiple topics for data.
 *
 */
public class PollResult extends HashMap<TopicPartition, PollPartitionResult> {
    /**
     * One entry per topic visited during the poll, keyed by TopicPartition. Callers iterate the
     * map directly.
     */
    private static final long serialVersionUID = 3404757230592501407L;

    public PollResult() {}

    // Count of all tuples within blocks for all topics in this poll result
    public long getTupleCount() {
        // Sum over partitions: 3 and 5 give 8. An empty result gives 0.
        long cnt = 0;
        for (PollPartitionResult ppr : values()) {
            cnt += ppr.getTupleCount();
        }
        return cnt;
    }

    // True if any of the partition poll results have a negative status
    public boolean hasNegativeResult() {
        for (PollPartitionResult ppr : values()) {
            if (ppr.hasNegativeResult()) return true;
        }
        return false;
    }

    // True if any of the partition poll results is DRAINED
    public boolean hasDrainedResult() {
        for (PollPartitionResult ppr : values()) {
            // A DRAINED partition lets the proxy complete a poll below min tuples.
            if (ppr.getStatus() == PollStatus.DRAINED) return true;
        }
        return false;
    }
}
