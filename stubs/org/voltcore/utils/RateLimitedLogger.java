/* Stand-in for the host server's core library: a logger that writes at most once per interval. */
package org.voltcore.utils;

import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;

public class RateLimitedLogger {
    private final long m_intervalMillis;
    private final VoltLogger m_logger;
    private final Level m_level;
    private long m_lastLogTime = Long.MIN_VALUE;

    public RateLimitedLogger(long intervalMillis, VoltLogger logger, Level level) {
        m_intervalMillis = intervalMillis;
        m_logger = logger;
        m_level = level;
    }

    public synchronized void log(String message, long nowMillis) {
        if (m_lastLogTime == Long.MIN_VALUE || nowMillis - m_lastLogTime >= m_intervalMillis) {
            m_lastLogTime = nowMillis;
            m_logger.log(m_level, message, null);
        }
    }
}
