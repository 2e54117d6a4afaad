package org.galdevo;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DR ids a consumer has applied from one producer partition, kept as disjoint ranges so that
 * a resent buffer can be recognised and dropped. Everything up to the end of the first range is
 * applied (the safe point); later ranges are applied out of order.
 */
public class DRConsumerDrIdTracker {
    // Applied DR ids: range start to range end (both inclusive), ascending and never adjacent
    protected final TreeMap<Long, Long> m_map = new TreeMap<>();
    protected long m_lastSpUniqueId;
    protected long m_lastMpUniqueId;
    protected final int m_producerPartitionId;

    protected DRConsumerDrIdTracker(long drId, long spUniqueId, long mpUniqueId, int producerPartitionId) {
        m_map.put(drId, drId);
        m_lastSpUniqueId = spUniqueId;
        m_lastMpUniqueId = mpUniqueId;
        m_producerPartitionId = producerPartitionId;
    }

    /**
     * Deep copy: merging into the copy leaves other unchanged.
     */
    public DRConsumerDrIdTracker(DRConsumerDrIdTracker other) {
        m_map.putAll(other.m_map);
        m_lastSpUniqueId = other.m_lastSpUniqueId;
        m_lastMpUniqueId = other.m_lastMpUniqueId;
        m_producerPartitionId = other.m_producerPartitionId;
    }

    protected DRConsumerDrIdTracker(JSONObject json) throws JSONException {
        m_lastSpUniqueId = json.getLong("spUniqueId");
        m_lastMpUniqueId = json.getLong("mpUniqueId");
        m_producerPartitionId = json.getInt("producerPartitionId");
        JSONArray ranges = json.getJSONArray("drIdRanges");
        for (int i = 0; i < ranges.length(); i++) {
            JSONArray range = ranges.getJSONArray(i);
            addRange(range.getLong(0), range.getLong(1));
        }
    }

    /**
     * A tracker of a stream that resumes after drId: everything up to it is applied.
     */
    public static DRSiteDrIdTracker createSiteTracker(long lastReceivedLogId, long drId, long spUniqueId,
            long mpUniqueId, int producerPartitionId) {
        return new DRSiteDrIdTracker(lastReceivedLogId, drId, spUniqueId, mpUniqueId, producerPartitionId);
    }

    private void addRange(long start, long end) {
        // Swallow every range that overlaps or touches [start, end]
        Map.Entry<Long, Long> before = m_map.floorEntry(start);
        if (before != null && before.getValue() >= start - 1) {
            start = before.getKey();
            end = Math.max(end, before.getValue());
        }
        Map.Entry<Long, Long> next = m_map.ceilingEntry(start);
        while (next != null && next.getKey() <= end + 1) {
            end = Math.max(end, next.getValue());
            m_map.remove(next.getKey());
            next = m_map.ceilingEntry(start);
        }
        m_map.put(start, end);
    }

    /**
     * Adds the DR ids other has applied; the last unique ids become the larger of the two.
     */
    public void mergeTracker(DRConsumerDrIdTracker other) {
        for (Map.Entry<Long, Long> range : other.m_map.entrySet()) {
            addRange(range.getKey(), range.getValue());
        }
        m_lastSpUniqueId = Math.max(m_lastSpUniqueId, other.m_lastSpUniqueId);
        m_lastMpUniqueId = Math.max(m_lastMpUniqueId, other.m_lastMpUniqueId);
    }

    /** The last DR id up to which every id is applied: the stream resumes after it. */
    public long getSafePointDrId() {
        return m_map.firstEntry().getValue();
    }

    public long getLastSpUniqueId() {
        return m_lastSpUniqueId;
    }

    public long getLastMpUniqueId() {
        return m_lastMpUniqueId;
    }

    public JSONObject toJSON() throws JSONException {
        JSONArray ranges = new JSONArray();
        for (Map.Entry<Long, Long> range : m_map.entrySet()) {
            ranges.put(new JSONArray().put(range.getKey()).put(range.getValue()));
        }
        return new JSONObject().put("spUniqueId", m_lastSpUniqueId).put("mpUniqueId", m_lastMpUniqueId)
                .put("producerPartitionId", m_producerPartitionId).put("drIdRanges", ranges);
    }

    /** Producer partition, applied ranges as cluster:sequence, and the last unique ids. */
    public String toShortString() {
        StringBuilder sb = new StringBuilder("pid ").append(m_producerPartitionId).append(" ranges");
        for (Map.Entry<Long, Long> range : m_map.entrySet()) {
            sb.append(" [").append(DRLogSegmentId.getClusterIdFromDRId(range.getKey())).append(':')
              .append(DRLogSegmentId.getSentinelOrSeqNumFromDRId(range.getKey())).append('-')
              .append(DRLogSegmentId.getSentinelOrSeqNumFromDRId(range.getValue())).append(']');
        }
        return sb.append(" sp ").append(m_lastSpUniqueId).append(" mp ").append(m_lastMpUniqueId).toString();
    }

    /**
     * The tracker a site keeps, which also knows the last log id it received from the producer.
     */
    public static class DRSiteDrIdTracker extends DRConsumerDrIdTracker {
        private final long m_lastReceivedLogId;

        private DRSiteDrIdTracker(long lastReceivedLogId, long drId, long spUniqueId, long mpUniqueId,
                int producerPartitionId) {
            super(drId, spUniqueId, mpUniqueId, producerPartitionId);
            m_lastReceivedLogId = lastReceivedLogId;
        }

        /**
         * Reads the JSON written by toJSON; with resetLastReceivedLogId the log id starts over at 0.
         */
        public DRSiteDrIdTracker(JSONObject json, boolean resetLastReceivedLogId) throws JSONException {
            super(json);
            m_lastReceivedLogId = resetLastReceivedLogId ? 0 : json.getLong("lastReceivedLogId");
        }

        public long getLastReceivedLogId() {
            return m_lastReceivedLogId;
        }

        @Override
        public JSONObject toJSON() throws JSONException {
            return super.toJSON().put("lastReceivedLogId", m_lastReceivedLogId);
        }
    }
}
