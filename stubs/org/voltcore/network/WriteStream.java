/* Stand-in for the host server's core library: the write side of a network connection. */
package org.voltcore.network;

import java.nio.ByteBuffer;

import org.voltcore.utils.DeferredSerialization;

public interface WriteStream {
    boolean hadBackPressure();

    void fastEnqueue(DeferredSerialization ds);

    void enqueue(DeferredSerialization ds);

    void enqueue(ByteBuffer b);

    void enqueue(ByteBuffer[] b);

    int calculatePendingWriteDelta(long now);

    boolean isEmpty();

    int getOutstandingMessageCount();
}
