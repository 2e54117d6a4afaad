/*
 * Runs export in advanced mode. It reads connector settings from the catalog and keeps one data
 * source per exported stream and local partition, adding sources rebuilt from overflow files on
 * disk. It groups those sources under named targets that poll them. Buffers come in through
 * pushExportBuffer and pushBuffer, which route each buffer to the source keyed by stream name and
 * partition. initialize builds the sources and targets; startPolling creates the durable
 * acked-sequence cursor and starts the targets; updateCatalog stops polling, reconciles sources,
 * targets, thread pools and cursor blocks, then resumes; shutdown tears everything down. Most
 * entry points lock the manager, while pushBuffer, becomeLeader and getStats rely on concurrent
 * maps instead.
 */
package org.galdevo.e3;

import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.hsqldb.lib.StringUtil;
import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.Pair;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ExportStatsBase;
import org.galdevo.RealGaldeVo;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.SnapshotCompletionMonitor;
import org.galdevo.TTLManager;
import org.galdevo.TableType;
import org.galdevo.GaldeVo;
import org.galdevo.GaldeVoInterface;
import org.galdevo.VoltTable;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Connector;
import org.galdevo.catalog.ConnectorProperty;
import org.galdevo.catalog.ConnectorTableInfo;
import org.galdevo.catalog.Table;
import org.galdevo.catalog.ThreadPool;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.compiler.deploymentfile.ExportType;
import org.galdevo.e3.consumer.TopicPartition;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.ExportManagerInterface;
import org.galdevo.export.ExportStats;
import org.galdevo.export.Generation;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.SpInitiator;
import org.galdevo.settings.NodeSettings;
import org.galdevo.sysprocs.ExportControl;
import org.galdevo.utils.CatalogUtil;
import org.galdevo.utils.DurableCursor;
import org.galdevo.utils.LogKeys;
import org.galdevo.utils.PbdSegmentName;
import org.galdevo.utils.VoltFile;

/**
 * The static entry points reach the running instance through ExportManagerInterface.instance()
 * rather than through a reference of their own.
 */
public class E3ExportManager implements ExportManagerInterface
{
    public static final String CONFIG_CHECK_ONLY = "__galdevo_config_check_only__";

    @Override
    public ExportMode getExportMode()
    {
        return ExportMode.ADVANCED;
    }

    /**
     * Returns null when the installed manager is some other ExportManagerInterface implementation,
     * so callers must handle a null messenger.
     */
    public static E3Messenger getMessenger() {
        E3Messenger msg = null;
        ExportManagerInterface em = ExportManagerInterface.instance();
        if (em instanceof E3ExportManager) {
            E3ExportManager e3em = (E3ExportManager)em;
            msg = e3em.m_messenger;
        }
        return msg;
    }

    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    public final static byte RELEASE_BUFFER = 1;
    private static final String EXPORT_CURSOR_FILE_PREFIX = "export_cursor";
    /**
     * Period, in milliseconds, of the cursor's scheduled writer that startPolling starts.
     */
    private static final int EXPORT_CURSOR_SYNC_INTERVAL_MILLISECOND = 1000;

    /**
     * Assigned only by the public constructor, so a manager built with the package-private
     * constructor returns null from getExportStats.
     */
    private ExportStats m_exportStats;
    private final int m_hostId;
    // connector config, indexed by target name
    private volatile Map<String, Pair<Properties, Set<String>>> m_config = new HashMap<>();
    /**
     * Both counts are recomputed on every updateConfig call; the table count counts each connector
     * and table pairing, so a table exported by two connectors adds two.
     */
    private int m_exportTablesCount = 0;
    private int m_connCount = 0;
    /**
     * Becomes true once startPolling(CatalogContext, ...) has run; updateCatalog restarts the
     * targets only when it is set, and setReadyForPolling passes this value to every source.
     */
    private boolean m_startPolling = false;

    private SimpleClientResponseAdapter m_adapter;
    private ClientInterface m_ci;
    /**
     * Keyed by stream name plus partition. A concurrent map is used because pushBuffer,
     * becomeLeader and getStats read it without holding the manager lock.
     */
    private Map<TopicPartition, E3ExportDataSource> m_dataSources = new ConcurrentHashMap<>();
    /**
     * Keyed by the upper-cased connector name, as createTargets and processStreamControl
     * upper-case names before looking them up.
     */
    private Map<String, E3Target> m_targets = new ConcurrentHashMap<>();
    /**
     * Set by initialize; addDataSources uses its path for new sources, so initialize must run
     * before any source is created from the catalog.
     */
    private File m_directory;
    private final E3Messenger m_messenger;

    /**
     * Partitions this host leads, recorded by becomeLeader so that setPartitionLeaders can give
     * leadership to sources created later by updateCatalog.
     */
    private final Set<Integer> m_masterOfPartitions = ConcurrentHashMap.newKeySet();

    /**
     * Created by startPolling and cleared by shutdownCursor; it stays null before polling starts,
     * in which case updateCatalog leaves cursor blocks alone.
     */
    private volatile DurableCursor m_lastAckedSeqNumberCursor;
    /**
     * Loaded lazily from disk by checkAndRecoverBestCursor during snapshot restore and read only
     * for last-acked sequence lookups; startPolling shuts it down.
     */
    private volatile DurableCursor m_recoveredCursor;

    /**
     * Sets host id 0 and uses the given messenger; it reads no catalog and creates no stats
     * object.
     */
    E3ExportManager(E3Messenger msg) {
        m_hostId = 0;
        m_messenger = msg;
    }

    private E3ExportDataSource getSource(TopicPartition topic) {
        return m_dataSources.get(topic);
    }

