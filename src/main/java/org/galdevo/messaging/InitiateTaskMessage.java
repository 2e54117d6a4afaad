/*
 * Carries one stored procedure invocation to an initiator, together with the transaction id it
 * will run as. The unique id is attached later through setUniqueId().
 */
package org.galdevo.messaging;

import org.galdevo.StoredProcedureInvocation;
import org.galdevo.iv2.TxnEgo;

/**
 * Asks an initiator to run one stored procedure invocation as a given transaction.
 */
public class InitiateTaskMessage
{
    /**
     * Only toString() reads this, and no getter exposes it.
     */
    private final long m_initiatorId;
    private final long m_txnId;
    /**
     * This is not final. It stays 0 until setUniqueId() is called, and getUniqueId() and
     * toString() report that 0 before then.
     */
    private long m_uniqueId;
    private final StoredProcedureInvocation m_invocation;

    public InitiateTaskMessage(long initiatorId, long txnId, StoredProcedureInvocation invocation)
    {
        m_initiatorId = initiatorId;
        m_txnId = txnId;
        m_invocation = invocation;
    }

    public void setUniqueId(long uniqueId)
    {
        m_uniqueId = uniqueId;
    }

    public long getTxnId()
    {
        return m_txnId;
    }

    public long getUniqueId()
    {
        return m_uniqueId;
    }

    public StoredProcedureInvocation getStoredProcedureInvocation()
    {
        return m_invocation;
    }

    @Override
    public String toString()
    {
        return "InitiateTaskMessage(initiator " + m_initiatorId + ", txn " + TxnEgo.txnIdToString(m_txnId) +
                ", unique id " + m_uniqueId + ", procedure " + m_invocation.getProcName() + ")";
    }
}
