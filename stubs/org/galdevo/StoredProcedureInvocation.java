/* Stand-in for the host server: a procedure call. Serialized form: a 1-byte version, the name
 * (4-byte length, UTF-8), the 8-byte client handle, then the ParameterSet. */
package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class StoredProcedureInvocation {
    private static final byte ORIGINAL_VERSION = 0;

    private String m_procName;
    private ParameterSet m_params = ParameterSet.fromArrayNoCopy();
    /** The parameters' serialized bytes when the invocation was read from a buffer, else null. */
    private ByteBuffer m_serializedParams = null;
    public long clientHandle = -1;
    public ProcedureInvocationType type = ProcedureInvocationType.ORIGINAL;

    public String getProcName() {
        return m_procName;
    }

    public void setProcName(String procName) {
        m_procName = procName;
    }

    public ParameterSet getParams() {
        return m_params;
    }

    public void setParams(Object... params) {
        m_params = ParameterSet.fromArrayNoCopy(params);
        m_serializedParams = null;
    }

    public ByteBuffer getSerializedParams() {
        return m_serializedParams;
    }

    public void setClientHandle(long handle) {
        clientHandle = handle;
    }

    public long getClientHandle() {
        return clientHandle;
    }

    public int getSerializedSize() {
        return 1 + 4 + m_procName.getBytes(StandardCharsets.UTF_8).length + 8 + m_params.getSerializedSize();
    }

    /** Writes the invocation at the buffer's position and advances it. */
    public void flattenToBufferForOriginalVersion(ByteBuffer buf) throws IOException {
        byte[] name = m_procName.getBytes(StandardCharsets.UTF_8);
        buf.put(ORIGINAL_VERSION);
        buf.putInt(name.length).put(name);
        buf.putLong(clientHandle);
        m_params.flattenToBuffer(buf);
    }

    /** Reads an invocation written by flattenToBufferForOriginalVersion from the buffer's position. */
    public void initFromBuffer(ByteBuffer buf) throws IOException {
        byte version = buf.get();
        if (version != ORIGINAL_VERSION) {
            throw new IOException("Unknown invocation version " + version);
        }
        byte[] name = new byte[buf.getInt()];
        buf.get(name);
        m_procName = new String(name, StandardCharsets.UTF_8);
        clientHandle = buf.getLong();
        ByteBuffer params = buf.slice();
        m_params = ParameterSet.fromByteBuffer(buf);
        params.limit(m_params.getSerializedSize());
        m_serializedParams = params;
    }
}
