/*
 * Wraps a pooled buffer container as one export block with its inclusive sequence range, committed
 * sequence number and row schema. ConsumerProxy counts its tuples against the max per poll; when a
 * block would push the total over that max, it discards the block and rewinds the reader to the
 * block's start sequence number.
 */
package org.galdevo.e3.consumer;

import java.util.concurrent.TimeUnit;

import org.voltcore.utils.DBBPool;
import org.galdevo.exportclient.ExportRowSchema;

/**
 * Export data block with its sequence number range and schema, wrapping a
 * backing buffer container that is released on discard.
 */
public class PollBlock extends DBBPool.BBContainer {

    final long m_startSeqNo;
    final long m_lastSeqNo;
    final long m_committedSeqNo;
    final DBBPool.BBContainer m_backingCont;
    final ExportRowSchema m_schema;

    long m_startTime = 0;// Start time in ms, set by updateStartTime
    long m_commitSpHandle = 0L; // stores the last SpHandle that committed it

    public PollBlock(DBBPool.BBContainer cont, long startSeqNo, long lastSeqNo, final long committedSeqNo, ExportRowSchema schema) {
        super(cont.b());
        m_startSeqNo = startSeqNo;
        m_lastSeqNo = lastSeqNo;
        m_committedSeqNo = committedSeqNo;
        m_backingCont = cont;
        assert(schema != null);
        m_schema = schema;
    }

    public void updateStartTime() {
        // Monotonic nanosecond clock converted to ms, so the value measures elapsed time only, not
        // wall-clock time.
        m_startTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    public long getStartTime() {
        return m_startTime;
    }

    public long startSeqNo() {
        return m_startSeqNo;
    }

    public long lastSequenceNumber() {
        return m_lastSeqNo;
    }

    public long committedSequenceNumber() {
        return m_committedSeqNo;
    }

    /**
     * The range is inclusive, so start 10 and last 14 give 5 tuples; a last below start gives 0,
     * never a negative count.
     */
    public long getTupleCount() {
        return m_lastSeqNo >= m_startSeqNo ? m_lastSeqNo - m_startSeqNo + 1 : 0;
    }


    public ExportRowSchema getSchema() {
        return m_schema;
    }

    public void setCommittedSpHandle(long spHandle) {
        m_commitSpHandle = spHandle;
    }

    public long committedSpHandle() {
        return m_commitSpHandle;
    }

    @Override
    public void discard() {
        // Guards against a second discard before releasing the backing container that owns the
        // pooled memory.
        checkDoubleFree();
        m_backingCont.discard();
    }
}
