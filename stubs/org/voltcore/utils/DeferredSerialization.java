/* Stand-in for the host server's core library: a message serialized when it is written out. */
package org.voltcore.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface DeferredSerialization {
    int EMPTY_MESSAGE_LENGTH = -1;

    void serialize(ByteBuffer buf) throws IOException;

    int getSerializedSize() throws IOException;
}
