/* Stand-in for the host server: the catalog of system procedures, with whether running one ends
 * DR replication from this cluster (it changes data outside the binary log). */
package org.galdevo;

import java.util.Map;

public class SystemProcedureCatalog {
    public static class Config {
        public final boolean terminatesReplication;

        Config(boolean terminatesReplication) {
            this.terminatesReplication = terminatesReplication;
        }
    }

    public static final Map<String, Config> listing = Map.of(
            "@Pause", new Config(false),
            "@Resume", new Config(false),
            "@ExecuteTask_SP", new Config(false),
            "@UpdateCore", new Config(false),
            "@MigrateRowsDeleterNT", new Config(false),
            "@ApplyBinaryLogSP", new Config(false),
            "@ApplyBinaryLogMP", new Config(false),
            "@SnapshotRestore", new Config(true),
            "@LoadMultipartitionTable", new Config(true));
}
