/* Stand-in for the host server's hashinator: which partition a partition key belongs to. Its
 * config is the partition count (4 bytes); a key's partition is its bytes' hash modulo that count.
 * Each config has a version; an older one than installed is ignored. */
package org.galdevo;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.voltcore.utils.Pair;

public class TheHashinator {
    private static volatile Pair<Long, byte[]> s_config = new Pair<>(0L, ByteBuffer.allocate(4).putInt(0).array());

    public static Class<? extends TheHashinator> getConfiguredHashinatorClass() {
        return TheHashinator.class;
    }

    /** Installs the config if it is newer than the current one; returns whether it was installed. */
    public static synchronized boolean updateHashinator(Class<? extends TheHashinator> hashinatorClass,
            long version, byte[] config, boolean cooperative) {
        if (version <= s_config.getFirst()) {
            return false;
        }
        s_config = new Pair<>(version, config.clone());
        return true;
    }

    /** The current version and config, as a mispartitioned response carries them. */
    public static Pair<Long, byte[]> getCurrentVersionedConfig() {
        return s_config;
    }

    public static int getPartitionCount() {
        return ByteBuffer.wrap(s_config.getSecond()).getInt();
    }

    public static int getPartitionForParameter(byte[] key) {
        return Math.floorMod(Arrays.hashCode(key), getPartitionCount());
    }
}
