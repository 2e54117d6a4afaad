/* Stand-in for the host server's execution engine (native code): the codes it shares with Java and,
 * as the engine's part, the writers of what it hands over: export buffers and binary DR log buffers. */
package org.galdevo.jni;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.galdevo.PartitionDRGateway;
import org.galdevo.VoltType;
import org.galdevo.dr2.DRBufferParser;
import org.galdevo.iv2.MpInitiator;

public class ExecutionEngine {
    /** Tasks run through @ExecuteTask / @ExecuteTask_SP; the ordinal is the code on the wire. */
    public enum TaskType {
        RESET_DR_APPLIED_TRACKER,
        SET_MERGED_DRID_TRACKER,
        SP_JAVA_GET_DRID_TRACKER,
        RESET_DR_APPLIED_TRACKER_SINGLE
    }

    /** What a binary DR log buffer holds: transactions, or (CATALOG_UPDATE and after) one event. */
    public enum EventType {
        NOT_PRESENT, CATALOG_UPDATE, DR_STREAM_START, SWAP_TABLE, DR_STREAM_END, DR_ELASTIC_CHANGE,
        DR_ELASTIC_REBALANCE
    }

    /**
     * The binary DR log of one partition. Transactions gather in the open buffer until it is handed
     * over; an event goes over in a buffer of its own. A buffer starts with header space for the
     * gateway ([4-byte log length][4-byte partition id], free up to DR_LOG_OFFSET), then the log in
     * the layout DRBufferParser reads. Each transaction and event takes the next sequence number.
     */
    public static class DRLogWriter {
        public static final int DR_LOG_OFFSET = 86;

        private final int m_partitionId;
        private final ByteArrayOutputStream m_log = new ByteArrayOutputStream();
        private final ByteArrayOutputStream m_records = new ByteArrayOutputStream();
        private long m_nextSequenceNumber = 0;
        private long m_startSequenceNumber = 0;
        private long m_txnUniqueId = -1;
        private long m_lastSpUniqueId = -1;
        private long m_lastMpUniqueId = -1;

        public DRLogWriter(int partitionId) {
            m_partitionId = partitionId;
        }

        public void beginTxn(long uniqueId) {
            m_txnUniqueId = uniqueId;
            m_records.reset();
        }

