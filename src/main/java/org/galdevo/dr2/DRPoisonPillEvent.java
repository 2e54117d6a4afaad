package org.galdevo.dr2;

import java.nio.ByteBuffer;

/** The producer's stream is broken: consumers must stop short of the producer's safe point. */
public class DRPoisonPillEvent extends DREvent {
    final String m_reason;

    public DRPoisonPillEvent(String reason) {
        m_reason = reason;
    }

    @Override
    public Type getType() {
        return Type.POISON_PILL;
    }

    @Override
    int getSerializedSize() {
        return stringSize(m_reason);
    }

    @Override
    void flatten(ByteBuffer buf) {
        writeString(buf, m_reason);
    }

    @Override
    public String toString() {
        return "POISON_PILL \"" + m_reason + "\"";
    }
}
