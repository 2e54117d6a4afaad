/*
 * Carries the two table signatures of a swap: the constructor reads them from the payload in a
 * fixed order, and flatten writes them back in that same order so the bytes parse again.
 */
package org.galdevo.dr2;

import java.nio.ByteBuffer;

/** Two tables swapped their contents: the signatures of both tables (strings). */
public class DRSwapTableEvent extends DREvent {
    final String m_signature;
    final String m_otherSignature;

    public DRSwapTableEvent(ByteBuffer payload) {
        m_signature = readString(payload);
        m_otherSignature = readString(payload);
    }

    @Override
    public Type getType() {
        return Type.SWAP_TABLE;
    }

    @Override
    int getSerializedSize() {
        // InvocationBuffer adds one type byte to this for the payload length it writes, so it must
        // equal exactly what flatten puts.
        return stringSize(m_signature) + stringSize(m_otherSignature);
    }

    @Override
    void flatten(ByteBuffer buf) {
        writeString(buf, m_signature);
        writeString(buf, m_otherSignature);
    }

    @Override
    public String toString() {
        return "SWAP_TABLE " + m_signature + " <-> " + m_otherSignature;
    }
}
