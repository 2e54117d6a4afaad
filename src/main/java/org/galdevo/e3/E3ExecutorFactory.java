package org.galdevo.e3;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;

/**
 * One single-thread executor per partition, shared by the export sources of that partition. Each
 * getExecutor adds a user, each freeExecutor removes one; the executor is shut down when the last
 * user frees it.
 */
public class E3ExecutorFactory {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");
    private static final E3ExecutorFactory s_instance = new E3ExecutorFactory();

    private final Map<Integer, ListeningExecutorService> m_executors = new HashMap<>();
    private final Map<Integer, Integer> m_users = new HashMap<>();

    public static E3ExecutorFactory instance() {
        return s_instance;
    }

    public synchronized ListeningExecutorService getExecutor(int partitionId) {
        ListeningExecutorService es = m_executors.get(partitionId);
        if (es == null) {
            es = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(
                    CoreUtils.getThreadFactory("E3 Export partition " + partitionId, 0)));
            m_executors.put(partitionId, es);
            m_users.put(partitionId, 0);
        }
        m_users.merge(partitionId, 1, Integer::sum);
        return es;
    }

    public synchronized void freeExecutor(int partitionId) {
        Integer users = m_users.get(partitionId);
        if (users == null) {
            exportLog.warn("No export executor to free for partition " + partitionId);
            return;
        }
        if (users > 1) {
            m_users.put(partitionId, users - 1);
            return;
        }
        m_users.remove(partitionId);
        // Called from a task of this very executor: shutdown lets that task finish.
        m_executors.remove(partitionId).shutdown();
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Shut down export executor of partition " + partitionId);
        }
    }
}
