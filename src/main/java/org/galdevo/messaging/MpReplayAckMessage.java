package org.galdevo.messaging;

import org.voltcore.messaging.VoltMessage;

/**
 * Sent by the MP replay site to each host that sent a copy of a multi-partition transaction, once
 * the transaction has finished or was poisoned (never run).
 */
public class MpReplayAckMessage extends VoltMessage
{
    private final long m_txnId;
    private final boolean m_poisoned;

    public MpReplayAckMessage(long txnId, boolean poisoned)
    {
        m_txnId = txnId;
        m_poisoned = poisoned;
    }

    public long getTxnId()
    {
        return m_txnId;
    }

    public boolean isPoisoned()
    {
        return m_poisoned;
    }
}
