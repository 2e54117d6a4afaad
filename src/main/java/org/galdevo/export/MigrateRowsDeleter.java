package org.galdevo.export;

import org.voltcore.logging.VoltLogger;
import org.galdevo.client.ClientResponse;

/**
 * Deletes the rows of a migrate table once they are exported and acked: each delete runs
 * {@code @MigrateRowsDeleterNT} for the table and partition, up to the acked transaction. Deletes
 * are asynchronous; a handle no newer than the last one asked for is not asked again.
 */
public class MigrateRowsDeleter {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    private final String m_tableName;
    private final int m_partitionId;
    private long m_lastDeletedSpHandle = 0;

    public MigrateRowsDeleter(String tableName, int partitionId) {
        m_tableName = tableName;
        m_partitionId = partitionId;
    }

    public synchronized void delete(long committedSpHandle) {
        if (committedSpHandle <= m_lastDeletedSpHandle) {
            return;
        }
        m_lastDeletedSpHandle = committedSpHandle;
        ExportManagerInterface.instance().invokeMigrateRowsDelete(m_partitionId, m_tableName, committedSpHandle,
                response -> {
                    if (response.getStatus() != ClientResponse.SUCCESS) {
                        exportLog.warn("Failed to delete migrated rows of " + m_tableName + " on partition "
                                + m_partitionId + " up to " + committedSpHandle + ": " + response.getStatusString());
                    }
                });
    }
}
