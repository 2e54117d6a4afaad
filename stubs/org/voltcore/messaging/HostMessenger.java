/* Stand-in for the host server's core library: the messenger of a one-host cluster. Mailboxes
 * registered here receive what is sent to their HSId on one delivery thread, in send order. There
 * is no ZooKeeper ensemble: getZK() returns null. */
package org.voltcore.messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.zookeeper.ZooKeeper;
import org.voltcore.utils.CoreUtils;

public class HostMessenger {
    private final int m_hostId;
    private final AtomicInteger m_nextSiteId = new AtomicInteger(100);
    private final Map<Long, Mailbox> m_mailboxes = new ConcurrentHashMap<>();
    private final ExecutorService m_delivery =
            Executors.newSingleThreadExecutor(CoreUtils.getThreadFactory("HostMessenger delivery", 0));

    public HostMessenger(int hostId) {
        m_hostId = hostId;
    }

    public int getHostId() {
        return m_hostId;
    }

    public ZooKeeper getZK() {
        return null;
    }

    /** A fresh HSId: this host's id in the low 32 bits, a new site id above it. */
    public long generateMailboxId(Long hint) {
        if (hint != null) {
            return hint;
        }
        return ((long) m_nextSiteId.getAndIncrement() << 32) | m_hostId;
    }

    public void registerMailbox(Mailbox mailbox) {
        m_mailboxes.put(mailbox.getHSId(), mailbox);
    }

    public Mailbox removeMailbox(long hsId) {
        return m_mailboxes.remove(hsId);
    }

    /** Delivers the message to the mailbox registered under destHSId; unknown ids drop it. */
    public void send(long sourceHSId, long destHSId, VoltMessage message) {
        message.m_sourceHSId = sourceHSId;
        m_delivery.execute(() -> {
            Mailbox mailbox = m_mailboxes.get(destHSId);
            if (mailbox != null) {
                mailbox.deliver(message);
            }
        });
    }
}
