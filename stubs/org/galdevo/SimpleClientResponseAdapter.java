/* Stand-in for the host server: a loopback connection for internal procedure calls; each response
 * goes to the callback registered under its client handle. */
package org.galdevo;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.galdevo.client.ClientResponse;
import org.voltcore.logging.VoltLogger;
import org.voltcore.network.Connection;
import org.voltcore.network.NIOReadStream;
import org.voltcore.network.WriteStream;
import org.voltcore.utils.DeferredSerialization;

public class SimpleClientResponseAdapter implements Connection, WriteStream {
    private static final VoltLogger LOG = new VoltLogger("HOST");

    public interface Callback {
        void handleResponse(ClientResponse response);
    }

    private final long m_connectionId;
    private final String m_name;
    private final AtomicLong m_handles = new AtomicLong();
    private final Map<Long, Callback> m_callbacks = new ConcurrentHashMap<>();

    public SimpleClientResponseAdapter(long connectionId, String name) {
        m_connectionId = connectionId;
        m_name = name;
    }

    /** Registers the callback and returns the client handle to put on the invocation. */
    public long registerCallback(Callback callback) {
        long handle = m_handles.incrementAndGet();
        m_callbacks.put(handle, callback);
        return handle;
    }

    @Override
    public void enqueue(DeferredSerialization ds) {
        ClientResponseImpl response = ((ClientInterface.ClientResponseWork) ds).getClientResponse();
        Callback callback = m_callbacks.remove(response.getClientHandle());
        if (callback == null) {
            LOG.warn(m_name + ": no callback for client handle " + response.getClientHandle());
        } else {
            callback.handleResponse(response);
        }
    }

    @Override
    public void fastEnqueue(DeferredSerialization ds) {
        enqueue(ds);
    }

    @Override
    public void enqueue(ByteBuffer b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enqueue(ByteBuffer[] b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hadBackPressure() {
        return false;
    }

    @Override
    public int calculatePendingWriteDelta(long now) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return m_callbacks.isEmpty();
    }

    @Override
    public int getOutstandingMessageCount() {
        return m_callbacks.size();
    }

    @Override
    public WriteStream writeStream() {
        return this;
    }

    @Override
    public NIOReadStream readStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableReadSelection() {
    }

    @Override
    public void enableReadSelection() {
    }

    @Override
    public void disableWriteSelection() {
    }

    @Override
    public void enableWriteSelection() {
    }

    @Override
    public String getHostnameAndIPAndPort() {
        return m_name;
    }

    @Override
    public String getHostnameOrIP() {
        return m_name;
    }

    @Override
    public String getHostnameOrIP(long clientHandle) {
        return m_name;
    }

    @Override
    public int getRemotePort() {
        return -1;
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress() {
        return null;
    }

    @Override
    public long connectionId() {
        return m_connectionId;
    }

    @Override
    public long connectionId(long clientHandle) {
        return m_connectionId;
    }

    @Override
    public void queueTask(Runnable r) {
        r.run();
    }

    @Override
    public Future<?> unregister() {
        return null;
    }
}
