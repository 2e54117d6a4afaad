/*
 * Decodes the hashinator version from an event payload and writes it back as the same 8-byte long;
 * getSerializedSize and flatten must stay in step.
 */
package org.galdevo.dr2;

import java.nio.ByteBuffer;

/** Data moved between the producer's partitions: the hashinator version now in force (8 bytes). */
public class DRElasticRebalanceEvent extends DREvent {
    final long m_hashinatorVersion;

    public DRElasticRebalanceEvent(ByteBuffer payload) {
        // Consumes exactly 8 bytes from the payload's position; a shorter payload throws
        // BufferUnderflowException.
        m_hashinatorVersion = payload.getLong();
    }

    @Override
    public Type getType() {
        return Type.ELASTIC_REBALANCE;
    }

    @Override
    int getSerializedSize() {
        return 8;
    }

    @Override
    void flatten(ByteBuffer buf) {
        buf.putLong(m_hashinatorVersion);
    }

    @Override
    public String toString() {
        return "ELASTIC_REBALANCE hashinatorVersion=" + m_hashinatorVersion;
    }
}
