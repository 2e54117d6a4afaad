/* Stand-in for the host server's execution site of one partition (or of the MP initiator). It runs
 * what ClientInterface hands it one at a time in creation order, and keeps what callers read back:
 * the invocations it ran, the row counts of its tables and their rows being migrated, the DR
 * trackers per producer cluster and partition, and the last unique ids of the DR transactions it
 * applied. */
package org.galdevo.iv2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.galdevo.DRConsumerDrIdTracker.DRSiteDrIdTracker;
import org.galdevo.StoredProcedureInvocation;
import org.voltcore.utils.CoreUtils;

public class Site {
    private final int m_partitionId;
    private final ExecutorService m_executor;
    private final List<StoredProcedureInvocation> m_invocations = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Long> m_tableRowCounts = new ConcurrentHashMap<>();
    private final Map<String, NavigableMap<Long, Long>> m_migratingRows = new ConcurrentHashMap<>();
    private final Map<Integer, Map<Integer, DRSiteDrIdTracker>> m_drTrackers = new ConcurrentHashMap<>();
    private volatile long m_lastConsumerSpUniqueId;
    private volatile long m_lastConsumerMpUniqueId;

    public Site(int partitionId) {
        m_partitionId = partitionId;
        m_executor = Executors.newSingleThreadExecutor(CoreUtils.getThreadFactory("Site P" + partitionId, 0));
    }

    public int getPartitionId() {
        return m_partitionId;
    }

    public void submit(Runnable work) {
        m_executor.execute(work);
    }

    /** The invocations this site ran, in order. */
    public List<StoredProcedureInvocation> getInvocations() {
        synchronized (m_invocations) {
            return new ArrayList<>(m_invocations);
        }
    }

    public void recordInvocation(StoredProcedureInvocation invocation) {
        m_invocations.add(invocation);
    }

    /** Row counts of this site's tables, by upper-case table name. */
    public Map<String, Long> getTableRowCounts() {
        return m_tableRowCounts;
    }

    /**
     * Rows of migrate tables being migrated (exported, deleted once acked), by upper-case table
     * name: the id of the transaction that migrated them, then their count. Use a sorted
     * concurrent map per table.
     */
    public Map<String, NavigableMap<Long, Long>> getMigratingRows() {
        return m_migratingRows;
    }

    /** DR trackers by producer cluster id, then producer partition id. */
    public Map<Integer, Map<Integer, DRSiteDrIdTracker>> getDrTrackers() {
        return m_drTrackers;
    }

    public long getLastConsumerSpUniqueId() {
        return m_lastConsumerSpUniqueId;
    }

    public long getLastConsumerMpUniqueId() {
        return m_lastConsumerMpUniqueId;
    }

    public void setLastConsumerUniqueIds(long spUniqueId, long mpUniqueId) {
        m_lastConsumerSpUniqueId = spUniqueId;
        m_lastConsumerMpUniqueId = mpUniqueId;
    }
}
