/* Stand-in for the host server's core library: log levels of VoltLogger. */
package org.voltcore.logging;

public enum Level {
    TRACE(java.util.logging.Level.FINEST),
    DEBUG(java.util.logging.Level.FINE),
    INFO(java.util.logging.Level.INFO),
    WARN(java.util.logging.Level.WARNING),
    ERROR(java.util.logging.Level.SEVERE),
    FATAL(java.util.logging.Level.SEVERE);

    final java.util.logging.Level m_julLevel;

    Level(java.util.logging.Level julLevel) {
        m_julLevel = julLevel;
    }
}