    /**
     * Read export configuration information from the catalog
     * @throws ExportManagerInterface.SetupException
     */
    public E3ExportManager(int myHostId, CatalogContext catalogContext, HostMessenger messenger)
            throws ExportManagerInterface.SetupException
    {
        exportLog.info("Export starting in ADVANCED mode");
        m_hostId = myHostId;
        m_messenger = new E3Messenger(messenger);
        m_exportStats = new ExportStats();
        exportLog.info("Running " + getClass().getName());

        // Boolean.getBoolean reads the system property EXPORT_DISABLE_COMPRESSION, so compression
        // counts as enabled unless that property is "true"; the flag is only logged here.
        boolean compress = !Boolean.getBoolean("EXPORT_DISABLE_COMPRESSION");
        exportLog.info("Export has compression " + (compress ? "enabled" : "disabled") + " in " +
                GaldeVo.instance().getExportOverflowPath());

        CatalogMap<Connector> connectors = CatalogUtil.getConnectors(catalogContext);
        // Returning early leaves m_config empty and both counts at zero.
        if (!CatalogUtil.hasEnabledConnectors(connectors)) {
            exportLog.info("System is not using any export functionality or connectors configured are disabled.");
            return;
        }

        updateConfig(connectors);

        exportLog.info(String.format("Export is enabled and can overflow to %s.",
                GaldeVo.instance().getExportOverflowPath()));
    }

