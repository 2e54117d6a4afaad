/* Stand-in for the host server's core library: thread and id helpers. */
package org.voltcore.utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CoreUtils {
    /** A daemon thread factory; threads are named after the pool and get the given stack size. */
    public static ThreadFactory getThreadFactory(String name, int stackSize) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(null, r, name + " - " + count.incrementAndGet(), stackSize);
            t.setDaemon(true);
            return t;
        };
    }

    public static ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor(String name, int poolSize, int stackSize) {
        ScheduledThreadPoolExecutor ses = new ScheduledThreadPoolExecutor(poolSize, getThreadFactory(name, stackSize));
        ses.setRemoveOnCancelPolicy(true);
        return ses;
    }

    /** Host id in the low 32 bits, site id in the high 32 bits. */
    public static String hsIdToString(long hsId) {
        return (int) hsId + ":" + (int) (hsId >> 32);
    }
}
