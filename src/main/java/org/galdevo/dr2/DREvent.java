package org.galdevo.dr2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * An event carried on a DR partition stream instead of transaction data. The engine writes an
 * event's fields big-endian: an int in 4 bytes, a long in 8, a string as a 4-byte length and UTF-8.
 * Each event copies its fields out of the engine's buffer, which is released once it is built.
 */
public abstract class DREvent {
    /** Kinds of events; the ordinal is the type byte in front of an event in an event buffer. */
    public enum Type {
        POISON_PILL, CATALOG_UPDATE, STREAM_START, STREAM_END, SWAP_TABLE, ELASTIC_CHANGE, ELASTIC_REBALANCE
    }

    public abstract Type getType();

    /** Bytes of the event's fields. */
    abstract int getSerializedSize();

    /** Writes the event's fields in the layout the engine writes them. */
    abstract void flatten(ByteBuffer buf);

    static String readString(ByteBuffer buf) {
        byte[] bytes = new byte[buf.getInt()];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static int stringSize(String s) {
        return 4 + s.getBytes(StandardCharsets.UTF_8).length;
    }

    static void writeString(ByteBuffer buf, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        buf.putInt(bytes.length).put(bytes);
    }
}
