package org.galdevo.dr2;

import java.nio.ByteBuffer;

import org.galdevo.DRLogSegmentId;
import org.galdevo.iv2.UniqueIdGenerator;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.DeferredSerialization;

/**
 * The buffers on a DR partition stream. Each is a header and its payload:
 * [1-byte kind][4-byte partition id][8-byte start DR id][8-byte end DR id][8-byte last SP unique id]
 * [8-byte last MP unique id][8-byte last committed SP handle][4-byte payload length][payload].
 * An invocation's payload is the binary log invocation with the log data behind it; an event's
 * payload is the event's type byte and its fields. Header fields an event lacks are -1.
 */
public class InvocationBuffer {
    public static final byte INVOCATION = 0;
    public static final byte INBAND_EVENT = 1;
    public static final byte EVENT = 2;
    public static final int HEADER_SIZE = 1 + 4 + 5 * 8 + 4;

    /** One buffer offered to the DR producer, serialized when it is written out. */
    public static class InvocationBufferSerializer implements DeferredSerialization {
        final byte m_kind;
        final int m_partitionId;
        final long m_startDRId;
        final long m_endDRId;
        final long m_lastSpUniqueId;
        final long m_lastMpUniqueId;
        final long m_lastCommittedSpHandle;
        /** The invocation and log data: the engine buffer, owned from here on, from its position to its limit. */
        final ByteBuffer m_payload;
        final DREvent m_event;

        private InvocationBufferSerializer(byte kind, int partitionId, long startDRId, long endDRId,
                long lastSpUniqueId, long lastMpUniqueId, long lastCommittedSpHandle,
                DBBPool.BBContainer container, DREvent event) {
            m_kind = kind;
            m_partitionId = partitionId;
            m_startDRId = startDRId;
            m_endDRId = endDRId;
            m_lastSpUniqueId = lastSpUniqueId;
            m_lastMpUniqueId = lastMpUniqueId;
            m_lastCommittedSpHandle = lastCommittedSpHandle;
            m_payload = container == null ? null : container.b().slice();
            m_event = event;
        }

        private int payloadSize() {
            return m_payload != null ? m_payload.remaining() : 1 + m_event.getSerializedSize();
        }

        @Override
        public int getSerializedSize() {
            return HEADER_SIZE + payloadSize();
        }

        @Override
        public void serialize(ByteBuffer buf) {
            buf.put(m_kind).putInt(m_partitionId).putLong(m_startDRId).putLong(m_endDRId);
            buf.putLong(m_lastSpUniqueId).putLong(m_lastMpUniqueId).putLong(m_lastCommittedSpHandle);
            buf.putInt(payloadSize());
            if (m_payload != null) {
                buf.put(m_payload.duplicate());
            } else {
                buf.put((byte) m_event.getType().ordinal());
                m_event.flatten(buf);
            }
        }

        /** What the buffer is, for logs. */
        public String metadata() {
            String what = m_kind == INVOCATION ? "invocation" : m_event.toString();
            if (m_kind == EVENT) {
                return what + " p=" + m_partitionId + " size=" + getSerializedSize();
            }
            return what + " p=" + m_partitionId + " drIds=[" + drIdToString(m_startDRId) + " .. "
                    + drIdToString(m_endDRId) + "] spUniqueId="
                    + UniqueIdGenerator.toShortString(m_lastSpUniqueId) + " mpUniqueId="
                    + UniqueIdGenerator.toShortString(m_lastMpUniqueId) + " size=" + getSerializedSize();
        }
    }

    /** cluster:sequence of a DR id. */
    public static String drIdToString(long drId) {
        return DRLogSegmentId.getClusterIdFromDRId(drId) + ":" + DRLogSegmentId.getSentinelOrSeqNumFromDRId(drId);
    }

    /** An invocation with its log data, taken from the container's position to its limit. */
    public static InvocationBufferSerializer createInvocationBufferSerializer(long lastCommittedSpHandle,
            int partitionId, long startDRId, long endDRId, long lastSpUniqueId, long lastMpUniqueId,
            DBBPool.BBContainer container) {
        return new InvocationBufferSerializer(INVOCATION, partitionId, startDRId, endDRId, lastSpUniqueId,
                lastMpUniqueId, lastCommittedSpHandle, container, null);
    }

    /** An event in the stream's DR id order. */
    public static InvocationBufferSerializer createInbandEventBufferSerializer(int partitionId, long startDRId,
            long endDRId, long lastSpUniqueId, long lastMpUniqueId, DREvent event) {
        return new InvocationBufferSerializer(INBAND_EVENT, partitionId, startDRId, endDRId, lastSpUniqueId,
                lastMpUniqueId, -1, null, event);
    }

    /** An event outside the DR id order, such as a poison pill. */
    public static InvocationBufferSerializer createEventBufferSerializer(int partitionId, DREvent event) {
        return new InvocationBufferSerializer(EVENT, partitionId, -1, -1, -1, -1, -1, null, event);
    }
}
