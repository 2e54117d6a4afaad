package org.galdevo.export;

import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

/**
 * The export sequence numbers held by a stream partition, as a set of ranges kept in the
 * canonical closed-open form over longs.
 */
public class ExportSequenceNumberTracker {
    private final RangeSet<Long> m_map;

    public ExportSequenceNumberTracker() {
        m_map = TreeRangeSet.create();
    }

    /**
     * A copy of the other tracker's ranges.
     */
    public ExportSequenceNumberTracker(ExportSequenceNumberTracker other) {
        m_map = TreeRangeSet.create(other.m_map);
    }

    /**
     * Adds the sequence numbers start to end, both included.
     */
    public void addRange(long start, long end) {
        if (start <= end) {
            m_map.add(Range.closed(start, end).canonical(DiscreteDomain.longs()));
        }
    }

    public boolean isEmpty() {
        return m_map.isEmpty();
    }

    public long getFirstSeqNo() {
        if (m_map.isEmpty()) {
            throw new IllegalStateException("No sequence numbers tracked");
        }
        return m_map.span().lowerEndpoint();
    }

    /**
     * Drops every sequence number above seqNo.
     */
    public void truncateAfter(long seqNo) {
        if (seqNo < Long.MAX_VALUE) {
            m_map.remove(Range.atLeast(seqNo + 1));
        }
    }

    public ExportSequenceNumberTracker duplicate() {
        return new ExportSequenceNumberTracker(this);
    }

    /**
     * The last sequence number of a canonical range: [101..151) ends at 150.
     */
    public static long end(Range<Long> range) {
        return range.upperEndpoint() - 1;
    }

    @Override
    public String toString() {
        return m_map.toString();
    }
}
