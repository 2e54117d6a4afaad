/* Stand-in for the host server: the parameters of an invocation and their serialized form
 * (a 2-byte count, then per value a 1-byte tag and the value, big-endian). */
package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ParameterSet {
    private static final byte NULL = 0, BYTE = 1, SHORT = 2, INT = 3, LONG = 4, DOUBLE = 5, STRING = 6,
            BYTES = 7, BOOLEAN = 8, ARRAY = 9;

    private final Object[] m_params;

    private ParameterSet(Object[] params) {
        m_params = params;
    }

    public static ParameterSet fromArrayNoCopy(Object... params) {
        return new ParameterSet(params == null ? new Object[] { null } : params);
    }

    public Object[] toArray() {
        return m_params;
    }

    public int size() {
        return m_params.length;
    }

    public int getSerializedSize() {
        return 2 + sizeOf(m_params);
    }

    private static int sizeOf(Object[] values) {
        int size = 0;
        for (Object value : values) {
            size += 1 + valueSize(value);
        }
        return size;
    }

    private static int valueSize(Object value) {
        if (value == null) return 0;
        if (value instanceof Byte || value instanceof Boolean) return 1;
        if (value instanceof Short) return 2;
        if (value instanceof Integer) return 4;
        if (value instanceof Long || value instanceof Double) return 8;
        if (value instanceof String) return 4 + ((String) value).getBytes(StandardCharsets.UTF_8).length;
        if (value instanceof byte[]) return 4 + ((byte[]) value).length;
        if (value instanceof Object[]) return 2 + sizeOf((Object[]) value);
        throw new IllegalArgumentException("Unsupported parameter type " + value.getClass().getName());
    }

    public void flattenToBuffer(ByteBuffer buf) {
        writeArray(buf, m_params);
    }

    private static void writeArray(ByteBuffer buf, Object[] values) {
        buf.putShort((short) values.length);
        for (Object value : values) {
            if (value == null) {
                buf.put(NULL);
            } else if (value instanceof Byte) {
                buf.put(BYTE).put((Byte) value);
            } else if (value instanceof Boolean) {
                buf.put(BOOLEAN).put((byte) ((Boolean) value ? 1 : 0));
            } else if (value instanceof Short) {
                buf.put(SHORT).putShort((Short) value);
            } else if (value instanceof Integer) {
                buf.put(INT).putInt((Integer) value);
            } else if (value instanceof Long) {
                buf.put(LONG).putLong((Long) value);
            } else if (value instanceof Double) {
                buf.put(DOUBLE).putDouble((Double) value);
            } else if (value instanceof String) {
                byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
                buf.put(STRING).putInt(bytes.length).put(bytes);
            } else if (value instanceof byte[]) {
                buf.put(BYTES).putInt(((byte[]) value).length).put((byte[]) value);
            } else {
                buf.put(ARRAY);
                writeArray(buf, (Object[]) value);
            }
        }
    }

    public static ParameterSet fromByteBuffer(ByteBuffer buf) throws IOException {
        return new ParameterSet(readArray(buf));
    }

    private static Object[] readArray(ByteBuffer buf) throws IOException {
        Object[] values = new Object[buf.getShort()];
        for (int i = 0; i < values.length; i++) {
            byte tag = buf.get();
            switch (tag) {
            case NULL: values[i] = null; break;
            case BYTE: values[i] = buf.get(); break;
            case BOOLEAN: values[i] = buf.get() != 0; break;
            case SHORT: values[i] = buf.getShort(); break;
            case INT: values[i] = buf.getInt(); break;
            case LONG: values[i] = buf.getLong(); break;
            case DOUBLE: values[i] = buf.getDouble(); break;
            case STRING: values[i] = new String(readBytes(buf), StandardCharsets.UTF_8); break;
            case BYTES: values[i] = readBytes(buf); break;
            case ARRAY: values[i] = readArray(buf); break;
            default: throw new IOException("Unknown parameter tag " + tag);
            }
        }
        return values;
    }

    private static byte[] readBytes(ByteBuffer buf) {
        byte[] bytes = new byte[buf.getInt()];
        buf.get(bytes);
        return bytes;
    }
}
