package org.galdevo.e3.consumer;

import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Range;

import java.util.ArrayList;

/**
 * Result of a polling execution for one partition.
 *
 */
public class PollPartitionResult {
    private PollStatus m_status = PollStatus.OK;
    private Range<Long> m_gap = null;
    /**
     * Null until the first block is added, so getBlocks can return null.
     */
    private ArrayList<PollBlock> m_blocks = null;
    /**
     * Kept equal to the sum of the block counts by addBlock.
     */
    private int m_tupleCount = 0;

    public PollPartitionResult() {}

    // PollStatus
    public PollStatus getStatus() {
        return m_status;
    }
    // TODO: this method should probably disappear
    public void setStatus(PollStatus status) {
        m_status = status;
    }

    // Gap range, if any
    public Range<Long> getGap() {
        return m_gap;
    }
    // True if this poll result contains export blocks
    public boolean hasBlocks() {
        return m_blocks != null && m_blocks.size() > 0;
    }
    // True if this poll result is in a state other than OK
    public boolean hasNegativeResult() {
        return m_status != PollStatus.OK;
    }

    public void setGap(long start, long end) {
        // Canonical form over longs is closed-open: setGap(5, 9) stores [5..10).
        m_gap = Range.<Long>closed(start, end).canonical(DiscreteDomain.longs());
    }
    public void setGap(Range<Long> gap) {
        m_gap = gap;
    }

    public ArrayList<PollBlock> getBlocks() {
        return m_blocks;
    }
    public void addBlock(PollBlock block) {
        if (m_blocks == null) {
            m_blocks = new ArrayList<>();
        }
        m_blocks.add(block);
        m_tupleCount += block.getTupleCount();
    }

    // Number of tuples in blocks for this partition
    public long getTupleCount() {
        return m_tupleCount;
    }
}
