/* Stand-in for the host server's execution engine (native code): the enums the fragment uses and,
 * as the engine's part, the writers of what the engine hands over. */
package org.galdevo.jni;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.galdevo.VoltType;

public class ExecutionEngine {
    /** Tasks run through @ExecuteTask / @ExecuteTask_SP; the ordinal is the code on the wire. */
    public enum TaskType {
        RESET_DR_APPLIED_TRACKER,
        SET_MERGED_DRID_TRACKER,
        SP_JAVA_GET_DRID_TRACKER,
        RESET_DR_APPLIED_TRACKER_SINGLE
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
