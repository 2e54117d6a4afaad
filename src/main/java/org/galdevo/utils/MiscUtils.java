package org.galdevo.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.galdevo.StoredProcedureInvocation;
import org.galdevo.TheHashinator;

public class MiscUtils {
    /**
     * For each partition of the current hashinator, a partition key (a 4-byte integer) that the
     * hashinator routes to it. A new map on each call.
     */
    public static Map<Integer, byte[]> getBinaryPartitionKeys() {
        int partitionCount = TheHashinator.getPartitionCount();
        Map<Integer, byte[]> keys = new HashMap<>();
        for (int value = 0; keys.size() < partitionCount; value++) {
            byte[] key = ByteBuffer.allocate(4).putInt(value).array();
            keys.putIfAbsent(TheHashinator.getPartitionForParameter(key), key);
        }
        return keys;
    }

    /**
     * Serializes the invocation the way the command log writes it and reads it back, so that the
     * copy carries its serialized parameters.
     */
    public static StoredProcedureInvocation roundTripForCL(StoredProcedureInvocation invocation) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(invocation.getSerializedSize());
        invocation.flattenToBufferForOriginalVersion(buf);
        buf.flip();
        StoredProcedureInvocation copy = new StoredProcedureInvocation();
        copy.initFromBuffer(buf);
        return copy;
    }
}
