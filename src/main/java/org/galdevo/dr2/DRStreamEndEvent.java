package org.galdevo.dr2;

import java.nio.ByteBuffer;

/** The partition's DR stream ends; the event has no fields. */
public class DRStreamEndEvent extends DREvent {
    @Override
    public Type getType() {
        return Type.STREAM_END;
    }

    @Override
    int getSerializedSize() {
        return 0;
    }

    @Override
    void flatten(ByteBuffer buf) {
    }

    @Override
    public String toString() {
        return "STREAM_END";
    }
}
