package org.galdevo;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.apache.zookeeper.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.galdevo.utils.LogReader;

/**
 * The replay plan of this host and its place in the cluster-wide replay: which of its logged
 * partitions it replays, where the MP replay site's mailbox is, and the exit barrier that tells
 * when every host has finished. Without a ZooKeeper ensemble (a one-host cluster) the plan is made
 * from this host's log alone and the barrier has this host as its only member.
 */
public class CommandLogReplayState
{
    private static final VoltLogger LOG = new VoltLogger("LOGGING");

    private final LogReader m_reader;
    private final int m_hostId;
    private final Set<Integer> m_liveHosts;

    private Set<Integer> m_partitionsToReplay = null;
    private volatile long m_mpReplayMbHSId = -1;
    private volatile boolean m_exited = false;
    private volatile long m_txnsReplayed = 0;

    public CommandLogReplayState(ZooKeeper zk, LogReader reader, int hostId, Set<Integer> liveHosts)
    {
        // The ensemble would hold the plans of the other hosts; one host plans alone.
        m_reader = reader;
        m_hostId = hostId;
        m_liveHosts = liveHosts;
    }

    /**
     * Makes the plan: this host replays the partitions it logged that exist in a cluster of
     * partitionCount partitions, and the MP replay site's mailbox is mpReplayMbHSId.
     *
     * @return false when no plan can be made for this host
     */
    public synchronized boolean getReplayPlan(long snapshotTimeStamp, long snapshotTxnId, int partitionCount,
            boolean isMPINode, long mpReplayMbHSId)
    {
        if (!m_liveHosts.contains(m_hostId)) {
            return false;
        }
        Set<Integer> partitions = new TreeSet<>();
        if (!m_reader.isEmpty()) {
            for (int p : m_reader.getTopology().localPartitions) {
                if (p < partitionCount) {
                    partitions.add(p);
                }
                else {
                    LOG.warn("Partition " + p + " is logged but not in a cluster of " + partitionCount +
                            " partitions, skipping it");
                }
            }
        }
        m_partitionsToReplay = Collections.unmodifiableSet(partitions);
        m_mpReplayMbHSId = mpReplayMbHSId;
        return true;
    }

    /** This host's logged partitions that it replays. */
    public synchronized Set<Integer> partitionsToReplay()
    {
        return m_partitionsToReplay;
    }

    /** Every partition replayed anywhere in the cluster: on one host, this host's. */
    public synchronized Set<Integer> getAllPartitions()
    {
        return m_partitionsToReplay;
    }

    public synchronized boolean shouldSkip(int partitionId)
    {
        return m_partitionsToReplay == null || !m_partitionsToReplay.contains(partitionId);
    }

    public long getMpReplayMbHSId()
    {
        return m_mpReplayMbHSId;
    }

    /**
     * True when this host's log will be read: it is not empty and, once planned, some logged
     * partition is replayed.
     */
    public synchronized boolean haveSegmentsToReplay()
    {
        if (m_reader.isEmpty()) {
            return false;
        }
        return m_partitionsToReplay == null
                ? m_reader.getTopology().localPartitions.length > 0
                : !m_partitionsToReplay.isEmpty();
    }

    public void enterReplay()
    {
        m_exited = false;
    }

    /** This host has finished; with every member of the barrier finished, the replay has exited. */
    public void exitReplay(long lastInitiatedTxnId, long lastInitiatedUniqueId, long finishedCount)
    {
        LOG.info("Host " + m_hostId + " finished replay at txn " + lastInitiatedTxnId + ", unique id " +
                lastInitiatedUniqueId + " with " + finishedCount + " transactions");
        m_txnsReplayed = finishedCount;
        m_exited = true;
    }

    public boolean hasExited()
    {
        return m_exited;
    }

    /** Transactions replayed cluster-wide, known once the replay has exited. */
    public long getTxnsReplayed()
    {
        return m_txnsReplayed;
    }
}
