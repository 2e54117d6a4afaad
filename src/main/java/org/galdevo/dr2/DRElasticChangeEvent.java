/*
 * Decodes the producer's new partition count from an event payload and writes it back as the same
 * 4-byte int, which getSerializedSize reports.
 */
package org.galdevo.dr2;

import java.nio.ByteBuffer;

/** The producer cluster's partitions changed: the new partition count (4 bytes). */
public class DRElasticChangeEvent extends DREvent {
    final int m_partitionCount;

    public DRElasticChangeEvent(ByteBuffer payload) {
        // Reads 4 bytes from the payload's position and moves it on; fewer remaining throws
        // BufferUnderflowException.
        m_partitionCount = payload.getInt();
    }

    @Override
    public Type getType() {
        return Type.ELASTIC_CHANGE;
    }

    @Override
    int getSerializedSize() {
        return 4;
    }

    @Override
    void flatten(ByteBuffer buf) {
        buf.putInt(m_partitionCount);
    }

    @Override
    public String toString() {
        return "ELASTIC_CHANGE partitionCount=" + m_partitionCount;
    }
}
