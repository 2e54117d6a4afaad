package org.galdevo.dr2;

import java.nio.ByteBuffer;

/** The partition's DR stream starts: the producer cluster's partition count at that point (4 bytes). */
public class DRStreamStartEvent extends DREvent {
    final int m_partitionCount;

    public DRStreamStartEvent(ByteBuffer payload) {
        m_partitionCount = payload.getInt();
    }

    @Override
    public Type getType() {
        return Type.STREAM_START;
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
        return "STREAM_START partitionCount=" + m_partitionCount;
    }
}
