package org.galdevo;

/**
 * Kinds of command log entries, with the byte that tags each in a log segment.
 */
public enum LogEntryType
{
    TOPOLOGY((byte) 1),
    INITIATION((byte) 2);

    private final byte m_tag;

    LogEntryType(byte tag)
    {
        m_tag = tag;
    }

    public byte getTag()
    {
        return m_tag;
    }

    public static LogEntryType fromTag(byte tag)
    {
        for (LogEntryType t : values()) {
            if (t.m_tag == tag) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown command log entry type " + tag);
    }
}
