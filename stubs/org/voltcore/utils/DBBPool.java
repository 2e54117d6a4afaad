/* Stand-in for the host server's core library: ownership of (engine supplied) byte buffers.
 * Buffers here live on the Java heap or are direct buffers freed by the garbage collector, so
 * registering engine memory only records its address. */
package org.voltcore.utils;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DBBPool {
    private static final Set<Long> s_unsafeMemory = ConcurrentHashMap.newKeySet();

    public static abstract class BBContainer {
        private final ByteBuffer m_buffer;
        private volatile boolean m_freed = false;

        public BBContainer(ByteBuffer b) {
            m_buffer = b;
        }

        public ByteBuffer b() {
            return m_buffer;
        }

        public long address() {
            return System.identityHashCode(m_buffer);
        }

        public void discard() {
            checkDoubleFree();
        }

        /** Marks the container freed; a second discard is a fault. */
        protected synchronized void checkDoubleFree() {
            if (m_freed) {
                throw new IllegalStateException("Buffer container discarded twice");
            }
            m_freed = true;
        }
    }

    /** Wraps a buffer so that Java owns it; {@code b()} is the very buffer given. */
    public static BBContainer wrapBB(ByteBuffer b) {
        return new BBContainer(b) {
            @Override
            public void discard() {
                checkDoubleFree();
                s_unsafeMemory.remove(address());
            }
        };
    }

    public static void registerUnsafeMemory(long address) {
        s_unsafeMemory.add(address);
    }
}