    /**
     * Deletes the overflow directory's contents. An IOException becomes a SetupException carrying
     * only the message, and the stack trace is logged at debug level only.
     */
    @Override
    synchronized public void clearOverflowData() throws SetupException {
        String overflowDir = GaldeVo.instance().getExportOverflowPath();
        try {
            exportLog.info(String.format("Cleaning out contents of export overflow directory %s for create with force", overflowDir));
            VoltFile.recursivelyDelete(new File(overflowDir), false);
        } catch (IOException e) {
            String msg = String.format("Error cleaning out export overflow directory %s: %s", overflowDir, e.getMessage());
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(msg, e);
            }
            throw new SetupException(msg);
        }
    }

    @Override
    synchronized public void startPolling(CatalogContext catalogContext,
                                          ExportDataSource.StreamStartAction action) {
        // Both cursors are shut down first, so calling this again does not leave an earlier
        // periodic writer running.
        shutdownRecoveredCursor();
        shutdownCursor();
        // The catalog generation as eight big-endian bytes. The same bytes serve as the cursor's
        // opaque, and checkAndRecoverBestCursor later decodes them with Longs.fromByteArray to
        // compare generations.
        byte[] newGenerationId = Longs.toByteArray(catalogContext.m_genId);
        try {
            m_lastAckedSeqNumberCursor = new DurableCursor(
                    EXPORT_CURSOR_SYNC_INTERVAL_MILLISECOND,
                    new File(GaldeVo.instance().getExportCursorPath()),
                    EXPORT_CURSOR_FILE_PREFIX,
                    10,
                    new TreeSet<>(
                            GaldeVo.instance().getCartographer().getPartitionIdsForLocalhost()),
                    newGenerationId);
        } catch(IOException e) {
            // Failing to create the cursor file crashes the local node rather than running export
            // without acked-sequence tracking.
            GaldeVo.crashLocalGaldeVo("Failed to create the Durable Cursor file " + GaldeVo.instance().getExportCursorPath(), false, e);
        }
        CatalogMap<Connector> connectors = CatalogUtil.getConnectors(catalogContext);
        NavigableSet<Table> streams = CatalogUtil.getExportTablesExcludeViewOnly(connectors);
        // One cursor block per exported stream, excluding view-only ones, each tagged with the new
        // generation.
        for (Table stream : streams) {
            m_lastAckedSeqNumberCursor.addCursorBlock(stream.getTypeName(), newGenerationId);
        }
        // Start the durable cursor's periodic (every second) writer.
        m_lastAckedSeqNumberCursor.startupScheduledWriter();
        // The flag is set before startPolling() so that setReadyForPolling passes true to every
        // source.
        m_startPolling = true;
        startPolling();
    }

    /**
     * Sources are marked ready before any target begins polling them.
     */
    private void startPolling() {
        setReadyForPolling();
        startPollingTargets();
    }

    private void setReadyForPolling() {
        for (E3ExportDataSource source : m_dataSources.values()) {
            source.setReadyForPolling(m_startPolling);
        }
    }

    private void startPollingTargets() {
        if (m_targets.isEmpty() && exportLog.isDebugEnabled()) {
            exportLog.debug("No targets to poll");
        }

        exportLog.info("Start polling " + m_targets.size() + " targets.");
        for (E3Target target : m_targets.values()) {
            target.startPolling();
        }
    }

    /**
     * The latch is sized to the number of targets and each target counts it down once it has
     * stopped. With no targets the count is zero and await returns at once. An interruption or
     * other failure is only logged, and the method returns.
     */
    private void stopPolling() {
        if (m_targets.isEmpty() && exportLog.isDebugEnabled()) {
            exportLog.info("No targets to stop");
        }

        exportLog.info("Stop polling " + m_targets.size() + " targets ...");
        CountDownLatch latch = new CountDownLatch(m_targets.size());
        for (E3Target target : m_targets.values()) {
            target.stopPolling(latch);
        }

        try {
            latch.await();
            exportLog.info("Stopped " + m_targets.size() + " targets.");
        } catch (InterruptedException e) {
            exportLog.error("Interrupted trying to stop " + m_targets.size() + " targets.");
        } catch(Exception e) {
            exportLog.error("Error trying to stop " + m_targets.size() + " targets: " + e);
        }
    }

    /**
     * Builds a complete new map and then swaps the volatile m_config reference, so readers see
     * either the old config or the new one, never a half-built one. Each connector name maps to
     * its trimmed properties and the set of stream names it exports.
     */
    private void updateConfig(CatalogMap<Connector> connectors) {
        Map<String, Pair<Properties, Set<String>>> config = new HashMap<>();
        int connCount = 0;
        int tableCount = 0;
        for (Connector conn : connectors) {
            connCount++;
            Properties properties = new Properties();
            Set<String> tables = new HashSet<>();
            String targetName = conn.getTypeName();
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Update config for target " + conn.getTypeName());
            }

            for (ConnectorTableInfo ti : conn.getTableinfo()) {
                tables.add(ti.getTable().getTypeName());
                tableCount++;
            }

            // A connector with no config still gets an entry, with empty properties.
            if (conn.getConfig() != null) {
                Iterator<ConnectorProperty> connPropIt = conn.getConfig().iterator();
                while (connPropIt.hasNext()) {
                    ConnectorProperty prop = connPropIt.next();
                    if (!prop.getName().toLowerCase().contains("password")) {
                        // trim property values except for passwords
                        properties.put(prop.getName(), prop.getValue().trim());
                    } else {
                        // Any property whose name contains "password" in any case keeps its value
                        // exactly, so a value of " x " for "ssl.Password" keeps its spaces.
                        properties.put(prop.getName(), prop.getValue());
                    }
                }
            }

            Pair<Properties, Set<String>> connConfig = new Pair<>(properties, tables);
            config.put(targetName, connConfig);
        }

        m_connCount = connCount;
        m_exportTablesCount = tableCount;
        m_config = config;
    }

    @Override
    synchronized public int getExportTablesCount() {
        return m_exportTablesCount;
    }

    @Override
    synchronized public int getConnCount() {
        return m_connCount;
    }

    /**
     * Synchronized, and wraps any failure in a RuntimeException. Disk sources are built before
     * catalog sources: addDataSource throws if a topic already exists, while addDataSources
     * updates an existing topic in place. Running them in the other order would make recovery from
     * disk fail.
     */
    @Override
    synchronized public void initialize(CatalogContext catalogContext, List<Pair<Integer,Integer>> localPartitionsToSites, boolean isRejoin)
    {
        try {
            m_directory = new File(GaldeVo.instance().getExportOverflowPath());
            // canWrite is false for a directory that does not exist, so a missing directory gets
            // created and an unwritable one that cannot be created fails.
            if (!m_directory.canWrite() && !m_directory.mkdirs()) {
                throw new IOException("Could not create " + m_directory);
            }

            CatalogMap<Connector> connectors = CatalogUtil.getConnectors(catalogContext);
            CatalogMap<ThreadPool> threadPools = CatalogUtil.getThreadPools(catalogContext);
            // With no exported tables, no sources or targets are created and m_config keeps
            // whatever the constructor built.
            if (!CatalogUtil.hasExportedTables(connectors)) {
                return;
            }

            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Initialize on generation " + catalogContext.m_genId + ", for " + connectors.size() + " connectors.");
                CatalogUtil.dumpConnectors(exportLog, connectors);
            }

            updateConfig(connectors);
            File[] files = m_directory.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read; in that
            // case only catalog sources are created.
            if (files != null) {
                initializeDataSourcesFromDisk(connectors, files, localPartitionsToSites, catalogContext.m_genId);
            }
            initializeDataSourcesFromCatalog(catalogContext, connectors, m_hostId, localPartitionsToSites);

            // The default pool size is set from the deployment or the local site count before any
            // target is created.
            E3ThreadPoolRegistry.instance().setDefaultThreadPoolSize(calculateLatestDefaultThreadPoolSize());
            createTargets(connectors, threadPools, m_config);

            // Every target is handed the whole source map.
            for (E3Target target : m_targets.values()) {
                target.assignDataSources(m_dataSources);
            }

        } catch (Exception e) {
            exportLog.error("Initialize failed with:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    synchronized public void updateCatalog(CatalogContext catalogContext, boolean requireCatalogDiffCmdsApplyToEE, boolean requiresNewE3ExportGeneration, List<Pair<Integer, Integer>> localPartitionsToSites)
    {
        CatalogMap<Connector> connectors = CatalogUtil.getConnectors(catalogContext);
        CatalogMap<ThreadPool> threadPools = CatalogUtil.getThreadPools(catalogContext);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("UpdateCatalog: generation " + catalogContext.m_genId + ", requiresNewGeneration: " + requiresNewE3ExportGeneration + ", for " + connectors.size() + " connectors.");
            CatalogUtil.dumpConnectors(exportLog, connectors);
        }

        // The old config is kept so that a change from some connectors to none still goes through
        // the steps below and drops the old targets; only when both configs are empty is there
        // nothing to do.
        Map<String, Pair<Properties, Set<String>>> oldConfig = m_config;
        updateConfig(connectors);
        if (m_config.isEmpty() && oldConfig.isEmpty()) {
            // ignore errors for processor, mailbox and targets
            return;
        }

        // check default thread pool size
        int defaultPoolSize = calculateLatestDefaultThreadPoolSize();
        // A changed default pool size is applied even when no new export generation is needed.
        if (E3ThreadPoolRegistry.instance().getDefaultThreadPoolSize() != defaultPoolSize) {
            exportLog.info("update default export thread pool size from " +
                E3ThreadPoolRegistry.instance().getDefaultThreadPoolSize() + " to " + defaultPoolSize);
            E3ThreadPoolRegistry.instance().updateDefaultThreadPoolSize(defaultPoolSize);
        }

        // Without a new generation, only the generation id of each existing source is advanced;
        // sources, targets and cursor blocks stay as they are.
        if (!requiresNewE3ExportGeneration) {
            for (E3ExportDataSource source : m_dataSources.values()) {
                source.updateGenerationId(catalogContext.m_genId);
            }
            exportLog.info("No stream related changes in update catalog.");
            return;
        }

        try {
            // Targets stay stopped while sources and targets are reconciled, and polling resumes
            // at the end only if startPolling had been called.
            stopPolling();

            // update all current thread pools from connectors
            Map<String, Integer> newPoolInfo = collectThreadPoolInfo(connectors, threadPools);
            E3ThreadPoolRegistry.instance().updateConfiguredThreadPools(newPoolInfo);

            // process data sources
            Set<String> oldTables = m_dataSources.values().stream()
                    .map(eds -> eds.getTableName())
                    .collect(Collectors.toSet());

            // Also marks sources of streams missing from the catalog as DROPPED and revives
            // DROPPED ones whose stream is back.
            Set<String> curTables = initializeDataSourcesFromCatalog(
                    catalogContext, connectors, m_hostId, localPartitionsToSites);

            // Find new streams for the last acked sequence cursor (copied, since oldTables is modified below)
            Set<String> newAddedTables = new HashSet<>(Sets.difference(curTables, oldTables));

            // Remove the dangling data sources from old measager and thread pools
            oldTables.removeAll(curTables);
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Removing data sources for tables:" + oldTables);
            }
            // Sources are taken out of the map here but closed and deleted only after the targets
            // have been given the updated map.
            Set<E3ExportDataSource> removedSources = removeDataSources(oldTables);

            // Create new targets, remove old targets, and update targets' data sources
            // CreateTargets will not remove disabled or undefined targets, so do it
            // in a separate step
            Set<String> oldTargets = new HashSet<>();
            oldTargets.addAll(m_targets.keySet());
            // createTargets returns every configured name, so what remains in oldTargets are
            // targets no longer configured.
            Set<String> curTargets = createTargets(connectors, threadPools, m_config);
            oldTargets.removeAll(curTargets);
            dropTargets(oldTargets);

            // Assign new data sources
            for (E3Target target : m_targets.values()) {
                target.assignDataSources(m_dataSources);
            }

            // Drop data sources
            dropDataSources(removedSources);

            // For new thread pools and partition leaders
            setPartitionLeaders();

            // Update cursors
            if (m_lastAckedSeqNumberCursor != null) {
                // Blocks for vanished streams are removed and blocks for new streams added, both
                // tagged with the new generation.
                byte[] newGenerationId = Longs.toByteArray(catalogContext.m_genId);
                for(String streamToRemove : oldTables) {
                    m_lastAckedSeqNumberCursor.removeCursorBlock(streamToRemove, newGenerationId);
                }
                for (String streamToAdd : newAddedTables) {
                    m_lastAckedSeqNumberCursor.addCursorBlock(streamToAdd, newGenerationId);
                }
            }

            if (m_startPolling) {
                startPolling();
            }
        }
        catch (Throwable t) {
            // Any failure, including an Error, is rethrown wrapped in a RuntimeException.
            throw new RuntimeException(t);
        }
    }

    @Override
    synchronized public void shutdown() {
        // Targets stop polling before they are shut down, and sources are closed last, after the
        // messenger and cursors.
        stopPolling();
        for (E3Target target : m_targets.values()) {
            target.shutdown();
        }
        m_messenger.shutdown();
        shutdownRecoveredCursor();
        shutdownCursor();
        closeDataSources();
    }

    /**
     * The field is cleared only when shutdown returns normally; on interruption a warning is
     * logged and the cursor reference stays set.
     */
    private void shutdownCursor() {
        if (m_lastAckedSeqNumberCursor != null) {
            try {
                m_lastAckedSeqNumberCursor.shutdown();
                m_lastAckedSeqNumberCursor = null;
            } catch (InterruptedException e) {
                exportLog.warn("Export durable cursor's periodic writer is interrupted.", e);
            }
        }
    }

    private void shutdownRecoveredCursor() {
        if (m_recoveredCursor != null) {
            try {
                m_recoveredCursor.shutdown();
                m_recoveredCursor = null;
            } catch(InterruptedException e) {
                exportLog.warn("Export recovered cursor's periodic writer is interrupted.", e);
            }
        }
    }

    /**
     * Closes all sources concurrently and waits for every close; a failure is logged. The sources
     * stay in m_dataSources.
     */
    private void closeDataSources() {
        List<ListenableFuture<?>> tasks = new ArrayList<>();
        for (E3ExportDataSource eds : m_dataSources.values()) {
            tasks.add(eds.close());
        }
        try {
            Futures.allAsList(tasks).get();
        } catch (Exception e) {
            exportLog.error("Error closing export data sources", e);
        }
    }

    @Override
    public List<ExportStatsBase.ExportStatsRow> getStats(final boolean interval) {
        ArrayList<ExportStatsBase.ExportStatsRow> stats = new ArrayList<>();
        for (E3Target target : m_targets.values()) {
            stats.addAll(target.getStats(interval));
        }
        return stats;
    }

    /**
     * Pass buffers to associated datasource instances
     */
    public static void pushExportBuffer(int partitionId, String tableName,
        long startSequenceNumber, long committedSequenceNumber, long tupleCount,
        long uniqueId, long genId, long bufferPtr, ByteBuffer buffer)
    {
        // A nonzero native pointer is registered with DBBPool before the buffer moves on.
        // bufferPtr and genId are not forwarded.
        if (bufferPtr != 0) {
            DBBPool.registerUnsafeMemory(bufferPtr);
        }

        // Dispatches through the installed singleton, so the buffer reaches whichever manager is
        // current.
        ExportManagerInterface instance = ExportManagerInterface.instance();
        instance.pushBuffer(partitionId, tableName, startSequenceNumber, committedSequenceNumber,
            tupleCount, uniqueId, buffer);
    }

    public static void pushEndOfStream(int partitionId, String signature) {
    }

    /**
     * Not synchronized; it reads only the concurrent source map.
     */
    @Override
    public void pushBuffer(int partitionId, String tableName, long startSequenceNumber,
        long committedSequenceNumber, long tupleCount, long uniqueId, ByteBuffer buffer)
    {
        try {
            TopicPartition topic = new TopicPartition(tableName, partitionId);
            E3ExportDataSource source = getSource(topic);
            if (source == null) {
                // With no matching source, the buffer is released through
                // DBBPool.wrapBB(...).discard() so its memory is not held.
                if (buffer != null) {
                    exportLog.warn("No data source for " + topic + ", discarding " +
                        tupleCount + " tuples starting at sequence " + startSequenceNumber);
                    DBBPool.wrapBB(buffer).discard();
                }
                else {
                    exportLog.warn("No data source for " + topic + " (no buffer)");
                }
            }
            else {
                // The tuple count is narrowed from long to int here.
                source.pushExportBuffer(startSequenceNumber, committedSequenceNumber,
                        (int) tupleCount, uniqueId, buffer);
            }

        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the caller never sees a push failure.
            exportLog.error("Error pushing export buffer", e);
        }
    }

    /**
     * Applies snapshot sequence numbers to the source of one stream and partition, matching the
     * name case-insensitively and requiring the source to be in the catalog. Under RECOVER the
     * last acked number comes from the recovered cursor, else from the snapshot: snapshot 500 with
     * cursor 420 truncates at 500 with acked 420, and with no cursor entry it uses acked 500.
     * Other actions pass acked 0. A partition missing from the map is skipped without a warning.
     */
    @Override
    synchronized public void updateInitialExportStateToSeqNo(int partitionId, String streamName,
        ExportDataSource.StreamStartAction action,
        Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple> sequenceNumberPerPartition)
    {
        List<ListenableFuture<?>> tasks = new ArrayList<>();
        for (E3ExportDataSource source : m_dataSources.values()) {
            if (!streamName.equalsIgnoreCase(source.getTableName()) ||
                    source.getPartitionId() != partitionId ||
                    !source.inCatalog()) {
                continue;
            }
            SnapshotCompletionMonitor.ExportSnapshotTuple sequences =
                    sequenceNumberPerPartition.get(partitionId);
            if (action == ExportDataSource.StreamStartAction.RECOVER && sequences != null) {
                Long lastAckedSeqNo = null;
                // May drop m_recoveredCursor when it belongs to an older generation than the
                // snapshot, so it must run before the cursor is read.
                checkAndRecoverBestCursor(sequences.getGenerationId());
                if (m_recoveredCursor != null) {
                    lastAckedSeqNo = m_recoveredCursor.getCursors(streamName).get(partitionId);
                }
                if (lastAckedSeqNo == null) {
                    lastAckedSeqNo = sequences.getSequenceNumber();
                }
                ListenableFuture<?> task = source.truncateExportToSeqNo(action,
                        sequences.getSequenceNumber(), sequences.getGenerationId(), lastAckedSeqNo);
                tasks.add(task);
            }
            else if (sequences != null) {
                ListenableFuture<?> task = source.truncateExportToSeqNo(action,
                        sequences.getSequenceNumber(), sequences.getGenerationId(), 0);
                tasks.add(task);
            }
        }

        // Waits for every truncation; any failure crashes the node, since export state would no
        // longer match the restored snapshot.
        try {
            if (!tasks.isEmpty()) {
                Futures.allAsList(tasks).get();
            }
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Unexpected exception truncating export data during snapshot restore. " +
                    "You can back up export overflow data and start the DB without it to get past this error", true, e);
        }
    }

    /**
     * Handles only sources not in the current catalog, looking up their sequences by exact table
     * name and then by partition. A missing table or partition is warned about and skipped.
     */
    @Override
    synchronized public void updateDanglingExportStates(ExportDataSource.StreamStartAction action,
        Map<String, Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple>> exportSequenceNumbers)
    {
        List<ListenableFuture<?>> tasks = new ArrayList<>();
        for (E3ExportDataSource source : m_dataSources.values()) {
            if (source.inCatalog()) {
                continue;
            }
            Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple>
                    sequenceNumberPerPartition = exportSequenceNumbers.get(source.getTableName());
            if (sequenceNumberPerPartition == null) {
                exportLog.warn("Could not find export sequence number for table " + source.getTableName() +
                        ". This warning is safe to ignore if you are loading a pre 1.3 snapshot which " +
                        "would not contain these sequence numbers (added in 1.3). If this is a post 1.3 snapshot " +
                        "then the restore has failed and export sequence  are reset to 0");
                continue;
            }

            Long lastAckedSeqNo = null;
            SnapshotCompletionMonitor.ExportSnapshotTuple sequences =
                    sequenceNumberPerPartition.get(source.getPartitionId());
            if (action == ExportDataSource.StreamStartAction.RECOVER && sequences != null) {
                checkAndRecoverBestCursor(sequences.getGenerationId());
                if (m_recoveredCursor != null) {
                    lastAckedSeqNo = m_recoveredCursor.getCursors(source.getTableName())
                        .get(source.getPartitionId());
                }
                if (lastAckedSeqNo == null) {
                    lastAckedSeqNo = sequences.getSequenceNumber();
                }
            }
            else {
                // Every action other than RECOVER truncates with acked sequence 0.
                lastAckedSeqNo = 0l;
            }
            if (sequences != null) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug("Updating dangling export " + source);
                }
                ListenableFuture<?> task = source.truncateExportToSeqNo(action,
                        sequences.getSequenceNumber(), sequences.getGenerationId(), lastAckedSeqNo);
                tasks.add(task);
            }
            else {
                exportLog.warn("Could not find an export sequence number for table " +
                        source.getTableName() + " partition " + source.getPartitionId() +
                        ". This warning is safe to ignore if you are loading a pre 1.3 snapshot  which " +
                        "would not contain these sequence numbers (added in 1.3). If this is a post 1.3 " +
                        "snapshot then the restore has failed and export sequence  are reset to 0");
            }
        }

        try {
            if (!tasks.isEmpty()) {
                Futures.allAsList(tasks).get();
            }
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Unexpected exception truncating export data during snapshot restore. " +
                    "You can back up export overflow data and start the DB without it to get past this error", true, e);
        }
    }

    /**
     * Loads the best cursor from disk once and keeps it only if its generation is not older than
     * the snapshot's. For example, cursor generation 5 and snapshot 7 shut the cursor down and
     * delete its files; generations 7 or 9 keep it. If loading fails, the error is logged, the
     * cursor stays null, and callers fall back to the snapshot sequence.
     */
    private void checkAndRecoverBestCursor(long snapShotGenerationId) {
        if (m_recoveredCursor == null) {
            try {
                m_recoveredCursor = DurableCursor.recoverBestCursor(new File(GaldeVo.instance().getExportCursorPath()),
                    EXPORT_CURSOR_FILE_PREFIX);
            } catch (IOException e) {
                exportLog.error("Fail to recover the export durable cursor.", e);
            }
        }
        if (m_recoveredCursor != null) {
            long generationId = Longs.fromByteArray(m_recoveredCursor.getLatestOpaque());
            if (generationId < snapShotGenerationId) {
                try {
                    // An interruption during this shutdown is ignored; the cursor is discarded
                    // either way.
                    m_recoveredCursor.shutdown();
                } catch(InterruptedException e) {}   // ignore
                m_recoveredCursor = null;
                DurableCursor.destroyCursorFile(new File(GaldeVo.instance().getExportCursorPath()), EXPORT_CURSOR_FILE_PREFIX);
            }
        }
    }

    @Override
    synchronized public void sync() {
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Syncing export data");
        }
        syncSources();
    }

    /**
     * Sources returning a null future are skipped. The method waits for every other sync, and a
     * failure is only logged.
     */
    private void syncSources() {
        List<ListenableFuture<?>> tasks = new ArrayList<>();
        for (E3ExportDataSource source : m_dataSources.values()) {
            ListenableFuture<?> syncFuture = source.sync();
            if (syncFuture != null) {
                tasks.add(syncFuture);
            }
        }
        try {
            if (!tasks.isEmpty()) {
                Futures.allAsList(tasks).get();
            }
        } catch (Exception e) {
            exportLog.error("Unexpected exception syncing export data during snapshot save.", e);
        }
    }

    @Override
    synchronized public ExportStats getExportStats() {
        return m_exportStats;
    }

    @Override
    public Generation getGeneration() {
        // Always throws; this mode has no Generation object.
        throw new UnsupportedOperationException("getGeneration");
    }

    /**
     * Acts only on sources whose partition is led by the local SpInitiator. An empty stream name
     * matches every stream, and each named target must have the source assigned; an empty target
     * list matches any source. A row reporting "All targets" is added only when the source accepts
     * the operation.
     */
    @Override
    synchronized public void processStreamControl(String exportStream,
            List<String> exportTargets, ExportControl.OperationMode operation, VoltTable results) {
        exportLog.info("Export " + operation + " source:" + exportStream + " targets:" + exportTargets);
        RealGaldeVo volt = (RealGaldeVo)GaldeVo.instance();
        for (E3ExportDataSource source : m_dataSources.values()) {
            int partition = source.getPartitionId();
            boolean isLeader = ((SpInitiator) volt.getInitiator(partition)).isLeader();
            if (!isLeader) {
                continue;
            }
            if (!StringUtil.isEmpty(exportStream) && !(source.getTableName().equalsIgnoreCase(exportStream))) {
                continue;
            }
            boolean assigned = true;
            for (String targetName : exportTargets) {
                // Target names are upper-cased to match the keys of m_targets.
                if(!m_targets.get(targetName.toUpperCase()).isAssigned(source)) {
                    assigned = false;
                    break;
                }
            }
            if (!assigned) {
                continue;
            }
            if (source.processStreamControl(operation)) {
                results.addRow(source.getTableName(), "All targets", partition, "SUCCESS", "");
            }
        }
    }

    /**
     * Creates a target for each configured connector name not yet known and updates known ones in
     * place. A connector with no pool name, or whose named pool is undefined, gets pool size 0.
     * Returns every configured upper-cased name so the caller can work out which targets to drop.
     */
    private Set<String> createTargets(CatalogMap<Connector> connectors, CatalogMap<ThreadPool> threadPools,
        Map<String, Pair<Properties, Set<String>>> config)
    {
        Set<String> confTargets = new HashSet<>();
        for (Map.Entry<String, Pair<Properties, Set<String>>> e : config.entrySet()) {
            String targetName = e.getKey().toUpperCase();
            Connector conn = connectors.get(targetName);
            if (conn == null) { // not likely
                throw new IllegalArgumentException("No connector for target " + targetName);
            }
            if (confTargets.contains(targetName)) { // not possible
                throw new IllegalArgumentException("Duplicate target " + targetName);
            }
            confTargets.add(targetName);

            Properties properties = e.getValue().getFirst();
            Set<String> tableNames = e.getValue().getSecond();
            int threadPoolSize = 0;
            String threadPoolName = conn.getThreadpoolname();
            if (!StringUtil.isEmpty(threadPoolName)) {
                if (threadPools.get(threadPoolName) != null) {
                    threadPoolSize = threadPools.get(threadPoolName).getSize();
                }
            }

            try {
                E3Target target = m_targets.get(targetName);
                if (target == null) {
                    target = new E3Target(targetName);
                    target.updateTarget(conn.getEnabled(), threadPoolName, threadPoolSize, properties, tableNames);
                    m_targets.put(targetName, target);
                    exportLog.info("Created target: " + target);
                } else {
                    target.updateTarget(conn.getEnabled(), threadPoolName, threadPoolSize, properties, tableNames);
                    exportLog.info("Updated target: " + target);
                }
            } catch (ClassNotFoundException ex) {
                // A missing target class is logged with the loader-extension log key and then
                // rethrown.
                exportLog.l7dlog(Level.ERROR,
                        LogKeys.export_ExportManager_NoLoaderExtensions.name(), ex);
                throw new RuntimeException(ex);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }

        return confTargets;
    }

    /**
     * Each name is expected to be a key of m_targets; the removed target is shut down.
     */
    private void dropTargets(Set<String> targetNames) {
        for (String targetName : targetNames) {
            E3Target target = m_targets.remove(targetName);
            target.shutdown();
            exportLog.info("Removed target: " + target);
        }
    }

    /*
     * In the rejoin case, all the files might very well exist from this node
     * but now this node may now be the master of a partition where it was not the
     * master of that partition when the files were created. The new partition will have
     * a different set of streams than what we have on disk so all of those files need
     * to go anyway.
     *
     * Also it's possible on rejoin to have extra stream files that don't exist in
     * the catalog. They represent tables that were dropped. DataSources
     * will be created for these por the sole purpose of draining them.
     */
    private void initializeDataSourcesFromDisk(
        CatalogMap<Connector> connectors,
        File []files,
        List<Pair<Integer, Integer>> localPartitionsToSites,
        long genId)
    {
        // Collects the partition of every source rebuilt from disk, so that partitions not hosted
        // locally can be found afterwards.
        List<Integer> onDiskPartitions = new ArrayList<>();
        NavigableSet<Table> streams = CatalogUtil.getExportTablesExcludeViewOnly(connectors);
        Set<String> exportedTables = new HashSet<>();
        for (Table stream : streams) {
            exportedTables.add(stream.getTypeName());      // add stream name from getExportTablesExcludeViewOnly
        }
        // Check PBDs and their corresponding ads
        Map<String, File> dataFiles = new HashMap<>();
        // First pass: each .pbd file whose stream is still exported is recorded by its nonce, and
        // one whose stream is no longer exported is deleted. Files that do not parse as PBDs are
        // only warned about.
        for (File data : files) {
            if (data.getName().endsWith(".pbd")) {
                PbdSegmentName pbdName = PbdSegmentName.parseFile(exportLog, data);
                if (pbdName.m_nonce != null) {
                    String nonce = pbdName.m_nonce;
                    String streamName = getStreamNameFromNonce(nonce);
                    if (exportedTables.contains(streamName)) {
                         dataFiles.put(nonce, data);
                    }
                    else {
                        data.delete();
                    }
                } else if (pbdName.m_result == PbdSegmentName.Result.NOT_PBD) {
                    exportLog.warn(data.getAbsolutePath() + " is not a PBD file.");
                } else if (pbdName.m_result == PbdSegmentName.Result.INVALID_NAME) {
                    exportLog.warn(data.getAbsolutePath() + " doesn't have valid PBD name.");
                }
            }
        }
        // Second pass: an .ad file is kept and turned into a source only if a .pbd with the same
        // nonce survived the first pass; otherwise it is deleted. For example, ORDERS_2.ad needs a
        // recorded nonce ORDERS_2.
        for (File adFile: files) {
            if (adFile.getName().endsWith(".ad")) {
                String nonce = getNonceFromAdFile(adFile);
                File dataFile = dataFiles.get(nonce);
                if (dataFile != null) {
                    try {
                        // A duplicate topic raises IllegalStateException, which is not caught here
                        // and surfaces from initialize as a RuntimeException.
                        addDataSource(adFile, localPartitionsToSites, onDiskPartitions, genId);
                    } catch (IOException e) {
                        GaldeVo.crashLocalGaldeVo( "Error intializing export datasource " + adFile, true, e);
                    }
                }
                else {
                    adFile.delete();
                }
            }
        }

        // Partitions found on disk but not local are dangling; for example, local {0, 1} and disk
        // {0, 1, 3} leave {3}, which the messenger is told about.
        Set<Integer> allLocalPartitions = localPartitionsToSites.stream()
                .map(p->p.getFirst())
                .collect(Collectors.toSet());
        Set<Integer> onDiskPartitionsSet = new HashSet<>(onDiskPartitions);
        onDiskPartitionsSet.removeAll(allLocalPartitions);
        if (!onDiskPartitionsSet.isEmpty()) {
            //Update mailbox for dangling partitions, partition number starts with 0
            m_messenger.updatePartitions(onDiskPartitionsSet);
        }
    }

    //This extracts StreamName from Nonce. //Stream name is whatever before last _
    //table name or topic name may contain '_', so do not use split here
    private String getStreamNameFromNonce(String nonce) {
        // Keeps the text before the last underscore, so "ORDERS_EVENTS_5" gives "ORDERS_EVENTS". A
        // nonce with no underscore makes substring throw StringIndexOutOfBoundsException.
        return nonce.substring(0, nonce.lastIndexOf('_'));
    }

    private static String getNonceFromAdFile(File ad) {
        // Drops the text from the last dot, so "ORDERS_2.ad" gives "ORDERS_2".
        return ad.getName().substring(0, ad.getName().lastIndexOf('.'));
    }


    /**
     * Ensures a source for every exported stream on every local partition and returns the stream
     * names. The messenger's partitions are updated only when at least one stream is exported.
     */
    private Set<String> initializeDataSourcesFromCatalog(CatalogContext catalogContext,
        CatalogMap<Connector> connectors,
        int hostId,
        List<Pair<Integer, Integer>> localPartitionsToSites)
    {
        Set<Integer> partitionsInUse = localPartitionsToSites.stream()
                .map(p->p.getFirst())
                .collect(Collectors.toSet());
        NavigableSet<Table> streams = CatalogUtil.getExportTablesExcludeViewOnly(connectors);
        Set<String> curTables = new HashSet<>();
        for (Table stream : streams) {
            addDataSources(stream, hostId, localPartitionsToSites, partitionsInUse, catalogContext.m_genId);
            curTables.add(stream.getTypeName());
        }

        updateStreamStatus(curTables);

        if (!curTables.isEmpty()) {
            m_messenger.updatePartitions(partitionsInUse);
        }

        return curTables;
    }

    /**
     * Only DROPPED and ACTIVE are switched here; a source of a listed stream in any other status
     * keeps it.
     */
    private void updateStreamStatus(Set<String> exportedTables) {
        for (E3ExportDataSource source : m_dataSources.values()) {
            if (!exportedTables.contains(source.getTableName())) {
                source.setStatus(E3ExportDataSource.StreamStatus.DROPPED);
            }
            else if (source.getStatus() == E3ExportDataSource.StreamStatus.DROPPED){
                source.setStatus(E3ExportDataSource.StreamStatus.ACTIVE);
            }
        }
    }

    /**
     * Rebuilds a source from an .ad file and looks up its table in the current catalog of the
     * running instance, not in the connectors passed to the caller. Migrate tables get a row
     * deleter on the multi-partition initiator when replicated, otherwise on the source's
     * partition.
     */
    private void addDataSource(File adFile, List<Pair<Integer, Integer>> localPartitionsToSites,
                List<Integer> adFilePartitions, long genId) throws IOException {
        E3ExportDataSource source = new E3ExportDataSource(adFile, localPartitionsToSites, genId);
        source.setCoordination(m_messenger.getZK(), m_messenger.getHostId());
        Table table = GaldeVo.instance().getCatalogContext().tables.get(source.getTableName());
        assert (table != null);
        if (TableType.isPersistentMigrate(table.getTabletype())) {
            source.setupMigrateRowsDeleter(table.getIsreplicated() ? MpInitiator.MP_INIT_PID : source.getPartitionId());
        }
        TopicPartition topic = new TopicPartition(source.getTableName(), source.getPartitionId());
        if (m_dataSources.containsKey(topic)) {
            throw new IllegalStateException("A Data Source for " + topic + " already exists ");
        }

        // The partition is recorded only after the duplicate check, so a rejected file adds
        // nothing.
        adFilePartitions.add(source.getPartitionId());
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Creating " + source.toString() + " for " + adFile);
        }
        m_dataSources.put(topic, source);
    }

    /**
     * Creates a source for each local partition that has none and passes the new table and
     * generation to existing ones.
     */
    private void addDataSources(Table table, int hostId, List<Pair<Integer, Integer>> localPartitionsToSites,
            Set<Integer> partitionsInUse, long genId)
    {
        for (Pair<Integer, Integer> partitionAndSiteId : localPartitionsToSites) {
            int partition = partitionAndSiteId.getFirst();
            int siteId = partitionAndSiteId.getSecond();
            TopicPartition topic = new TopicPartition(table.getTypeName(), partition);
            try {
                if (!m_dataSources.containsKey(topic)) {
                    E3ExportDataSource exportDataSource = new E3ExportDataSource("database",
                            table.getTypeName(),
                            partition,
                            siteId,
                            genId,
                            table.getColumns(),
                            table.getPartitioncolumn(),
                            m_directory.getPath());

                    exportDataSource.setCoordination(m_messenger.getZK(), m_messenger.getHostId());
                    if (TableType.isPersistentMigrate(table.getTabletype())) {
                        exportDataSource.setupMigrateRowsDeleter(
                                table.getIsreplicated() ? MpInitiator.MP_INIT_PID : exportDataSource.getPartitionId());
                    }

                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug("Created ExportDataSource for " + topic + " on site " + siteId);
                    }
                    m_dataSources.put(topic, exportDataSource);

                } else {
                    m_dataSources.get(topic).updateCatalog(table, genId);
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug("Updated catalog on ExportDataSource for " + topic + ", generation " + genId);
                    }
                }
                // The only caller builds partitionsInUse from the same partition list, so each
                // source visited here is marked as in the catalog.
                m_dataSources.get(topic).markInCatalog(partitionsInUse.contains(partition));
            } catch (IOException e) {
                GaldeVo.crashLocalGaldeVo(
                        "Error creating datasources for table " + table.getTypeName() + " host id " + hostId,
                        true,
                        e);
            }
        }
    }

    /**
     * Removing entries while iterating values() works here because ConcurrentHashMap iterators are
     * weakly consistent.
     */
    private Set<E3ExportDataSource> removeDataSources(Set<String> tableNames) {
        Set<E3ExportDataSource> removed = new HashSet<>();
        for (E3ExportDataSource source : m_dataSources.values()) {
            if (!tableNames.contains(source.getTableName())) {
                continue;
            }
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Remove data source " + source);
            }
            TopicPartition topic = new TopicPartition(source.getTableName(), source.getPartitionId());
            removed.add(m_dataSources.remove(topic));
        }
        return removed;
    }

    /**
     * Closes and deletes the sources concurrently and waits for all of them; an empty set
     * completes at once, and failures are only logged.
     */
    private void dropDataSources(Set<E3ExportDataSource> sources) {
        List<ListenableFuture<?>> tasks = new ArrayList<>();
        for (E3ExportDataSource source : sources) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Drop data source " + source);
            }
            tasks.add(source.closeAndDelete());
        }
        try {
            Futures.allAsList(tasks).get();
        } catch (Exception e) {
            exportLog.error("Error deleting export data sources", e);
        }
    }

    /**
     * Must run before invokeMigrateRowsDelete, which uses m_ci.
     */
    @Override
    synchronized public void clientInterfaceStarted(ClientInterface clientInterface) {
        m_ci = clientInterface;
        m_adapter = new SimpleClientResponseAdapter(Long.MIN_VALUE + 11, "MigrateRowsAdapter");
        m_ci.bindAdapter(m_adapter, null);
    }

    @Override
    public void invokeMigrateRowsDelete(int partition, String tableName, long deletableTxnId, ProcedureCallback cb) {
        m_ci.getDispatcher().getInternelAdapterNT().
        callProcedure(
                m_ci.getInternalUser(),
                true,
                TTLManager.NT_PROC_TIMEOUT,
                cb,
                "@MigrateRowsDeleterNT",
                partition, tableName, deletableTxnId);
    }

    /**
     * The partition is recorded before existing sources are notified, so sources added later get
     * leadership through setPartitionLeaders.
     */
    @Override
    public void becomeLeader(int partitionId) {
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Become leader for partition " + partitionId);
        }
        m_masterOfPartitions.add(partitionId);
        for (E3ExportDataSource source: m_dataSources.values()) {
            if (source.getPartitionId() != partitionId) {
                continue;
            }
            source.becomeLeader();
        }
    }

    private void setPartitionLeaders() {
        for (E3ExportDataSource source: m_dataSources.values()) {
            if (!m_masterOfPartitions.contains(source.getPartitionId())) {
                continue;
            }
            source.becomeLeader();
        }
    }

    /**
     * Collect ThreadPool info from connectors and thread pools in the catalog
     */
    private Map<String, Integer> collectThreadPoolInfo(CatalogMap<Connector> connectors,
                                                       CatalogMap<ThreadPool> threadPools)
    {
        Map<String, Integer> result = new HashMap<>();
        for (Connector connector: connectors) {
            String threadPoolName = connector.getThreadpoolname();
            if (!StringUtil.isEmpty(threadPoolName)) {
                assert(threadPools.get(threadPoolName) != null);
                int threadPoolSize = threadPools.get(threadPoolName).getSize();
                result.put(threadPoolName, threadPoolSize);
            }
        }
        return result;
    }

    public DurableCursor getLastAckedSeqNumberCursor() {
        return m_lastAckedSeqNumberCursor;
    }

    /**
     * Removes a drained source only if it has no readers, and waits for its files to be deleted. A
     * failure is logged without the exception.
     */
    @Override
    synchronized public void onDrainedSource(String tableName, int partition) {

        TopicPartition topic = new TopicPartition(tableName, partition);
        E3ExportDataSource source = getSource(topic);
        assert(source != null);
        if (!source.hasReaders()) {

            exportLog.info("Drained source for " + tableName + ", partition " + partition);

            m_dataSources.remove(topic);
            try {
                source.closeAndDelete().get();
            } catch (Exception e) {
                exportLog.error("Failed to close and delete drained " + source);
            }

            //Close socket and stop listening
            boolean partitionInUse = false;
            // The partition's mailbox is removed only when no remaining source uses that
            // partition.
            for (TopicPartition t : m_dataSources.keySet()) {
                if (t.partition() == partition) {
                    partitionInUse = true;
                    break;
                }
            }
            if (!partitionInUse) {
                m_messenger.removeMailbox(partition);
            }
        }
    }

    /**
     * Returns 0 when the instance, the catalog context or the node settings are missing.
     */
    private static int getLocalSitesCount() {
        int locSitesCount = 0;
        GaldeVoInterface volt = GaldeVo.instance();
        if (volt != null) {
            CatalogContext ctx = volt.getCatalogContext();
            if (ctx != null) {
                NodeSettings nodeSettings = ctx.getNodeSettings();
                if (nodeSettings != null) {
                    locSitesCount = nodeSettings.getLocalSitesCount();
                }
            }
        }
        return locSitesCount;
    }

    /**
     * A positive deployment default wins; otherwise a quarter of the local sites, at least 2. For
     * example, 16 sites give 4, while 4 sites give max(1, 2) = 2.
     */
    private static int calculateLatestDefaultThreadPoolSize() {
        ExportType export = GaldeVo.instance().getCatalogContext().getDeployment().getExport();
        if (export != null && export.getDefaultpoolsize() != null && export.getDefaultpoolsize().intValue() > 0) {
            return export.getDefaultpoolsize();
        }
        else {
            return Math.max(getLocalSitesCount() / 4, 2);
        }
    }
}
