/* Stand-in for the host server: the SQL value types and their one-byte codes. */
package org.galdevo;

public enum VoltType {
    TINYINT(1, 1),
    SMALLINT(2, 2),
    INTEGER(3, 4),
    BIGINT(4, 8),
    FLOAT(5, 8),
    TIMESTAMP(6, 8),
    STRING(7, -1),
    VARBINARY(8, -1),
    DECIMAL(9, -1);

    private final byte m_value;
    private final int m_lengthInBytes;

    VoltType(int value, int lengthInBytes) {
        m_value = (byte) value;
        m_lengthInBytes = lengthInBytes;
    }

    public byte getValue() {
        return m_value;
    }

    /** Fixed length of a value in bytes, or -1 for a length-prefixed value. */
    public int getLengthInBytesForFixedTypes() {
        return m_lengthInBytes;
    }

    public static VoltType get(byte value) {
        for (VoltType type : values()) {
            if (type.m_value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("No VoltType with code " + value);
    }
}
