/* Stand-in for the host server's core library: the named logger, over java.util.logging. */
package org.voltcore.logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class VoltLogger {
    private static final ConcurrentHashMap<String, Long> s_lastRateLimited = new ConcurrentHashMap<>();

    private final Logger m_logger;

    public VoltLogger(String name) {
        m_logger = Logger.getLogger(name);
    }

    public void log(Level level, Object msg, Throwable t) {
        if (m_logger.isLoggable(level.m_julLevel)) {
            m_logger.log(level.m_julLevel, String.valueOf(msg), t);
        }
    }

    public boolean isDebugEnabled() {
        return m_logger.isLoggable(Level.DEBUG.m_julLevel);
    }

    public boolean isTraceEnabled() {
        return m_logger.isLoggable(Level.TRACE.m_julLevel);
    }

    public void trace(Object msg) { log(Level.TRACE, msg, null); }
    public void trace(Object msg, Throwable t) { log(Level.TRACE, msg, t); }
    public void debug(Object msg) { log(Level.DEBUG, msg, null); }
    public void debug(Object msg, Throwable t) { log(Level.DEBUG, msg, t); }
    public void info(Object msg) { log(Level.INFO, msg, null); }
    public void info(Object msg, Throwable t) { log(Level.INFO, msg, t); }
    public void warn(Object msg) { log(Level.WARN, msg, null); }
    public void warn(Object msg, Throwable t) { log(Level.WARN, msg, t); }
    public void error(Object msg) { log(Level.ERROR, msg, null); }
    public void error(Object msg, Throwable t) { log(Level.ERROR, msg, t); }
    public void fatal(Object msg) { log(Level.FATAL, msg, null); }
    public void fatal(Object msg, Throwable t) { log(Level.FATAL, msg, t); }

    /** Logs a message given by its key; this stand-in has no message catalog, so the key is the text. */
    public void l7dlog(Level level, String key, Throwable t) {
        log(level, key, t);
    }

    /** Logs the formatted message at most once per suppress interval (seconds) for the same format. */
    public void rateLimitedLog(long suppressInterval, Level level, Throwable cause, String format, Object... args) {
        long now = System.currentTimeMillis();
        Long last = s_lastRateLimited.get(format);
        if (last != null && now - last < TimeUnit.SECONDS.toMillis(suppressInterval)) {
            return;
        }
        s_lastRateLimited.put(format, now);
        log(level, String.format(format, args), cause);
    }
}
