package org.galdevo;

import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.messaging.Mailbox;
import org.voltcore.messaging.VoltMessage;
import org.galdevo.messaging.Iv2EndOfLogMessage;
import org.galdevo.messaging.MpReplayAckMessage;
import org.galdevo.messaging.MpReplayMessage;

/**
 * The command log replay's mailbox for multi-partition transactions. On the MP replay site it
 * puts the copies and end-of-log markers it receives in the MP replay queue. On every replaying
 * host it takes the acks of finished (or poisoned) MPs and gives their permits back.
 */
public class MpReplayMailbox implements Mailbox
{
    private static final VoltLogger LOG = new VoltLogger("LOGGING");

    private final HostMessenger m_messenger;
    private final long m_hsId;
    private final MpReplayQueue m_queue;
    private final CommandLogReinitiatorImpl.TransactionFinishedCallback m_txnFinished;

    /** @param queue the MP replay queue on the MP replay site, null elsewhere */
    public MpReplayMailbox(HostMessenger messenger, long hsId, MpReplayQueue queue,
            CommandLogReinitiatorImpl.TransactionFinishedCallback txnFinished)
    {
        m_messenger = messenger;
        m_hsId = hsId;
        m_queue = queue;
        m_txnFinished = txnFinished;
    }

    @Override
    public void send(long destHSId, VoltMessage message)
    {
        m_messenger.send(m_hsId, destHSId, message);
    }

    @Override
    public void deliver(VoltMessage message)
    {
        if (message instanceof MpReplayAckMessage) {
            MpReplayAckMessage ack = (MpReplayAckMessage) message;
            // Poison first: it needs the MP's partition pairing, which the release then drops.
            if (ack.isPoisoned()) {
                m_txnFinished.setPoisonMp(ack.getTxnId());
            }
            m_txnFinished.relieveBackPressureAndTrack(ack.getTxnId());
        }
        else if (m_queue == null) {
            LOG.error("MP replay message received on a host that is not the MP replay site: " + message);
        }
        else if (message instanceof MpReplayMessage) {
            m_queue.offer((MpReplayMessage) message, message.m_sourceHSId);
        }
        else if (message instanceof Iv2EndOfLogMessage) {
            m_queue.endOfLog(((Iv2EndOfLogMessage) message).getPartitionId());
        }
    }

    @Override
    public long getHSId()
    {
        return m_hsId;
    }
}
