/*
 * Key that pairs a stream name with one of its partition numbers. Both fields are final, and
 * equality and hashing use both, so two instances built from the same topic and partition match as
 * map or set keys.
 */
package org.galdevo.e3.consumer;

import java.util.Objects;

/**
 * A stream (topic) and one of its partitions.
 */
public class TopicPartition {
    private final String m_topic;
    private final int m_partition;

    public TopicPartition(String topic, int partition) {
        m_topic = topic;
        m_partition = partition;
    }

    public String topic() {
        return m_topic;
    }

    public int partition() {
        return m_partition;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TopicPartition)) {
            return false;
        }
        TopicPartition other = (TopicPartition) o;
        return m_partition == other.m_partition && m_topic.equals(other.m_topic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_topic, m_partition);
    }

    @Override
    public String toString() {
        // Joins the two with a hyphen, so topic orders on partition 3 prints as orders-3.
        return m_topic + "-" + m_partition;
    }
}
