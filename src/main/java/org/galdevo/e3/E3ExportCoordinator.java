package org.galdevo.e3;

import org.apache.zookeeper.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;

/**
 * Decides which host exports one stream partition. Leadership comes from the host: it calls
 * becomeLeader() for the partitions it leads, and the partition leader is the exporting master.
 * On one host there are no replicas, so acks never hand mastership over and the ZooKeeper handle
 * is not needed. All calls come from the source's partition executor, except the reads.
 */
public class E3ExportCoordinator {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    private final String m_rootPath;
    private final Integer m_hostId;
    private final E3ExportDataSource m_eds;

    private volatile boolean m_initialized = false;
    private volatile boolean m_isLeader = false;
    private volatile boolean m_shutdown = false;
    private volatile long m_initialSeqNo = 0;

    public E3ExportCoordinator(ZooKeeper zk, String rootPath, Integer hostId, E3ExportDataSource eds) {
        m_rootPath = rootPath;
        m_hostId = hostId;
        m_eds = eds;
    }

    public boolean isCoordinatorInitialized() {
        return m_initialized;
    }

    /**
     * Starts the election. Without other hosts nothing is elected here: the host names the leader.
     */
    public void initialize() {
        m_initialized = true;
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Coordinator " + m_rootPath + "/" + m_eds.getTableName() + "/" + m_eds.getPartitionId()
                    + " initialized on host " + m_hostId);
        }
    }

    public boolean isPartitionLeader() {
        return m_isLeader;
    }

    /**
     * Makes this host the partition leader and wakes the readers, which may now export.
     */
    public void becomeLeader() {
        if (m_shutdown) {
            return;
        }
        m_initialized = true;
        m_isLeader = true;
        exportLog.info(m_eds + " is the export master from sequence number " + (m_initialSeqNo + 1));
        m_eds.resumePolling();
    }

    public void setInitialSequenceNumber(long seqNo) {
        m_initialSeqNo = seqNo;
    }

    /**
     * First: whether this host may export from seqNo; second: the safe point up to which a replica
     * may export (none here, as only the leader exports).
     */
    public Pair<Boolean, Long> canExport(long firstUnpolledSeqNo) {
        return new Pair<>(m_isLeader && !m_shutdown, m_isLeader ? Long.MAX_VALUE : 0L);
    }

    public int getHostId() {
        return m_hostId;
    }

    /**
     * True when a remote ack hands mastership to this host. Only the leader exports and acks come
     * from no other host, so mastership never moves by an ack.
     */
    public boolean isMastershipTransition(long lastReleasedSeqNo, long nextSeqNo) {
        return false;
    }

    public void shutdown() {
        if (m_shutdown) {
            return;
        }
        m_shutdown = true;
        m_isLeader = false;
        m_eds.onCoordinatorShutdown();
    }
}
