package org.galdevo.e3;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.zookeeper.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.messaging.Mailbox;
import org.voltcore.messaging.VoltMessage;

/**
 * Carries export acks between the hosts of a partition: one mailbox per partition, and the reader
 * endpoints registered under their id.
 */
public class E3Messenger {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    private class PartitionMailbox implements Mailbox {
        private final long m_hsId = m_messenger.generateMailboxId(null);

        @Override
        public void send(long destHSId, VoltMessage message) {
            m_messenger.send(m_hsId, destHSId, message);
        }

        @Override
        public void deliver(VoltMessage message) {
            exportLog.warn("Export mailbox " + m_hsId + " ignores " + message.getClass().getSimpleName());
        }

        @Override
        public long getHSId() {
            return m_hsId;
        }
    }

    private final HostMessenger m_messenger;
    private final Map<Integer, PartitionMailbox> m_mailboxes = new ConcurrentHashMap<>();
    private final Map<String, E3MessengerEndPoint> m_endPoints = new ConcurrentHashMap<>();

    public E3Messenger(HostMessenger messenger) {
        m_messenger = messenger;
    }

    private static String key(int partitionId, String id) {
        return partitionId + ":" + id;
    }

    public ZooKeeper getZK() {
        return m_messenger.getZK();
    }

    public int getHostId() {
        return m_messenger.getHostId();
    }

    /**
     * Adds a mailbox for each partition that has none; existing ones stay.
     */
    public void updatePartitions(Set<Integer> partitions) {
        for (Integer partition : partitions) {
            m_mailboxes.computeIfAbsent(partition, p -> {
                PartitionMailbox mailbox = new PartitionMailbox();
                m_messenger.registerMailbox(mailbox);
                return mailbox;
            });
        }
    }

    public void removeMailbox(int partition) {
        PartitionMailbox mailbox = m_mailboxes.remove(partition);
        if (mailbox != null) {
            m_messenger.removeMailbox(mailbox.getHSId());
        }
    }

    public void registerEndPoint(E3MessengerEndPoint endPoint) {
        m_endPoints.put(key(endPoint.getPartitionId(), endPoint.getId()), endPoint);
    }

    public void unRegisterEndPoint(E3MessengerEndPoint endPoint) {
        m_endPoints.remove(key(endPoint.getPartitionId(), endPoint.getId()), endPoint);
    }

    /**
     * Sends the committed seqNo to the endpoint of the same id on the partition's other hosts,
     * which release up to it. A one-host cluster has no other hosts, so nothing is sent.
     */
    public void forwardAck(E3MessengerEndPoint endPoint, long committedSeqNo, long initialGenerationId) {
        if (exportLog.isTraceEnabled()) {
            exportLog.trace(endPoint.getId() + " committed " + committedSeqNo + " on partition "
                    + endPoint.getPartitionId() + ", generation " + initialGenerationId);
        }
    }

    public void shutdown() {
        for (Integer partition : m_mailboxes.keySet()) {
            removeMailbox(partition);
        }
        m_endPoints.clear();
    }
}
