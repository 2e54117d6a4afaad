package org.galdevo.exportclient;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.galdevo.VoltType;

/**
 * One decoded export row. The row bytes hold every column of the schema in order, the six
 * metadata columns first (value 0 is the transaction's SP handle, value 2 the row's export
 * sequence number): per column a null flag byte (1 for null), then, unless null, the value
 * big-endian: TINYINT 1 byte, SMALLINT 2, INTEGER 4, BIGINT 8, FLOAT 8 (double), TIMESTAMP 8
 * (microseconds since the epoch); STRING, VARBINARY and DECIMAL (its plain string) as a 4-byte
 * length and the bytes.
 */
public class ExportRow {
    public final String tableName;
    public final List<String> names;
    public final List<VoltType> types;
    public final List<Integer> lengths;
    public final Object[] values;
    public final int partitionId;
    public final long generation;

    public ExportRow(String tableName, List<String> names, List<VoltType> types, List<Integer> lengths,
            Object[] values, int partitionId, long generation) {
        this.tableName = tableName;
        this.names = names;
        this.types = types;
        this.lengths = lengths;
        this.values = values;
        this.partitionId = partitionId;
        this.generation = generation;
    }

    /**
     * Decodes the row bytes of a row of the given schema on the given partition.
     */
    public static ExportRow decodeRow(ExportRowSchema schema, int partitionId, long timestamp, byte[] rowData)
            throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(rowData);
        Object[] values = new Object[schema.types.size()];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = buf.get() == 1 ? null : decodeValue(schema.types.get(i), buf);
            }
        } catch (BufferUnderflowException e) {
            throw new IOException("Row of " + schema.tableName + " ends before its " + values.length + " columns");
        }
        if (buf.hasRemaining()) {
            throw new IOException("Row of " + schema.tableName + " has " + buf.remaining() + " bytes past its columns");
        }
        return new ExportRow(schema.tableName, schema.names, schema.types, schema.lengths, values, partitionId,
                schema.generation);
    }

    private static Object decodeValue(VoltType type, ByteBuffer buf) {
        switch (type) {
        case TINYINT:
            return buf.get();
        case SMALLINT:
            return buf.getShort();
        case INTEGER:
            return buf.getInt();
        case BIGINT:
        case TIMESTAMP:
            return buf.getLong();
        case FLOAT:
            return buf.getDouble();
        default:
            byte[] bytes = new byte[buf.getInt()];
            buf.get(bytes);
            if (type == VoltType.VARBINARY) {
                return bytes;
            }
            String s = new String(bytes, StandardCharsets.UTF_8);
            return type == VoltType.DECIMAL ? new BigDecimal(s) : s;
        }
    }
}
