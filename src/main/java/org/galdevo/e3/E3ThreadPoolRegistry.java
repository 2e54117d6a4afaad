package org.galdevo.e3;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;

/**
 * The process-wide executors that run the targets' poll loops: a default pool and the named pools
 * of the catalog. Pools are resized in place, so targets keep their executor across updates.
 */
public class E3ThreadPoolRegistry {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");
    private static final int DEFAULT_POOL_SIZE = 2;
    private static final E3ThreadPoolRegistry s_instance = new E3ThreadPoolRegistry();

    private int m_defaultPoolSize = DEFAULT_POOL_SIZE;
    private ThreadPoolExecutor m_defaultPool;
    private final Map<String, ThreadPoolExecutor> m_pools = new HashMap<>();

    public static E3ThreadPoolRegistry instance() {
        return s_instance;
    }

    private static ThreadPoolExecutor newPool(String name, int size) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(size, size, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), CoreUtils.getThreadFactory("E3 Export " + name, 0));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    private static void resize(ThreadPoolExecutor pool, int size) {
        // Grow the maximum first and shrink the core first, so core <= max holds throughout.
        if (size > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(size);
            pool.setCorePoolSize(size);
        } else {
            pool.setCorePoolSize(size);
            pool.setMaximumPoolSize(size);
        }
    }

    public synchronized void setDefaultThreadPoolSize(int size) {
        updateDefaultThreadPoolSize(size);
    }

    public synchronized int getDefaultThreadPoolSize() {
        return m_defaultPoolSize;
    }

    public synchronized void updateDefaultThreadPoolSize(int size) {
        m_defaultPoolSize = Math.max(size, 1);
        if (m_defaultPool != null) {
            resize(m_defaultPool, m_defaultPoolSize);
        }
    }

    /**
     * Resizes the named pools that exist and creates the ones that do not.
     */
    public synchronized void updateConfiguredThreadPools(Map<String, Integer> poolNameToSize) {
        for (Map.Entry<String, Integer> e : poolNameToSize.entrySet()) {
            ThreadPoolExecutor pool = m_pools.get(e.getKey());
            if (pool == null) {
                addThreadPool(e.getKey(), e.getValue());
            } else {
                resize(pool, sizeOrDefault(e.getValue()));
            }
        }
    }

    public synchronized ThreadPoolExecutor getDefaultThreadPool() {
        if (m_defaultPool == null) {
            m_defaultPool = newPool("default", m_defaultPoolSize);
        }
        return m_defaultPool;
    }

    public synchronized ThreadPoolExecutor getThreadPool(String name) {
        return m_pools.get(name);
    }

    /**
     * A size of 0 (the catalog lacks the pool) gets the default pool's size.
     */
    public synchronized ThreadPoolExecutor addThreadPool(String name, int size) {
        ThreadPoolExecutor pool = newPool(name, sizeOrDefault(size));
        m_pools.put(name, pool);
        exportLog.info("Created export thread pool " + name + " of size " + pool.getMaximumPoolSize());
        return pool;
    }

    private int sizeOrDefault(int size) {
        return size > 0 ? size : m_defaultPoolSize;
    }
}
