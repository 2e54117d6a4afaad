/*
 * Manages one export stream for one table partition. It records the stream's column layout in a
 * JSON ad file, stores accepted export buffers as blocks in an on-disk queue, and tells each
 * registered reader which sequence range has just been queued. Pushes, truncation, sync, close,
 * catalog updates and leadership changes run as tasks on the executor returned for the partition
 * id. Readers' released sequence numbers decide whether an incoming buffer is dropped, partly
 * released or kept whole. The source is built either from catalog columns, which writes a new ad
 * file, or from an existing ad file. setCoordination must be called before any method that uses
 * m_coordinator.
 */
package org.galdevo.e3;

import com.google.common.io.Files;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.zookeeper.ZooKeeper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.EstTime;
import org.voltcore.utils.Pair;
import org.voltcore.utils.RateLimitedLogger;
import org.galdevo.GaldeVo;
import org.galdevo.VoltType;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Column;
import org.galdevo.catalog.Table;
import org.galdevo.export.AdvertisedDataSource;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.export.MigrateRowsDeleter;
import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.sysprocs.ExportControl;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.CatalogUtil;
import org.galdevo.utils.VoltFile;

public class E3ExportDataSource implements Comparable<E3ExportDataSource> {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");
    /**
     * Warnings sent through this logger are limited to one per minute
     * (TimeUnit.MINUTES.toMillis(1) is 60000 ms); pushExportBuffer uses it to report buffers it
     * ignores after close.
     */
    private final RateLimitedLogger exportLogLimited = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1), exportLog,
            Level.WARN);
    private final RateLimitedLogger exportLogLimitedDebug = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1),
            exportLog, Level.DEBUG);
    private static final VoltLogger consoleLog = new VoltLogger("CONSOLE");
    private final RateLimitedLogger consoleLogLimited = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1), consoleLog,
            Level.WARN);

    /**
     * writeAdvertisementTo writes this version into every ad file, and the file-reading
     * constructor throws IOException for any other value.
     */
    private static final int SEVENX_AD_VERSION           = 1;

    private final String m_database;
    private final String m_tableName;
    private final int m_partitionId;
    private final int m_siteId;
    private final AdvertisedDataSource.ExportFormat m_format;
    private final String m_partitionColumnName;
    /**
     * Every accepted buffer is offered to this on-disk block queue, and each reader opens its own
     * cursor on it.
     */
    private final E3StreamBlockQueue m_committedBuffers;
    /**
     * Limits pending pushes to 16: the 17th caller of pushExportBuffer blocks in acquire until a
     * permit comes back. A permit comes back in the task's finally block, on the closed check, or
     * on executor rejection.
     */
    private final Semaphore m_bufferPushPermits = new Semaphore(16);
    private final File m_adFile;
    private final ListeningExecutorService m_es;
    /**
     * The three column lists are parallel, so index i in each describes the same column. In both
     * constructors the first six entries are the fixed metadata columns, followed by the table's
     * own columns.
     */
    public final ArrayList<String> m_columnNames = new ArrayList<String>();
    public final ArrayList<Integer> m_columnTypes = new ArrayList<Integer>();
    public final ArrayList<Integer> m_columnLengths = new ArrayList<Integer>();

    /**
     * updateCatalog only moves this forward, using compare-and-set, while updateGenerationId sets
     * it without any check.
     */
    private final AtomicLong m_currentGenerationId;

    /**
     * close and closeAndDelete set this before they submit their tasks, so later pushes are
     * ignored and already queued push tasks skip their work.
     */
    private volatile boolean m_closed = false;
    private volatile boolean m_isInCatalog;
    private volatile boolean m_readyForPolling;
    private volatile MigrateRowsDeleter m_migrateRowsDeleter;
    volatile E3ExportCoordinator m_coordinator;

    // Released sequence number applied to readers when the state is reset
    private volatile long m_initialReleasedSeqNo = 0;

    /*
     * Members for tracking lifecycle of the source through its status and stats
     */
    public enum StreamStatus {
        ACTIVE, DROPPED, BLOCKED
    };

    /**
     * m_tupleCount holds a sequence number: the last one of the newest accepted buffer, or the
     * truncation point set on RECOVER or REJOIN.
     */
    private volatile StreamStatus m_status = StreamStatus.ACTIVE;
    private volatile long m_lastQueuedTimestamp = 0;
    private volatile long m_tupleCount = 0;

    /**
     * The map is keyed by reader id. Because it is a ConcurrentHashMap, the loops over readers do
     * not throw ConcurrentModificationException if readers are added or removed while they run.
     */
    private Map<String, E3ExportDataSourceReader> m_readers = new ConcurrentHashMap<>();
    /**
     * The tracker is rebuilt from the queue's gap scan in both constructors and again after stale
     * blocks are deleted; getTracker only hands out copies.
     */
    private ExportSequenceNumberTracker m_tracker = new ExportSequenceNumberTracker();

    /**
     * Constructs an export data source.
     */
    public E3ExportDataSource(String db, String tableName, int partitionId, int siteId, long genId,
            CatalogMap<Column> catalogMap, Column partitionColumn, String overflowPath) throws IOException {

        m_database = db;
        m_currentGenerationId = new AtomicLong(genId);
        m_tableName = tableName;
        m_partitionId = partitionId;
        m_siteId = siteId;
        m_format = AdvertisedDataSource.ExportFormat.SEVENDOTX;

        // The nonce is tableName_partitionId, for example ORDERS_3. It names both the block queue
        // and the .ad file inside overflowPath.
        String nonce = m_tableName + "_" + partitionId;
        m_committedBuffers = new E3StreamBlockQueue(overflowPath, nonce, m_tableName, partitionId, genId, true);
        // Scanning for gaps lets the tracker account for blocks already on disk before any new
        // data arrives.
        m_tracker = new ExportSequenceNumberTracker(m_committedBuffers.scanForGap());
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " reading from initial PBD:" + m_tracker.toString());
        }
        // the initial release point when a new source is created is always at 0
        // so that the first user data generation can be processed
        resetState(ExportDataSource.StreamStartAction.INITIALIZATION);

        // Six metadata columns come before the table columns: five BIGINT columns of length 8 and
        // one TINYINT column of length 1.
        m_columnNames.add("VOLT_TRANSACTION_ID");
        m_columnTypes.add((int) (VoltType.BIGINT.getValue()));
        m_columnLengths.add(8);
        m_columnNames.add("VOLT_EXPORT_TIMESTAMP");
        m_columnTypes.add((int) (VoltType.BIGINT.getValue()));
        m_columnLengths.add(8);
        m_columnNames.add("VOLT_EXPORT_SEQUENCE_NUMBER");
        m_columnTypes.add((int) (VoltType.BIGINT.getValue()));
        m_columnLengths.add(8);
        m_columnNames.add("VOLT_PARTITION_ID");
        m_columnTypes.add((int) (VoltType.BIGINT.getValue()));
        m_columnLengths.add(8);
        m_columnNames.add("VOLT_SITE_ID");
        m_columnTypes.add((int) (VoltType.BIGINT.getValue()));
        m_columnLengths.add(8);
        m_columnNames.add("VOLT_EXPORT_OPERATION");
        m_columnTypes.add((int) (VoltType.TINYINT.getValue()));
        m_columnLengths.add(1);

        // The table's own columns are added in the order of the catalog's "index" field, after the
        // metadata columns.
        for (Column c : CatalogUtil.getSortedCatalogItems(catalogMap, "index")) {
            m_columnNames.add(c.getName());
            m_columnTypes.add(c.getType());
            m_columnLengths.add(c.getSize());
        }

        // With no partition column the name is an empty string, the same fallback the file-reading
        // constructor uses.
        m_partitionColumnName = (partitionColumn != null) ? partitionColumn.getName() : "";

        // dump the generation signature
        m_adFile = new VoltFile(overflowPath, nonce + ".ad");
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Creating ad for " + nonce);
        }
        byte jsonBytes[] = null;
        try {
            // The database key is written first, then the shared advertisement fields. The result
            // is parsed into a JSONObject only so it can be printed with an indent of 4.
            JSONStringer stringer = new JSONStringer();
            stringer.object();
            stringer.key("database").value(m_database);
            writeAdvertisementTo(stringer);
            stringer.endObject();
            JSONObject jsObj = new JSONObject(stringer.toString());
            // pretty-print the json
            jsonBytes = jsObj.toString(4).getBytes("UTF-8");
        } catch (JSONException e) {
            exportLog.error("Failed to Write ad file for " + nonce);
            // A JSON failure is rethrown unchecked, so the constructor fails before the ad file is
            // written.
            throw new RuntimeException(e);
        }

        // The bytes are synced to disk before the stream closes, so the ad file is durable once
        // the constructor returns. A write failure propagates as IOException.
        try (FileOutputStream fos = new FileOutputStream(m_adFile)) {
            fos.write(jsonBytes);
            fos.getFD().sync();
        }

        // A source built from the catalog starts in the catalog. A source rebuilt from a file
        // starts outside it until markInCatalog(true) is called.
        m_isInCatalog = true;
        m_es = E3ExecutorFactory.instance().getExecutor(m_partitionId);
    }

    /**
     * Constructs an ExportDataSource based on persistent information in the ad
     * file.
     */
    public E3ExportDataSource(
            File adFile,
            List<Pair<Integer, Integer>> localPartitionsToSites,
            long genId) throws IOException {

        m_adFile = adFile;
        m_currentGenerationId = new AtomicLong(genId);
        // The ad file's directory is used as the overflow path, so the block queue is reopened
        // next to its ad file.
        String overflowPath = adFile.getParent();

        byte[] data = Files.toByteArray(adFile);

        try {
            JSONObject jsObj = new JSONObject(new String(data, "UTF-8"));
            long version = jsObj.getLong("adVersion");
            if (version != SEVENX_AD_VERSION) {
                throw new IOException("Unsupported ad file version " + version);
            }

            m_database = jsObj.getString("database");
            m_partitionId = jsObj.getInt("partitionId");
            // site id used when the partition has no local site
            int partitionsLocalSite = 16384;
            // Finds the local site for this partition in the list of (partition, site) pairs and
            // takes the first match. A null list or no match keeps 16384.
            if (localPartitionsToSites != null) {
                for (Pair<Integer, Integer> partition : localPartitionsToSites) {
                    if (partition.getFirst() == m_partitionId) {
                        partitionsLocalSite = partition.getSecond();
                        break;
                    }
                }
            }
            m_siteId = partitionsLocalSite;
            m_tableName = jsObj.getString("tableName");

            // The stored columns already include the six metadata columns, so nothing is added
            // here, unlike in the catalog constructor.
            JSONArray columns = jsObj.getJSONArray("columns");
            for (int ii = 0; ii < columns.length(); ii++) {
                JSONObject column = columns.getJSONObject(ii);
                m_columnNames.add(column.getString("name"));
                m_columnTypes.add(column.getInt("type"));
                m_columnLengths.add(column.getInt("length"));
            }
            // A missing format defaults to SEVENDOTX. An unknown name makes Enum.valueOf throw
            // IllegalArgumentException, which the JSONException handler below does not catch.
            if (jsObj.has("format")) {
                m_format = AdvertisedDataSource.ExportFormat.valueOf(jsObj
                        .getString("format"));
            } else {
                m_format = AdvertisedDataSource.ExportFormat.SEVENDOTX;
            }
            String partitionColumnName = null;
            // Any exception while reading the key, such as a missing partitionColumnName, leaves
            // the name null, and it becomes an empty string below.
            try {
                partitionColumnName = jsObj.getString("partitionColumnName");
            } catch (Exception ignoreIt) {
            }
            m_partitionColumnName = (partitionColumnName != null) ? partitionColumnName
                    : "";
        } catch (JSONException e) {
            // JSON parse or key errors are reported to the caller as IOException.
            throw new IOException(e);
        }

        // The nonce is rebuilt from the stored table name and partition id, so it matches the name
        // used when the queue and ad file were created.
        String nonce = m_tableName + "_" + m_partitionId;
        m_committedBuffers = new E3StreamBlockQueue(overflowPath, nonce, m_tableName, m_partitionId, genId);
        m_tracker = new ExportSequenceNumberTracker(m_committedBuffers.scanForGap());
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " from AD file reading initial PBD:" + m_tracker.toString());
        }
        // the initial release point when a new source is created is always at 0
        // so that the first user data generation can be processed
        resetState(ExportDataSource.StreamStartAction.INITIALIZATION);
        // While this is false, pushExportBufferImpl discards every incoming buffer.
        m_isInCatalog = false;
        m_es = E3ExecutorFactory.instance().getExecutor(m_partitionId);
    }

    // set-up export coordination
    public void setCoordination(ZooKeeper zk, Integer hostId) {
        // Creates the coordinator under the /db/export_coordination path. Code that calls
        // m_coordinator, such as the polling, leadership, truncation and close tasks, needs this
        // to have run first.
        m_coordinator = new E3ExportCoordinator(zk, "/db/export_coordination", hostId, this);
    }

    E3ExportCoordinator getCoordinator() {
        return m_coordinator;
    }

    public long getInitialReleasedSeqNo() {
        return m_initialReleasedSeqNo;
    }

    /**
     * The flag is only read by an assertion in truncateExportToSeqNo, which expects RECOVER
     * truncation to happen before polling is enabled.
     */
    public void setReadyForPolling(boolean readyForPolling) {
        m_readyForPolling = readyForPolling;
        // trigger leader election if coordinator has not been initialized
        // it could be initialized by becoming leader previously
        m_es.execute(new Runnable() {
            @Override
            public void run() {
                if (!m_coordinator.isCoordinatorInitialized()) {
                    m_coordinator.initialize();
                }
            }
        });
    }

    public void markInCatalog(boolean inCatalog) {
        if (!inCatalog) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " is a dangling data source");
            }
        }
        m_isInCatalog = inCatalog;
    }

    public boolean inCatalog() {
        return m_isInCatalog;
    }

    public AdvertisedDataSource.ExportFormat getExportFormat() {
        return m_format;
    }

    public boolean isClosed() {
        return m_closed;
    }

    // status and stats
    public synchronized void setStatus(StreamStatus status) {
        m_status = status;
    }

    public StreamStatus getStatus() {
        return m_status;
    }

    public long getLastQueuedTimestamp() {
        return m_lastQueuedTimestamp;
    }

    public long getTupleCount() {
        return m_tupleCount;
    }

    /**
     * Release the gap of blocked readers on a RELEASE operation.
     */
    public boolean processStreamControl(ExportControl.OperationMode operation) {
        // Only RELEASE has an effect. It returns true when at least one blocked reader had its gap
        // released; every other mode returns false.
        boolean released = false;

        switch (operation) {
        case RELEASE:
            for (E3ExportDataSourceReader reader : m_readers.values()) {
                if (reader.isBlocked()) {
                    reader.releaseGap();
                    released = true;
                }
            }
            break;
        default:
            break;
        }
        return released;
    }

    /*
     * Make this source's coordinator the partition leader
     */
    public void becomeLeader() {
        m_es.execute(new Runnable() {
            @Override
            public void run() {
                // A no-op when this coordinator already leads the partition.
                if (m_coordinator.isPartitionLeader()) {
                    return;
                }
                try {
                    // If shut down return immediately
                    if (m_es.isShutdown() && m_closed) {
                        return;
                    }
                    exportLog.debug(E3ExportDataSource.this + " becoming partition leader");
                    m_coordinator.becomeLeader();
                } catch (Exception e) {
                    exportLog.error("Error in becoming leader", e);
                }
            }
        });
    }

    /**
     * Opens a reader with no client data sink.
     */
    public E3ExportDataSourceReader openForRead(String readerId, boolean isCoordinated) throws IOException {
        return openForRead(readerId, isCoordinated, null);
    }

    public E3ExportDataSourceReader openForRead(String readerId, boolean isCoordinated, E3DataSink clientDataSink)
            throws IOException {
        // Each reader gets its own cursor on the block queue, named by its reader id. Opening a
        // second reader with the same id replaces the earlier map entry.
        E3StreamBlockQueueReader sbqReader = m_committedBuffers.openForRead(readerId);
        E3ExportDataSourceReader reader = new E3ExportDataSourceReader(readerId,
                                                                       this,
                                                                       sbqReader,
                                                                       isCoordinated,
                                                                       clientDataSink);
        m_readers.put(readerId, reader);
        // The reader is registered with the messenger so it can receive messages; removeReader
        // unregisters it.
        E3ExportManager.getMessenger().registerEndPoint(reader);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " added reader " + readerId +
                                 "(" + m_readers.size() + " readers)");
        }
        return reader;
    }

    // Remove an reader from this data source
    void removeReader(String readerId) throws IOException {
        // An unknown id throws IllegalArgumentException, and the messenger is left unchanged.
        E3ExportDataSourceReader reader = m_readers.remove(readerId);
        if (reader == null) {
            throw new IllegalArgumentException("No E3ExportDataSourceReader for " + readerId);
        }
        E3ExportManager.getMessenger().unRegisterEndPoint(reader);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " removed reader " + readerId + "(" + m_readers.size() + " readers)");
        }
    }

    /**
     * Tells every current reader the inclusive range that was just queued, for example [101,120].
     */
    private void kickReaders(long startSeqNo, long lastSeqNo) {
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.onData(startSeqNo, lastSeqNo);
        }
    }

    /**
     * Asks every current reader to resume polling.
     */
    void resumePolling() {
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.resumePolling();
        }
    }

    public boolean hasReaders() {
        return m_readers.size() > 0;
    }

    // Update last acked sequence number for readers.
    public void forwardLastCommittedSequenceNumbers() {
        // Each reader forwards its own last committed sequence number.
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.forwardLastCommittedSequenceNumber();
        }
    }

    public String getDatabase() {
        return m_database;
    }

    public String getTableName() {
        return m_tableName;
    }

    public int getPartitionId() {
        return m_partitionId;
    }

    public int getSiteId() {
        return m_siteId;
    }

    public String getPartitionColumnName() {
        return m_partitionColumnName;
    }

    public long getGeneration() {
        return m_currentGenerationId.get();
    }

    /**
     * The caller must have opened a JSON object; this writes keys only. Format is always written
     * as SEVENDOTX, whatever m_format holds, and startTime is the JVM start time in milliseconds
     * since the epoch.
     */
    public final void writeAdvertisementTo(JSONStringer stringer) throws JSONException {
        stringer.key("adVersion").value(SEVENX_AD_VERSION);
        stringer.key("partitionId").value(getPartitionId());
        stringer.key("tableName").value(getTableName());
        stringer.key("startTime").value(ManagementFactory.getRuntimeMXBean().getStartTime());

        stringer.key("columns").array();
        for (int ii = 0; ii < m_columnNames.size(); ii++) {
            stringer.object();
            stringer.key("name").value(m_columnNames.get(ii));
            stringer.key("type").value(m_columnTypes.get(ii).intValue());
            stringer.key("length").value(m_columnLengths.get(ii).intValue());
            stringer.endObject();
        }
        stringer.endArray();
        stringer.key("format").value(AdvertisedDataSource.ExportFormat.SEVENDOTX.toString());
        stringer.key("partitionColumnName").value(m_partitionColumnName);
    }

    @Override
    public int compareTo(E3ExportDataSource o) {
        // Sources are ordered by partition id, then database, then table name. For example,
        // partition 3 against partition 5 gives -2, and the names are not compared.
        int result = m_partitionId - o.m_partitionId;
        if (result != 0) {
            return result;
        }
        result = m_database.compareTo(o.m_database);
        if (result != 0) {
            return result;
        }
        result = m_tableName.compareTo(o.m_tableName);
        if (result != 0) {
            return result;
        }

        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof E3ExportDataSource)) {
            return false;
        }
        // Equality follows compareTo. hashCode sums the same three fields, so equal sources have
        // equal hashes.
        return compareTo((E3ExportDataSource) o) == 0;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result += m_database.hashCode();
        result += m_tableName.hashCode();
        result += m_partitionId;
        return result;
    }

    /**
     * A reader whose last released number is 0 is skipped, since 0 means it has released nothing.
     * For example, readers at 0, 120 and 95 give 95. With no readers, or only zeros, the result is
     * 0.
     */
    private long getMinReleasedSeqNo() {
        long min = Long.MAX_VALUE;
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            long readerMin = reader.getLastReleasedSeqNo();
            min = (readerMin == 0) ? min : Math.min(min, readerMin);
        }
        return (min == Long.MAX_VALUE) ? 0 : min;
    }

    /**
     * The range is inclusive: a start of 101 with 20 tuples ends at 120.
     */
    private long calcEndSequenceNumber(long startSeq, int tupleCount) {
        return startSeq + tupleCount - 1;
    }

    /**
     * A released number of 0 never counts as acked. With 120 released, sequence 120 is acked and
     * 121 is not.
     */
    private boolean isAcked(long seqNo, long releasedSeqNo) {
        return releasedSeqNo > 0 && seqNo <= releasedSeqNo;
    }

    private void pushExportBufferImpl(
            final long startSequenceNumber,
            long committedSequenceNumber,
            final int tupleCount,
            final long uniqueId,
            ByteBuffer buffer) throws Exception {
        // The ack checks and the reader notification below use this inclusive last sequence
        // number.
        long lastSequenceNumber = calcEndSequenceNumber(startSequenceNumber, tupleCount);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " pushing export buffer [" + startSequenceNumber +
                                 "," + lastSequenceNumber + "]");
        }

        // A null buffer does nothing, not even updating m_tupleCount or notifying readers.
        if (buffer != null) {
            assert(buffer.capacity() > 28);
            // The byte order is set to little-endian before the buffer is wrapped, so data read
            // through the wrapper uses that order.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            final DBBPool.BBContainer cont = DBBPool.wrapBB(buffer);

            // A source outside the catalog discards the wrapped buffer and returns; the caller's
            // task still releases the push permit.
            if (!inCatalog()) {
                exportLog.warn(this +
                        " not in catalog, dropping buffer." +
                        "  Buffer info: [" + startSequenceNumber + "," +
                        lastSequenceNumber + "] Size: " + tupleCount);
                cont.discard();
                return;
            }

            // m_tupleCount is updated before the ack check, so a buffer dropped as already acked
            // still moves it forward.
            assert lastSequenceNumber > m_tupleCount;
            m_tupleCount = lastSequenceNumber;

            long releasedSeqNo = getMinReleasedSeqNo();

            // drop the buffer if already processed
            if (isAcked(lastSequenceNumber, releasedSeqNo)) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this +
                            " dropping already acked buffer." +
                            "  Buffer info: [" + startSequenceNumber + "," +
                            lastSequenceNumber + "] Size: " + tupleCount +
                            " min released seq: " + releasedSeqNo);
                }
                cont.discard();
                return;
            }

            try {
                // Adapts the pooled buffer to a queue entry: the data is the wrapped buffer, there
                // is no extra header, and releasing the entry discards the buffer.
                BinaryDequeReader.Entry<ExportRowSchema> entry = new BinaryDequeReader.Entry<ExportRowSchema>() {
                    @Override
                    public ExportRowSchema getExtraHeader() {
                        return null;
                    }

                    @Override
                    public ByteBuffer getData() {
                        return cont.b();
                    }

                    @Override
                    public void release() {
                        cont.discard();
                    }
                };

                StreamBlock sb = new StreamBlock(entry, startSequenceNumber, committedSequenceNumber, tupleCount,
                        uniqueId, false);
                // partially acked block: release up to the released seqNo
                if (isAcked(sb.startSequenceNumber(), releasedSeqNo)) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + " setting releaseSeqNo as " + releasedSeqNo +
                                " for SB [" + sb.startSequenceNumber() + "," +
                                sb.lastSequenceNumber() + "]");
                    }
                    sb.releaseTo(releasedSeqNo);
                }
                // The last queued timestamp is taken from the block, for stats.
                m_lastQueuedTimestamp = sb.getTimestamp();
                // The block is offered before readers are notified, so every range a reader hears
                // about is already in the queue.
                m_committedBuffers.offer(sb);
                kickReaders(startSequenceNumber, lastSequenceNumber);
            } catch (IOException e) {
                // Failing to write to the overflow queue crashes the local node rather than losing
                // export data.
                GaldeVo.crashLocalGaldeVo("Unable to write to export overflow on " + this, true, e);
            }
        }
    }

    /*
     * Queue the buffer for pushExportBufferImpl on the executor thread;
     * the number of pending pushes is bounded by m_bufferPushPermits.
     */
    public void pushExportBuffer(
      final long startSequenceNumber,
      final long committedSequenceNumber,
      final int tupleCount,
      final long uniqueId,
      final ByteBuffer buffer) {
        // Blocks the caller while 16 pushes are pending. If the wait is interrupted, a
        // RuntimeException is thrown and no permit is held.
        try {
            m_bufferPushPermits.acquire();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The permit is given back here because no task will run to release it.
        if (m_closed) {
            exportLogLimited.log(this + " is closed: ignoring export"
                    + " buffer with " + tupleCount + " rows",
                    EstTime.currentTimeMillis());
            m_bufferPushPermits.release();
            return;
        }

        try {
            m_es.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again inside the task because close may have run after the task
                        // was submitted.
                        if (!m_closed) {
                            pushExportBufferImpl(
                                startSequenceNumber,
                                committedSequenceNumber,
                                tupleCount,
                                uniqueId,
                                buffer);
                        }
                    } catch (Throwable t) {
                        // Any error while pushing crashes the local node.
                        GaldeVo.crashLocalGaldeVo("Error pushing export "
                                + " buffer on " + E3ExportDataSource.this, true, t);
                    } finally {
                        // The permit is released whether the push ran, was skipped, or failed.
                        m_bufferPushPermits.release();
                    }
                }
            });
        } catch (RejectedExecutionException rej) {
            // If the executor rejects the task, the permit is released and the buffer is not
            // queued.
            m_bufferPushPermits.release();
            exportLog.info("Error pushing export " + " buffer on " + this, rej);
        }
    }

    /*
     * Truncate the stream on the executor thread according to the start action
     * and reset the released state of the readers.
     */
    public ListenableFuture<?> truncateExportToSeqNo(final ExportDataSource.StreamStartAction action,
            final long sequenceNumber, final long generationIdCreated, final long lastAckedSeqNo) {
        // Runs as a task on the executor; the returned future completes when truncation and the
        // state reset have finished.
        return m_es.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // RECOVER is expected only while polling is not enabled.
                    assert(action != ExportDataSource.StreamStartAction.RECOVER || m_readyForPolling == false);
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(E3ExportDataSource.this +
                                " truncating for " + action + ", on sequence number " + sequenceNumber +
                                ", initial generation ID " + m_committedBuffers.getGenerationIdCreated());
                    }
                    // do nothing for this truncation mode
                    if (sequenceNumber < 0) {
                        // A negative truncation point means nothing is truncated or reset. A value
                        // of -1 on a nonzero partition with an empty tracker is logged at debug
                        // level only; every other negative value is logged as an error.
                        if (sequenceNumber == -1 && m_partitionId != 0 && m_tracker.isEmpty()){
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug(E3ExportDataSource.this +
                                        " ignoring truncation for partition " + m_partitionId);
                            }
                        } else {
                            exportLog.error("Snapshot does not include valid truncation point for "
                                        + E3ExportDataSource.this + ", partition " + m_partitionId);
                        }

                        return;
                    }

                    // truncate everything older if the first block is a stale
                    if (m_committedBuffers.deleteStaleBlocks(generationIdCreated)) {
                        // Deleting stale blocks changes which ranges exist on disk, so the tracker
                        // is rebuilt from a fresh gap scan.
                        m_tracker = new ExportSequenceNumberTracker(m_committedBuffers.scanForGap());
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(E3ExportDataSource.this + " reading from PBD after purging stale data:" + m_tracker.toString());
                        }
                    }

                    // on recover, drop the data after the truncation point
                    if (action == ExportDataSource.StreamStartAction.RECOVER) {
                        // The queue and the tracker are both cut after the same sequence number so
                        // they keep agreeing.
                        m_committedBuffers.truncateToSequenceNumber(sequenceNumber);
                        m_tracker.truncateAfter(sequenceNumber);
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(E3ExportDataSource.this + " truncated PBD to:" + m_tracker.toString());
                        }
                    }

                    // update tupleCount and initialSequenceNumber setting for export leader
                    m_tupleCount = 0;
                    // For example, REJOIN at 500 sets m_tupleCount to 500 and tells the
                    // coordinator. Every action other than RECOVER and REJOIN leaves m_tupleCount
                    // at 0, and resetState then takes the maximum with it.
                    if (action == ExportDataSource.StreamStartAction.RECOVER || action == ExportDataSource.StreamStartAction.REJOIN) {
                        m_tupleCount = sequenceNumber;
                        m_coordinator.setInitialSequenceNumber(m_tupleCount);
                    }

                    //resetState before any readers read
                    if (action == ExportDataSource.StreamStartAction.RECOVER) {
                        // RECOVER uses the given last acked number directly, even if it is lower
                        // than the current value. Other actions use resetState, which never lowers
                        // it.
                        resetStateWithReleasedSeqNo(action, lastAckedSeqNo);
                    }
                    else {
                        resetState(action);
                    }
                } catch (Throwable t) {
                    // Any failure during truncation crashes the local node.
                    GaldeVo.crashLocalGaldeVo("Error while trying to truncate export"
                                     + " to seq " + sequenceNumber + " on " + E3ExportDataSource.this, true, t);
                }
            }
        });
    }

    // Compute the initial released sequence number and apply it to the readers
    private void resetState(ExportDataSource.StreamStartAction action) {
        // For REJOIN the floor is one below the first tracked sequence number: a tracker starting
        // at 201 gives 200, and an empty tracker leaves the value unchanged. Other actions use
        // m_tupleCount. Both branches use max, so the value never decreases here.
        if (action == ExportDataSource.StreamStartAction.REJOIN) {
            if (!m_tracker.isEmpty()) {
                m_initialReleasedSeqNo = Math.max(m_initialReleasedSeqNo, m_tracker.getFirstSeqNo() - 1);
            }
        } else {
            m_initialReleasedSeqNo = Math.max(m_initialReleasedSeqNo, m_tupleCount);
        }

        // Only readers open right now are updated; readers opened later are not touched by this
        // loop.
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.setLastReleasedSeqNo(m_initialReleasedSeqNo);
        }
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " reset state in " + action
                                 + ", tupleCount " + m_tupleCount + ", last released/committed " +
                                 m_initialReleasedSeqNo +
                                 ", initial generation ID " + m_committedBuffers.getGenerationIdCreated());
        }
    }

    // reset readers to the given released sequence number
    private void resetStateWithReleasedSeqNo(ExportDataSource.StreamStartAction action, long releasedSeqNo) {
        // The value is overwritten, so unlike resetState it can move backwards.
        m_initialReleasedSeqNo = releasedSeqNo;
        assert(m_readers.size() <= 1) : "durable cursor should support multi-reader per partition per stream when the time comes";
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.setLastReleasedSeqNo(m_initialReleasedSeqNo);
        }
        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " reset state in " + action
                                 + ", tupleCount " + m_tupleCount + ", last released/committed " +
                                 m_initialReleasedSeqNo +
                                 ", initial generation ID " + m_committedBuffers.getGenerationIdCreated());
        }
    }

    /**
     * An IOException from syncing is logged and not thrown, so in that case the future returned by
     * sync still completes normally.
     */
    private class SyncRunnable implements Runnable {
        @Override
        public void run() {
            try {
                m_committedBuffers.sync();
            } catch (IOException e) {
                exportLog.error(E3ExportDataSource.this + " failed to sync export overflow", e);
            }
        }
    }

    public ListenableFuture<?> sync() {
        return m_es.submit(new SyncRunnable());
    }

    /**
     * m_closed is set before the task is submitted, so pushes are ignored from this point on. The
     * task removes the queue data and the ad file, then shuts down the coordinator.
     */
    public ListenableFuture<?> closeAndDelete() {
        m_closed= true;
        return m_es.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    m_committedBuffers.closeAndDelete();
                    m_adFile.delete();
                    m_coordinator.shutdown();
                    exportLog.info("Closed and deleted " + E3ExportDataSource.this);
                } catch (Exception e) {
                    // Errors in the task are only logged, as a rate-limited warning, so the
                    // returned future does not fail because of them.
                    exportLog.rateLimitedLog(60,
                                Level.WARN,
                                e,
                                "Error closing commit buffers on " + E3ExportDataSource.this);
                }
            }
        });
    }

    /**
     * Unlike closeAndDelete, this keeps the queue data and the ad file, which lets the
     * file-reading constructor rebuild the source later.
     */
    public ListenableFuture<?> close() {
        m_closed = true;
        return m_es.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    m_committedBuffers.close();
                    m_coordinator.shutdown();
                    exportLog.info("Closed " + E3ExportDataSource.this);
                } catch (Exception e) {
                    exportLog.error(e.getMessage(), e);
                }
            }
        });
    }

    // called on coordinator shutdown
    public void onCoordinatorShutdown() {
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Freeing executor");
        }
        // Hands the partition's executor back to the factory, keyed by partition id.
        E3ExecutorFactory.instance().freeExecutor(m_partitionId);
    }

    public void setupMigrateRowsDeleter(int partitionIdForExportTable) {
        // The deleter is built for the given partition id of the export table, which may differ
        // from m_partitionId.
        m_migrateRowsDeleter = new MigrateRowsDeleter(m_tableName, partitionIdForExportTable);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("MigrateRowsDeleter has been initialized for table: "
                    + m_tableName + ", partition:" + partitionIdForExportTable);
        }
    }

    MigrateRowsDeleter getMigrateRowsDeleter() {
        return m_migrateRowsDeleter;
    }

    public void updateCatalog(final Table table, long genId) {
        long curGen = m_currentGenerationId.get();
        // Fast path: an older or equal generation, or a closed source, is ignored without
        // submitting a task.
        if ((curGen >= genId) || m_closed) {
            return;
        } else {
            m_es.execute(new Runnable() {
                @Override
                public void run() {
                    long curGen;
                    // The compare-and-set loop only moves the generation forward. For example,
                    // with current 5 and genId 7 it sets 7 and writes the new schema, but if
                    // another caller has already set 8 it returns without changing anything.
                    do {
                        curGen = m_currentGenerationId.get();
                        if (curGen >= genId) {
                            return;
                        }
                        if (m_currentGenerationId.compareAndSet(curGen, genId)) {
                            try {
                                // The schema combines the queue's creation generation with the new
                                // generation id.
                                ExportRowSchema schema = ExportRowSchema.create(table,
                                        m_partitionId, m_committedBuffers.getGenerationIdCreated(), genId);
                                m_committedBuffers.updateSchema(schema);
                            } catch (IOException e) {
                                // Failing to write the schema header crashes the local node.
                                GaldeVo.crashLocalGaldeVo("Unable to write PBD export header on " + E3ExportDataSource.this, true, e);
                            }
                            return;
                        }
                    } while (curGen < genId && ! m_closed);
                }
            });
        }
    }

    public void updateGenerationId(
            long genId) {
        // Sets the generation without comparing, so it can move backwards, unlike updateCatalog.
        m_currentGenerationId.set(genId);
    }

    @Override
    public String toString() {
        StreamStatus status = getStatus();
        // With no coordinator yet the suffix is " replica"; a leader gives text such as "E3 Source
        // ORDERS:3 (ACTIVE, leader)".
        String leader = (m_coordinator != null) && m_coordinator.isPartitionLeader() ? ", leader" : " replica";
        return "E3 Source " + getTableName() + ":" + getPartitionId() + " (" + status + leader + ")";
    }

    public ListeningExecutorService getExecutorService() {
        return m_es;
    }

    ExportSequenceNumberTracker getTracker() {
        // Returns a duplicate, so callers cannot change this source's tracker.
        return m_tracker.duplicate();
    }
}
