/* Stand-in for the host server: a procedure response and its serialized form (client handle,
 * status, status string, app status, app status string, result tables, then the hashinator of a
 * mispartitioned response). flattenToBuffer puts a 4-byte length in front. */
package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.galdevo.client.ClientResponse;
import org.voltcore.utils.Pair;

public class ClientResponseImpl implements ClientResponse {
    private long m_clientHandle = -1;
    private byte m_status;
    private String m_statusString;
    private byte m_appStatus = Byte.MIN_VALUE;
    private String m_appStatusString;
    private VoltTable[] m_results = new VoltTable[0];
    private Pair<Long, byte[]> m_mispartitionedResult;

    public ClientResponseImpl() {
    }

    public ClientResponseImpl(byte status, VoltTable[] results, String statusString) {
        m_status = status;
        m_results = results;
        m_statusString = statusString;
    }

    public long getClientHandle() {
        return m_clientHandle;
    }

    public void setClientHandle(long handle) {
        m_clientHandle = handle;
    }

    @Override
    public byte getStatus() {
        return m_status;
    }

    @Override
    public String getStatusString() {
        return m_statusString;
    }

    @Override
    public byte getAppStatus() {
        return m_appStatus;
    }

    @Override
    public String getAppStatusString() {
        return m_appStatusString;
    }

    public void setAppStatus(byte appStatus, String appStatusString) {
        m_appStatus = appStatus;
        m_appStatusString = appStatusString;
    }

    @Override
    public VoltTable[] getResults() {
        return m_results;
    }

    /** For a mispartitioned response: the hashinator version and its config bytes. */
    public Pair<Long, byte[]> getMispartitionedResult() {
        return m_mispartitionedResult;
    }

    public void setMispartitionedResult(Pair<Long, byte[]> hashinator) {
        m_mispartitionedResult = hashinator;
    }

    /** Bytes flattenToBuffer writes, the 4-byte length included. */
    public int getSerializedSize() {
        int size = 4 + 8 + 1 + stringSize(m_statusString) + 1 + stringSize(m_appStatusString) + 2 + 1;
        for (VoltTable table : m_results) {
            size += table.getSerializedSize();
        }
        if (m_mispartitionedResult != null) {
            size += 8 + 4 + m_mispartitionedResult.getSecond().length;
        }
        return size;
    }

    private static int stringSize(String s) {
        return 4 + (s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length);
    }

    public void flattenToBuffer(ByteBuffer buf) {
        buf.putInt(getSerializedSize() - 4);
        buf.putLong(m_clientHandle);
        buf.put(m_status);
        putString(buf, m_statusString);
        buf.put(m_appStatus);
        putString(buf, m_appStatusString);
        buf.putShort((short) m_results.length);
        for (VoltTable table : m_results) {
            table.flattenToBuffer(buf);
        }
        buf.put((byte) (m_mispartitionedResult == null ? 0 : 1));
        if (m_mispartitionedResult != null) {
            buf.putLong(m_mispartitionedResult.getFirst());
            buf.putInt(m_mispartitionedResult.getSecond().length).put(m_mispartitionedResult.getSecond());
        }
    }

    /** Reads a response from the buffer's position, which is just past the 4-byte length. */
    public void initFromBuffer(ByteBuffer buf) throws IOException {
        try {
            m_clientHandle = buf.getLong();
            m_status = buf.get();
            m_statusString = getString(buf);
            m_appStatus = buf.get();
            m_appStatusString = getString(buf);
            m_results = new VoltTable[buf.getShort()];
            for (int i = 0; i < m_results.length; i++) {
                m_results[i] = VoltTable.fromBuffer(buf);
            }
            if (buf.get() != 0) {
                long version = buf.getLong();
                byte[] config = new byte[buf.getInt()];
                buf.get(config);
                m_mispartitionedResult = new Pair<>(version, config);
            }
        } catch (RuntimeException e) {
            throw new IOException("Malformed client response", e);
        }
    }

    private static void putString(ByteBuffer buf, String s) {
        if (s == null) {
            buf.putInt(-1);
        } else {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            buf.putInt(bytes.length).put(bytes);
        }
    }

    private static String getString(ByteBuffer buf) {
        int length = buf.getInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
