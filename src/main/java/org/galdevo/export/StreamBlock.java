package org.galdevo.export;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.voltcore.utils.DBBPool;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.utils.BinaryDequeReader;

/**
 * A block of export rows of one stream partition, as the engine hands it over. Its data is a
 * fixed little-endian header (start sequence number 8 bytes, committed sequence number 8, row
 * count 4, unique id 8) followed by the rows, each a 4-byte little-endian length and the row
 * bytes. Rows up to a released sequence number are skipped: after {@code releaseTo(r)} the block
 * starts at r + 1 and {@code unreleasedContainer()} covers exactly the rows left.
 */
public class StreamBlock {
    public static final int HEADER_SIZE = 28;

    private final BinaryDequeReader.Entry<ExportRowSchema> m_entry;
    private final long m_committedSequenceNumber;
    private final long m_lastSequenceNumber;
    private final int m_rowCount;
    private final long m_uniqueId;
    private final long m_timestamp;
    private final boolean m_isPersisted;
    private long m_startSequenceNumber;
    // offset in the data of the first unreleased row
    private int m_rowOffset = HEADER_SIZE;
    // containers handed out and not discarded yet
    private int m_outstanding = 0;

    public StreamBlock(BinaryDequeReader.Entry<ExportRowSchema> entry, long startSequenceNumber,
            long committedSequenceNumber, int rowCount, long uniqueId, boolean isPersisted) {
        this(entry, startSequenceNumber, committedSequenceNumber, rowCount, uniqueId, System.currentTimeMillis(),
                isPersisted);
    }

    /**
     * @param timestamp wall-clock time in ms the block was queued
     * @param isPersisted whether the block is already in its segment file
     */
    public StreamBlock(BinaryDequeReader.Entry<ExportRowSchema> entry, long startSequenceNumber,
            long committedSequenceNumber, int rowCount, long uniqueId, long timestamp, boolean isPersisted) {
        m_entry = entry;
        m_startSequenceNumber = startSequenceNumber;
        m_committedSequenceNumber = committedSequenceNumber;
        m_rowCount = rowCount;
        m_lastSequenceNumber = startSequenceNumber + rowCount - 1;
        m_uniqueId = uniqueId;
        m_timestamp = timestamp;
        m_isPersisted = isPersisted;
    }

    public synchronized long startSequenceNumber() {
        return m_startSequenceNumber;
    }

    public long lastSequenceNumber() {
        return m_lastSequenceNumber;
    }

    public long committedSequenceNumber() {
        return m_committedSequenceNumber;
    }

    public int rowCount() {
        return m_rowCount;
    }

    public long uniqueId() {
        return m_uniqueId;
    }

    public long getTimestamp() {
        return m_timestamp;
    }

    public boolean isPersisted() {
        return m_isPersisted;
    }

    public ExportRowSchema getSchema() {
        return m_entry.getExtraHeader();
    }

    /**
     * The whole data, header included, from position 0, little-endian.
     */
    public ByteBuffer data() {
        ByteBuffer data = m_entry.getData().duplicate();
        data.position(0);
        return data.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Marks the rows up to and including seqNo released.
     */
    public synchronized void releaseTo(long seqNo) {
        if (seqNo < m_startSequenceNumber) {
            return;
        }
        ByteBuffer data = data();
        long last = Math.min(seqNo, m_lastSequenceNumber);
        for (long seq = m_startSequenceNumber; seq <= last; seq++) {
            m_rowOffset += 4 + data.getInt(m_rowOffset);
        }
        m_startSequenceNumber = last + 1;
    }

    /**
     * A new container over the unreleased rows; the block cannot be released until it is
     * discarded.
     */
    public synchronized DBBPool.BBContainer unreleasedContainer() {
        ByteBuffer rows = data();
        rows.position(m_rowOffset);
        m_outstanding++;
        return new DBBPool.BBContainer(rows.slice().order(ByteOrder.LITTLE_ENDIAN)) {
            @Override
            public void discard() {
                checkDoubleFree();
                synchronized (StreamBlock.this) {
                    m_outstanding--;
                }
            }
        };
    }

    public synchronized boolean canRelease() {
        return m_outstanding == 0;
    }

    public void discard() {
        m_entry.release();
    }

    @Override
    public String toString() {
        return "StreamBlock [" + startSequenceNumber() + ", " + m_lastSequenceNumber + "]";
    }
}