        /** A row inserted (or deleted) in the table with this signature; the row as its text. */
        public void writeRow(boolean insert, String tableSignature, String row) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            try {
                out.writeByte(insert ? DRBufferParser.INSERT : DRBufferParser.DELETE);
                writeString(out, tableSignature);
                out.write(row.getBytes(StandardCharsets.UTF_8));
                record(body.toByteArray());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public void endTxn() {
            appendTxn(m_txnUniqueId, m_records.toByteArray());
        }

        /** Hands the open buffer's transactions to the gateway: onBinaryDR's result, or 0 if it had none. */
        public long flush(PartitionDRGateway gateway, long lastCommittedSpHandle) {
            if (m_log.size() == 0) {
                return 0;
            }
            return handOver(gateway, lastCommittedSpHandle, EventType.NOT_PRESENT);
        }

        /**
         * Hands an event to the gateway in a buffer of its own, after the open buffer's transactions.
         * The fields (Integer, Long or String) are written in order; uniqueId is the transaction
         * that caused the event. A swap table event sits inside a transaction of its own.
         */
        public long pushEvent(PartitionDRGateway gateway, long lastCommittedSpHandle, long uniqueId, EventType type,
                Object... fields) {
            flush(gateway, lastCommittedSpHandle);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            try {
                for (Object field : fields) {
                    if (field instanceof Integer) {
                        out.writeInt((Integer) field);
                    } else if (field instanceof Long) {
                        out.writeLong((Long) field);
                    } else {
                        writeString(out, (String) field);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            m_records.reset();
            record(body.toByteArray());
            if (type == EventType.SWAP_TABLE) {
                appendTxn(uniqueId, m_records.toByteArray());
            } else {
                noteUniqueId(uniqueId);
                m_log.write(m_records.toByteArray(), 0, m_records.size());
                m_nextSequenceNumber++;
            }
            return handOver(gateway, lastCommittedSpHandle, type);
        }

        /** The engine could not serialize its open buffer: hands it over as a poison pill. */
        public void failBuffer(PartitionDRGateway gateway, String reason) {
            ByteBuffer buf = takeBuffer();
            gateway.onPoisonPill(m_partitionId, reason, buf);
        }

        public long getLastSpUniqueId() {
            return m_lastSpUniqueId;
        }

        public long getLastMpUniqueId() {
            return m_lastMpUniqueId;
        }

        private long handOver(PartitionDRGateway gateway, long lastCommittedSpHandle, EventType type) {
            long start = m_startSequenceNumber;
            long last = m_nextSequenceNumber - 1;
            ByteBuffer buf = takeBuffer();
            return gateway.onBinaryDR(lastCommittedSpHandle, m_partitionId, start, last, m_lastSpUniqueId,
                    m_lastMpUniqueId, type, buf);
        }

        private ByteBuffer takeBuffer() {
            byte[] log = m_log.toByteArray();
            m_log.reset();
            m_startSequenceNumber = m_nextSequenceNumber;
            ByteBuffer buf = ByteBuffer.allocateDirect(DR_LOG_OFFSET + log.length);
            buf.putInt(log.length).putInt(m_partitionId);
            buf.position(DR_LOG_OFFSET);
            buf.put(log);
            buf.flip();
            return buf;
        }

        private void appendTxn(long uniqueId, byte[] records) {
            int length = DRBufferParser.BeginTxn.getFixedHeaderSize() + records.length
                    + DRBufferParser.EndTxn.getFixedHeaderSize();
            long sequenceNumber = m_nextSequenceNumber++;
            ByteBuffer txn = ByteBuffer.allocate(length);
            txn.put(DRBufferParser.BEGIN_TXN).putLong(uniqueId).putLong(sequenceNumber).putInt(length);
            txn.put(records);
            txn.put(DRBufferParser.END_TXN).putLong(sequenceNumber);
            m_log.write(txn.array(), 0, length);
            noteUniqueId(uniqueId);
        }

        private void noteUniqueId(long uniqueId) {
            if (m_partitionId == MpInitiator.MP_INIT_PID) {
                m_lastMpUniqueId = uniqueId;
            } else {
                m_lastSpUniqueId = uniqueId;
            }
        }

        private void record(byte[] body) {
            m_records.write(ByteBuffer.allocate(4).putInt(body.length).array(), 0, 4);
            m_records.write(body, 0, body.length);
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    /** Export operation code of an inserted row. */
    public static final byte EXPORT_OPERATION_INSERT = 1;

    /**
     * The export buffer the engine pushes for rows of one stream partition written by one
     * transaction (spHandle), sequence numbers from startSequenceNumber on. Little-endian header:
     * start sequence number (8 bytes), committed sequence number (8), row count (4), unique id (8);
     * then per row a 4-byte little-endian length and the row bytes: the six metadata values (SP
     * handle, time in microseconds, sequence number, partition, site, operation) and the row's own
     * values of the given types, each as a null flag byte and, unless null, the big-endian value
     * (STRING, VARBINARY and DECIMAL's plain string as a 4-byte length and the bytes).
     */
    public static ByteBuffer writeExportBuffer(int partitionId, int siteId, long startSequenceNumber,
            long committedSequenceNumber, long uniqueId, long spHandle, List<VoltType> types, List<Object[]> rows) {
        List<byte[]> encoded = new ArrayList<>();
        int size = 28;
        long timestampMicros = System.currentTimeMillis() * 1000;
        for (int r = 0; r < rows.size(); r++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                for (long meta : new long[] { spHandle, timestampMicros, startSequenceNumber + r, partitionId, siteId }) {
                    writeValue(out, VoltType.BIGINT, meta);
                }
                writeValue(out, VoltType.TINYINT, EXPORT_OPERATION_INSERT);
                Object[] row = rows.get(r);
                for (int c = 0; c < types.size(); c++) {
                    writeValue(out, types.get(c), row[c]);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            encoded.add(bytes.toByteArray());
            size += 4 + bytes.size();
        }
        ByteBuffer buf = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
        buf.putLong(startSequenceNumber).putLong(committedSequenceNumber).putInt(rows.size()).putLong(uniqueId);
        for (byte[] row : encoded) {
            buf.putInt(row.length).put(row);
        }
        buf.flip();
        return buf;
    }

    private static void writeValue(DataOutputStream out, VoltType type, Object value) throws IOException {
        out.writeByte(value == null ? 1 : 0);
        if (value == null) {
            return;
        }
        switch (type) {
        case TINYINT:
            out.writeByte(((Number) value).byteValue());
            break;
        case SMALLINT:
            out.writeShort(((Number) value).shortValue());
            break;
        case INTEGER:
            out.writeInt(((Number) value).intValue());
            break;
        case BIGINT:
        case TIMESTAMP:
            out.writeLong(((Number) value).longValue());
            break;
        case FLOAT:
            out.writeDouble(((Number) value).doubleValue());
            break;
        default:
            byte[] bytes = type == VoltType.VARBINARY ? (byte[]) value
                    : (type == VoltType.DECIMAL ? ((BigDecimal) value).toPlainString() : value.toString())
                            .getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }
}
