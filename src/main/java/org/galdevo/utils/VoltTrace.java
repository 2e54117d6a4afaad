package org.galdevo.utils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import org.voltcore.logging.VoltLogger;

/**
 * Duration tracing by category. A category is traced when it is named in the system property
 * {@code galdevo.trace} (comma separated); the events go to the TRACE logger.
 */
public class VoltTrace {
    private static final VoltLogger s_log = new VoltLogger("TRACE");

    public enum Category {
        DRPRODUCER
    }

    /** One begin ("B") or end ("E") of a duration, with its key/value arguments. */
    public static class TraceEvent {
        final String m_phase;
        final String m_name;
        final Object[] m_args;
        final long m_nanos = System.nanoTime();

        TraceEvent(String phase, String name, Object[] args) {
            m_phase = phase;
            m_name = name;
            m_args = args;
        }

        @Override
        public String toString() {
            return m_phase + " " + (m_name == null ? "" : m_name + " ") + Arrays.toString(m_args) + " @" + m_nanos;
        }
    }

    /** The events of one category; an event is only built when it is added. */
    public static class TraceEventBatch {
        private final Category m_category;

        TraceEventBatch(Category category) {
            m_category = category;
        }

        public TraceEventBatch add(Supplier<TraceEvent> event) {
            s_log.info(m_category + " " + event.get());
            return this;
        }
    }

    /** The batch of the category, or null when the category is not traced. */
    public static TraceEventBatch log(Category category) {
        return enabled().contains(category) ? new TraceEventBatch(category) : null;
    }

    public static TraceEvent beginDuration(String name, Object... keyValues) {
        return new TraceEvent("B", name, keyValues);
    }

    public static TraceEvent endDuration(Object... keyValues) {
        return new TraceEvent("E", null, keyValues);
    }

    private static Set<Category> enabled() {
        Set<Category> categories = EnumSet.noneOf(Category.class);
        List<String> names = Arrays.asList(System.getProperty("galdevo.trace", "").toUpperCase(Locale.ROOT).split(","));
        for (Category category : Category.values()) {
            if (names.contains(category.name())) {
                categories.add(category);
            }
        }
        return categories;
    }
}
