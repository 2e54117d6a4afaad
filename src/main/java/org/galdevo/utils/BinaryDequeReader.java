package org.galdevo.utils;

import java.nio.ByteBuffer;

/**
 * A reader of a persistent queue of binary entries.
 */
public interface BinaryDequeReader {
    /**
     * One queued entry: its data, an optional extra header of type M, and the release of its
     * memory.
     */
    interface Entry<M> {
        M getExtraHeader();

        ByteBuffer getData();

        void release();
    }
}
