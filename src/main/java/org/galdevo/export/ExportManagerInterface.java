/*
 * Contract between the server and its export manager. It covers the manager's lifecycle across
 * catalog changes and shutdown, the path by which the engine pushes blocks of rows in, the
 * restoring of sequence numbers after a snapshot or rejoin, and operator control and statistics.
 * The host publishes one manager through a process-wide AtomicReference, so other code such as
 * MigrateRowsDeleter reaches it through instance() without holding a reference of its own.
 */
package org.galdevo.export;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.voltcore.utils.Pair;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ExportStatsBase;
import org.galdevo.SnapshotCompletionMonitor;
import org.galdevo.VoltTable;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.sysprocs.ExportControl;

/**
 * What the server asks of its export manager. The host creates one manager and installs it with
 * setInstance; instance() returns it.
 */
public interface ExportManagerInterface {
    /** The installed manager; set by the host. */
    AtomicReference<ExportManagerInterface> s_instance = new AtomicReference<>();

    /**
     * Returns null until setInstance has run, and MigrateRowsDeleter uses the result without a
     * check, so a manager has to be installed before deletes are asked for.
     */
    static ExportManagerInterface instance() {
        return s_instance.get();
    }

    /**
     * Replaces any earlier manager, and later instance() calls on any thread see the new one.
     */
    static void setInstance(ExportManagerInterface manager) {
        s_instance.set(manager);
    }

    enum ExportMode {
        ADVANCED
    }

    /** A failure to set export up; it carries only the message. */
    class SetupException extends Exception {
        private static final long serialVersionUID = 1L;

        public SetupException(String message) {
            super(message);
        }
    }

    ExportMode getExportMode();

    void clearOverflowData() throws SetupException;

    void startPolling(CatalogContext catalogContext, ExportDataSource.StreamStartAction action);

    int getExportTablesCount();

    int getConnCount();

    void initialize(CatalogContext catalogContext, List<Pair<Integer, Integer>> localPartitionsToSites,
            boolean isRejoin);

    void updateCatalog(CatalogContext catalogContext, boolean requireCatalogDiffCmdsApplyToEE,
            boolean requiresNewE3ExportGeneration, List<Pair<Integer, Integer>> localPartitionsToSites);

    void shutdown();

    List<ExportStatsBase.ExportStatsRow> getStats(boolean interval);

    void pushBuffer(int partitionId, String tableName, long startSequenceNumber, long committedSequenceNumber,
            long tupleCount, long uniqueId, ByteBuffer buffer);

    void updateInitialExportStateToSeqNo(int partitionId, String streamName, ExportDataSource.StreamStartAction action,
            Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple> sequenceNumberPerPartition);

    void updateDanglingExportStates(ExportDataSource.StreamStartAction action,
            Map<String, Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple>> exportSequenceNumbers);

    void sync();

    ExportStats getExportStats();

    Generation getGeneration();

    void processStreamControl(String exportStream, List<String> exportTargets, ExportControl.OperationMode operation,
            VoltTable results);

    void clientInterfaceStarted(ClientInterface clientInterface);

    /**
     * MigrateRowsDeleter calls this with the newest acked handle. cb receives the outcome of the
     * delete, and that caller only logs a failure.
     */
    void invokeMigrateRowsDelete(int partition, String tableName, long deletableTxnId, ProcedureCallback cb);

    void becomeLeader(int partitionId);

    void onDrainedSource(String tableName, int partition);
}
