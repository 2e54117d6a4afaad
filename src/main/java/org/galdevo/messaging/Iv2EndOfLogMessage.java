package org.galdevo.messaging;

import org.voltcore.messaging.VoltMessage;

/**
 * Tells the MP replay site that a partition has sent all of its multi-partition copies.
 */
public class Iv2EndOfLogMessage extends VoltMessage
{
    private final int m_pid;

    public Iv2EndOfLogMessage(int pid)
    {
        m_pid = pid;
    }

    public int getPartitionId()
    {
        return m_pid;
    }
}
