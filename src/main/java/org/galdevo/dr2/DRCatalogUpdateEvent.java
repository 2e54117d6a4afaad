/*
 * Decodes the catalog generation from an event payload and re-encodes it unchanged;
 * getSerializedSize and flatten must agree on the 8 bytes written.
 */
package org.galdevo.dr2;

import java.nio.ByteBuffer;

/** The producer's catalog changed: the new catalog generation (8 bytes). */
public class DRCatalogUpdateEvent extends DREvent {
    final long m_catalogGeneration;

    public DRCatalogUpdateEvent(ByteBuffer payload) {
        // Consumes 8 bytes from the payload's current position; fewer remaining throws
        // BufferUnderflowException.
        m_catalogGeneration = payload.getLong();
    }

    @Override
    public Type getType() {
        return Type.CATALOG_UPDATE;
    }

    @Override
    int getSerializedSize() {
        return 8;
    }

    @Override
    void flatten(ByteBuffer buf) {
        buf.putLong(m_catalogGeneration);
    }

    @Override
    public String toString() {
        return "CATALOG_UPDATE generation=" + m_catalogGeneration;
    }
}
