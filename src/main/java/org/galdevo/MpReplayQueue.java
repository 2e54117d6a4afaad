package org.galdevo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.galdevo.messaging.MpReplayMessage;

/**
 * Collects, on the MP replay site, the copies of logged multi-partition transactions that the
 * replaying partitions send, and their end-of-log markers. An MP becomes ready once every involved
 * replaying partition has sent its copy. If a partition reaches the end of its log without sending
 * its copy, the MP can never be run as logged and is handed out poisoned. MPs are handed out in
 * transaction id order: one that is not ready holds back those after it.
 */
public class MpReplayQueue
{
    /** An MP ready to be run (or poisoned), with the mailboxes to acknowledge. */
    public static class MpReplayEntry
    {
        /** The copy that carries the invocation, if any copy does. */
        public final MpReplayMessage msg;
        /** Every mailbox that sent a copy, once each. */
        public final Set<Long> ackHSIds;
        public final boolean isPoisoned;

        MpReplayEntry(MpReplayMessage msg, Set<Long> ackHSIds, boolean isPoisoned)
        {
            this.msg = msg;
            this.ackHSIds = ackHSIds;
            this.isPoisoned = isPoisoned;
        }
    }

    private static class PendingMp
    {
        final Map<Integer, MpReplayMessage> m_copies = new HashMap<>();
        final Set<Long> m_senders = new LinkedHashSet<>();
    }

    private final Set<Integer> m_allPartitions;
    private final Set<Integer> m_endedPartitions = new HashSet<>();
    private final TreeMap<Long, PendingMp> m_pending = new TreeMap<>();

    /** @param allPartitions every partition that replays its log, on any host */
    public MpReplayQueue(Set<Integer> allPartitions)
    {
        m_allPartitions = new HashSet<>(allPartitions);
    }

    /** Adds one partition's copy, sent by the mailbox sourceHSId. */
    public synchronized void offer(MpReplayMessage copy, long sourceHSId)
    {
        PendingMp mp = m_pending.computeIfAbsent(copy.getTxnId(), k -> new PendingMp());
        mp.m_copies.putIfAbsent(copy.getPartitionId(), copy);
        mp.m_senders.add(sourceHSId);
    }

    /** Notes that the partition has sent all its copies. Repeats are harmless. */
    public synchronized void endOfLog(int pid)
    {
        m_endedPartitions.add(pid);
    }

    /** The next MP in transaction id order once it is ready, else null. */
    public synchronized MpReplayEntry poll()
    {
        if (m_pending.isEmpty()) {
            return null;
        }
        Map.Entry<Long, PendingMp> head = m_pending.firstEntry();
        PendingMp mp = head.getValue();
        MpReplayMessage any = mp.m_copies.values().iterator().next();
        boolean missing = false;
        for (Integer pid : any.getInvolvedPartitions()) {
            if (!m_allPartitions.contains(pid) || mp.m_copies.containsKey(pid)) {
                continue;
            }
            if (!m_endedPartitions.contains(pid)) {
                return null;
            }
            missing = true;
        }
        MpReplayMessage withInvocation = any;
        for (MpReplayMessage copy : mp.m_copies.values()) {
            if (copy.getInvocation() != null) {
                withInvocation = copy;
            }
        }
        m_pending.remove(head.getKey());
        return new MpReplayEntry(withInvocation, mp.m_senders,
                missing || withInvocation.getInvocation() == null);
    }

    /** False once every partition has reached its end of log and every MP has been handed out. */
    public synchronized boolean hasMore()
    {
        return !m_pending.isEmpty() || !m_endedPartitions.containsAll(m_allPartitions);
    }
}
