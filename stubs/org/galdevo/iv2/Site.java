/* Stand-in for the host server's execution site of one partition (or of the MP initiator). It runs
 * what ClientInterface hands it one at a time in creation order, and keeps what callers read back:
 * the invocations it ran and the row counts of its tables. */
package org.galdevo.iv2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.galdevo.StoredProcedureInvocation;
import org.voltcore.utils.CoreUtils;

public class Site {
    private final int m_partitionId;
    private final ExecutorService m_executor;
    private final List<StoredProcedureInvocation> m_invocations = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Long> m_tableRowCounts = new ConcurrentHashMap<>();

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
}
