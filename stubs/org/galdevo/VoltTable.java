/* Stand-in for the host server: a result table (named, typed columns and rows) with a row cursor.
 * Serialized form: column count, per column the type code and name, row count, then per value a
 * null flag and the value. */
package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class VoltTable {
    public static class ColumnInfo {
        final String m_name;
        final VoltType m_type;

        public ColumnInfo(String name, VoltType type) {
            m_name = name;
            m_type = type;
        }
    }

    private final ColumnInfo[] m_columns;
    private final List<Object[]> m_rows = new ArrayList<>();
    private int m_cursor = -1;

    public VoltTable(ColumnInfo... columns) {
        m_columns = columns;
    }

    public VoltTable addRow(Object... values) {
        if (values.length != m_columns.length) {
            throw new IllegalArgumentException("Row has " + values.length + " values for " + m_columns.length + " columns");
        }
        m_rows.add(values.clone());
        return this;
    }

    public int getRowCount() {
        return m_rows.size();
    }

    public int getColumnCount() {
        return m_columns.length;
    }

    public String getColumnName(int index) {
        return m_columns[index].m_name;
    }

    public void resetRowPosition() {
        m_cursor = -1;
    }

    public boolean advanceRow() {
        return ++m_cursor < m_rows.size();
    }

    public Object get(int index) {
        return m_rows.get(m_cursor)[index];
    }

    public long getLong(String column) {
        return ((Number) get(columnIndex(column))).longValue();
    }

    public String getString(String column) {
        return (String) get(columnIndex(column));
    }

    private int columnIndex(String column) {
        for (int i = 0; i < m_columns.length; i++) {
            if (m_columns[i].m_name.equalsIgnoreCase(column)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No column " + column);
    }

    public int getSerializedSize() {
        int size = 4;
        for (ColumnInfo column : m_columns) {
            size += 1 + 4 + column.m_name.getBytes(StandardCharsets.UTF_8).length;
        }
        size += 4;
        for (Object[] row : m_rows) {
            for (int i = 0; i < row.length; i++) {
                size += 1 + (row[i] == null ? 0 : valueSize(m_columns[i].m_type, row[i]));
            }
        }
        return size;
    }

    private static int valueSize(VoltType type, Object value) {
        switch (type) {
        case STRING: return 4 + value.toString().getBytes(StandardCharsets.UTF_8).length;
        case VARBINARY: return 4 + ((byte[]) value).length;
        case DECIMAL: return 4 + value.toString().getBytes(StandardCharsets.UTF_8).length;
        default: return type.getLengthInBytesForFixedTypes();
        }
    }

    public void flattenToBuffer(ByteBuffer buf) {
        buf.putInt(m_columns.length);
        for (ColumnInfo column : m_columns) {
            byte[] name = column.m_name.getBytes(StandardCharsets.UTF_8);
            buf.put(column.m_type.getValue()).putInt(name.length).put(name);
        }
        buf.putInt(m_rows.size());
        for (Object[] row : m_rows) {
            for (int i = 0; i < row.length; i++) {
                buf.put((byte) (row[i] == null ? 1 : 0));
                if (row[i] != null) {
                    writeValue(buf, m_columns[i].m_type, row[i]);
                }
            }
        }
    }

    private static void writeValue(ByteBuffer buf, VoltType type, Object value) {
        switch (type) {
        case TINYINT: buf.put(((Number) value).byteValue()); break;
        case SMALLINT: buf.putShort(((Number) value).shortValue()); break;
        case INTEGER: buf.putInt(((Number) value).intValue()); break;
        case BIGINT: case TIMESTAMP: buf.putLong(((Number) value).longValue()); break;
        case FLOAT: buf.putDouble(((Number) value).doubleValue()); break;
        case VARBINARY: buf.putInt(((byte[]) value).length).put((byte[]) value); break;
        default:
            byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
            buf.putInt(bytes.length).put(bytes);
        }
    }

    public static VoltTable fromBuffer(ByteBuffer buf) throws IOException {
        ColumnInfo[] columns = new ColumnInfo[buf.getInt()];
        for (int i = 0; i < columns.length; i++) {
            VoltType type = VoltType.get(buf.get());
            columns[i] = new ColumnInfo(new String(readBytes(buf), StandardCharsets.UTF_8), type);
        }
        VoltTable table = new VoltTable(columns);
        int rows = buf.getInt();
        for (int r = 0; r < rows; r++) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < row.length; i++) {
                if (buf.get() == 0) {
                    row[i] = readValue(buf, columns[i].m_type);
                }
            }
            table.m_rows.add(row);
        }
        return table;
    }

    private static Object readValue(ByteBuffer buf, VoltType type) {
        switch (type) {
        case TINYINT: return buf.get();
        case SMALLINT: return buf.getShort();
        case INTEGER: return buf.getInt();
        case BIGINT: case TIMESTAMP: return buf.getLong();
        case FLOAT: return buf.getDouble();
        case VARBINARY: return readBytes(buf);
        case DECIMAL: return new java.math.BigDecimal(new String(readBytes(buf), StandardCharsets.UTF_8));
        default: return new String(readBytes(buf), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readBytes(ByteBuffer buf) {
        byte[] bytes = new byte[buf.getInt()];
        buf.get(bytes);
        return bytes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ColumnInfo column : m_columns) {
            sb.append(column.m_name).append(' ');
        }
        for (Object[] row : m_rows) {
            sb.append('\n');
            for (Object value : row) {
                sb.append(value).append(' ');
            }
        }
        return sb.toString();
    }
}
