package org.galdevo.dr2;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.cliffc.high_scale_lib.NonBlockingHashMap;
import org.json.JSONException;
import org.json.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.voltcore.network.Connection;
import org.voltcore.network.NIOReadStream;
import org.voltcore.network.WriteStream;
import org.voltcore.utils.DeferredSerialization;
import org.voltcore.utils.Pair;
import org.galdevo.ClientInterface;
import org.galdevo.ClientResponseImpl;
import org.galdevo.CreateTransactionResult;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.OperationMode;
import org.galdevo.OpsAgent;
import org.galdevo.OpsSelector;
import org.galdevo.ParameterSet;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.TheHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.catalog.Table;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.client.SyncCallback;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.jni.ExecutionEngine.TaskType;
import org.galdevo.utils.MiscUtils;

/**
 * Class that provides the dispatcher a WriteStream interface to deliver transactions to the database
 */
public class DRDispatcherAdapter implements Connection, WriteStream
{
    static final VoltLogger log = new VoltLogger("DRAGENT");

    // Timeout for resetting the DR applied tracker cache.
    private static final int MAX_RESET_DR_APPLIED_TRACKER_TIMEOUT_MILLIS = 30 * 1000;

    // Tuple class that collects the associated consumer dispatcher and internal callback instance
    static class DispatchedCallback {
        final DRConsumerDispatcher m_dispatcher;
        final ProcedureCallback m_callback;

        DispatchedCallback(DRConsumerDispatcher dispatcher, ProcedureCallback callback) {
            m_dispatcher = dispatcher;
            m_callback = callback;
        }
    }

    // Registered callbacks using ids
    private final AtomicLong m_clientHandle = new AtomicLong(0);
    private final Map<Long, DispatchedCallback> m_registeredCallbacks = new NonBlockingHashMap<Long, DispatchedCallback>();

    // ClientInterface driving this adapter
    private final ConsumerDRGatewayImpl m_consumerDRGateway;
    private final ClientInterface m_clientInterface;

    // Stored procedure partition keys to confirm partitioning of operations
    private Map<Integer, byte[]> m_partitionKeys;

    DRDispatcherAdapter(ConsumerDRGatewayImpl consumerDRGateway, ClientInterface clientInterface) {
        m_consumerDRGateway = consumerDRGateway;
        m_clientInterface = clientInterface;

        // This map is replaced, never modified in place, each time handleMispartitionedResponse
        // installs a new hashinator.
        m_partitionKeys = MiscUtils.getBinaryPartitionKeys();

        // Finish initializing this adapter by notifying the client interface
        m_clientInterface.bindAdapter(this, m_consumerDRGateway);
    }

    public void shutdownAdapter() {
        m_clientInterface.unbindAdapter(this);
    }

    /**
     * The dispatcher map is copy-on-write: writers under this lock swap in a new ImmutableMap, so
     * a map returned by getConsumerDispatchers never changes afterwards. Guava's builder rejects
     * duplicate keys, so registering an id that is already present throws
     * IllegalArgumentException.
     */
    public synchronized void registerDispatcher(byte producerClusterId, DRConsumerDispatcher dispatcher) {
        ImmutableMap.Builder<Byte, DRConsumerDispatcher> builder = ImmutableMap.builder();
        builder.putAll(m_dispatchers).put(producerClusterId, dispatcher);
        m_dispatchers = builder.build();
    }

    /**
     * With assertions disabled, an id that is not registered leaves the map's contents unchanged.
     */
    public synchronized void unregisterDispatcher(byte producerClusterId) {
        assert m_dispatchers.containsKey(producerClusterId);
        m_dispatchers = ImmutableMap.<Byte, DRConsumerDispatcher>builder()
                .putAll(Maps.filterKeys(m_dispatchers, Predicates.not(Predicates.equalTo(producerClusterId))))
                .build();
    }

    /**
     * Register the callback in the registry
     * @param dcb DispatchedCallback instance allocated for the task
     * @return The client handle for this callback
     */
    private long registerCallback(DispatchedCallback dcb) {
        // Handles start at 1 and only increase. The entry is stored before the handle is returned,
        // so it exists before any transaction can carry that handle.
        Long handle = m_clientHandle.incrementAndGet();
        m_registeredCallbacks.put(handle, dcb);
        return handle;
    }

    /**
     * Create a transaction. The request will be registered with the adapter and eventually routed to the callback
     * @param spi Invocation describing the transaction
     * @param isSinglePartition If the transaction is MP or SP
     * @param partitionId Partition for SP transaction
     * @param dcb Internal callback for processing the response
     * @return True if transaction was successfully created, false if partition was removed
     * @throws DRConsumerException
     */
    private synchronized boolean createTransaction(StoredProcedureInvocation spi, boolean isSinglePartition, int partitionId, DispatchedCallback dcb)
            throws DRConsumerException
    {
        // An invocation built locally has no serialized parameters. The round trip supplies them,
        // along with the size passed to createTransaction below.
        if (spi.getSerializedParams() == null) {
            try {
                spi = MiscUtils.roundTripForCL(spi);
            } catch (IOException e) {
                throw new DRConsumerException("DR failed to serialize parameters for command logging", e);
            }
        }

        // The callback must be registered before the transaction is created, because its response
        // can arrive through enqueue before createTransaction returns.
        long handle = registerCallback(dcb);
        spi.setClientHandle(handle);

        // Every transaction created here carries this adapter's constant connectionId(). The final
        // argument stamps the creation time in nanoseconds.
        CreateTransactionResult result = m_clientInterface.createTransaction(connectionId(), spi, false,
                isSinglePartition, false, partitionId, spi.getSerializedSize(), System.nanoTime());
        // Only SUCCESS and PARTITION_REMOVED are expected. Any other result becomes a
        // DRConsumerException.
        switch (result) {
            case SUCCESS:
                return true;
            case PARTITION_REMOVED:
                return false;
            default:
                throw new DRConsumerException("DR subsystem failed to create transaction");
        }
    }

    // Registered dispatchers by producer cluster id
    private Map<Byte, DRConsumerDispatcher> m_dispatchers = ImmutableMap.of();

    /**
     * Synchronously pauses the database, and returns a runnable that should be run after the snapshot is loaded
     * to resume the database.
     */
    Runnable pauseAndCheckForEmptyDatabase(DRConsumerDispatcher dispatcher) throws DRConsumerException {
        // When the database is already paused, no @Pause is sent and no undo task is built. The
        // method then returns null and leaves the database paused.
        boolean wasDatabasePreviouslyPaused = GaldeVo.instance().getMode() == OperationMode.PAUSED;

        // Pause the database if not already paused
        Runnable undoTask = null;
        if (!wasDatabasePreviouslyPaused) {
            StoredProcedureInvocation pause = new StoredProcedureInvocation();
            pause.setProcName("@Pause");
            pause.setParams();
            SyncCallback sync = new SyncCallback();
            ClientResponse resp;
            try {
                // The pause runs as a multi-partition transaction, so the -1 partition id is not
                // used for routing.
                if (!createTransaction(pause, false, -1, new DispatchedCallback(dispatcher, sync))) {
                    throw new DRConsumerException("DR subsystem failed to create transaction");
                }

                // This blocks the calling thread until @Pause has completed.
                sync.waitForResponse();
                resp = sync.getResponse();
            } catch (DRConsumerException e) {
                throw e;
            } catch (Exception e) {
                throw new DRConsumerException("Error attempting to pause the database to sync a snapshot for DR", e);
            }

            if (resp.getStatus() != ClientResponse.SUCCESS) {
                throw new DRConsumerException("Failed to pause the database to sync a snapshot for DR (" +
                                                            resp.getStatus() + "): " + resp.getStatusString());
            }

            // Database is paused now and will be resumed by this undo task after the snapshot is synced
            undoTask = new Runnable() {
                @Override
                public void run() {
                    // The undo task does not wait for @Resume. A failure to create the transaction
                    // is only logged, and a failed status surfaces through the callback below.
                    StoredProcedureInvocation resume = new StoredProcedureInvocation();
                    resume.setProcName("@Resume");
                    resume.setParams();
                    ProcedureCallback cb = new ProcedureCallback() {
                        @Override
                        public void clientCallback(ClientResponse clientResponse) throws Exception {
                            // This exception travels back through processClientResponse to the
                            // dispatcher's unrecoverable handler.
                            if (ClientResponse.SUCCESS != clientResponse.getStatus()) {
                                throw new DRConsumerException("Failed to resume the database after syncing a snapshot for DR (" +
                                        clientResponse.getStatus() + "): " + clientResponse.getStatusString());
                            }
                        }
                    };

                    try {
                        if (!createTransaction(resume, false, -1, new DispatchedCallback(dispatcher, cb))) {
                            log.warn("Error attempting to resume the database after syncing snapshot for DR: Could not create a transaciton");
                        }
                    } catch (DRConsumerException e) {
                        log.warn("Error attempting to resume the database after syncing snapshot for DR", e);
                    }
                }
            };
        }

        // Find all DR enabled tables
        Set<String> drTables = new HashSet<>();
        // Only DR tables count toward emptiness, so rows in other tables do not block the join.
        for (Table table : GaldeVo.instance().getCatalogContext().database.getTables()) {
            if (table.getIsdred()) {
                drTables.add(table.getTypeName());
            }
        }

        // Check that the database was empty prior to applying remote snapshots
        log.debug("Checking that the database is empty before applying remote snapshot");

        OpsAgent agent = GaldeVo.instance().getOpsAgent(OpsSelector.STATISTICS);
        if (agent == null) {
            throw new DRConsumerException("OpsAgent was unexpectedly null; could not gather TABLE statistics");
        }

        SyncCallback cb = new SyncCallback();
        // The statistics request goes through the OpsAgent rather than createTransaction. It still
        // uses a handle from this registry, so its response is routed like any other.
        long handle = registerCallback(new DispatchedCallback(dispatcher, cb));
        try {
            agent.performOpsAction(this, handle, OpsSelector.STATISTICS, ParameterSet.fromArrayNoCopy("TABLE", 0));
            cb.waitForResponse();
        } catch (Exception e) {
            throw new DRConsumerException("Error gathering TABLE statistics to check for empty database", e);
        }

        ClientResponse resp = cb.getResponse();
        if (ClientResponse.SUCCESS != resp.getStatus()) {
            throw new DRConsumerException("Failed to get TABLE statistics to check for empty database: "
                    + resp.getStatusString());
        }

        VoltTable t = resp.getResults()[0];
        // A single row with a nonzero tuple count for any DR table rejects the join, whichever
        // partition reported it.
        while (t.advanceRow()) {
            if (t.getLong("TUPLE_COUNT") != 0 && drTables.contains(t.getString("TABLE_NAME"))) {
                throw new DRConsumerException("Newly joining databases must be empty to start active-active DR with remote databases");
            }
        }

        // Pause all DR readers
        GaldeVo.instance().getNodeDRGateway().pauseAllReadersAsync();

        // This is null when the database was already paused, so callers must check for null before
        // running it.
        return undoTask;
    }

    /**
     * this class stores per DRProducerPartition trackers
     * for mpts on a consumer partition, it also stores the lastReceivedLogId.
     */
    public static class PerProducerTrackerData {
        /**
         * Inside each instance, the three maps are keyed by consumer partition id.
         */
        public final DRConsumerDrIdTracker m_tracker;
        public final Map<Integer, Long> m_lastLocalSpUniqueIds;
        public final Map<Integer, Long> m_lastLocalMpUniqueIds;
        public final Map<Integer, Long> m_lastSentLogIds;

        PerProducerTrackerData(DRConsumerDrIdTracker tracker) {
            m_tracker = tracker;
            m_lastLocalMpUniqueIds = new HashMap<>();
            m_lastLocalSpUniqueIds = new HashMap<>();
            m_lastSentLogIds = new HashMap<>();
        }

        /**
         * This is a deep copy, so merging into the copy later never alters the source trackers.
         */
        PerProducerTrackerData(PerProducerTrackerData o) {
            m_tracker = new DRConsumerDrIdTracker(o.m_tracker);
            m_lastLocalSpUniqueIds = new HashMap<>(o.m_lastLocalSpUniqueIds);
            m_lastLocalMpUniqueIds = new HashMap<>(o.m_lastLocalMpUniqueIds);
            m_lastSentLogIds = new HashMap<>(o.m_lastSentLogIds);
        }

        /**
         * Each index is a consumer partition id, and partitions with no entry read as 0. For
         * example, count 3 with {1=42} gives [0, 42, 0]. A key outside [0, partitionCount) throws
         * ArrayIndexOutOfBoundsException.
         */
        Long[] convertSentLogIdsToArray(int partitionCount) {
            Long[] arr = new Long[partitionCount];
            Arrays.fill(arr, 0l);
            for (Map.Entry<Integer, Long> e : m_lastSentLogIds.entrySet()) {
                arr[e.getKey()] = e.getValue();
            }
            return arr;
        }

        public static void debugTraceTracker(VoltLogger log, Map<Integer, Map<Integer, PerProducerTrackerData>> trackers) {
            // The nested loops and string building are skipped entirely unless trace logging is
            // on.
            if (log.isTraceEnabled()) {
                for (Entry<Integer, Map<Integer, PerProducerTrackerData>> e1 : trackers.entrySet()) {
                    for (Entry<Integer, PerProducerTrackerData> e2 : e1.getValue().entrySet()) {
                        log.trace("Tracker for Producer " + e1.getKey() + "'s PID " + e2.getKey() +
                                " contains " + e2.getValue().m_tracker.toShortString());
                    }
                }
            }
        }
    }

    /**
     * Create a transaction that collects tracking information from the destination cluster on a given partition; this
     * information is used when re-syncing the whole stream.
     */
    boolean createExecuteTaskForGetTracker(int consumerPid, DispatchedCallback dcb) throws DRConsumerException {
        // A partition with no key throws IllegalArgumentException, not DRConsumerException. The
        // method returns false when the partition was removed.
        StoredProcedureInvocation executeTask = new StoredProcedureInvocation();
        executeTask.setProcName("@ExecuteTask_SP");

        // Check to make sure the partition is valid and up
        if (!m_partitionKeys.containsKey(consumerPid)) {
            throw new IllegalArgumentException("No partition key for partition " + consumerPid);
        }
        // The first parameter is the partition's key bytes, which route the task to that
        // partition. The second is a single byte holding the task ordinal.
        executeTask.setParams(m_partitionKeys.get(consumerPid),
                new byte[] {(byte) TaskType.SP_JAVA_GET_DRID_TRACKER.ordinal()});
        return createTransaction(executeTask, true, consumerPid, dcb);
    }

    boolean createExecuteTaskForResetTracker(int consumerPid, DispatchedCallback dcb, byte remoteClusterId)
            throws DRConsumerException {
        StoredProcedureInvocation executeTask = new StoredProcedureInvocation();
        executeTask.setProcName("@ExecuteTask_SP");

        // Check to make sure the partition is valid and up
        if (!m_partitionKeys.containsKey(consumerPid)) {
            throw new IllegalArgumentException("No partition key for partition " + consumerPid);
        }
        // The reset payload is two bytes: the task ordinal, then the remote cluster id.
        executeTask.setParams(m_partitionKeys.get(consumerPid),
            new byte[] {(byte) TaskType.RESET_DR_APPLIED_TRACKER_SINGLE.ordinal(),
                        remoteClusterId});
        return createTransaction(executeTask, true, consumerPid, dcb);
    }

    /**
     * Collect DR tracking information from the consuming cluster. This information is used when re-syncing the
     * subscription to determine starting positions, and when recovering mispartitioned mp transactions to repartition
     * and the stream.
     * @param dispatcher The dispatcher that requested this information
     * @param consumerPartitionCount The number of partitions at the destination
     * @return An aggregated view of the stream
     * @throws DRConsumerException
     */
    Map<Integer, Map<Integer, PerProducerTrackerData>> collectPerPartitionTrackersSync(DRConsumerDispatcher dispatcher,
            int consumerPartitionCount, Set<Integer> producerPids) throws DRConsumerException {

        // Map from producer cluster id to nested map of trackers from source PID to tracker info
        Map<Integer, Map<Integer, PerProducerTrackerData>> srcInfo = new HashMap<>();

        // Use sync callbacks to be notified when the execute task is complete
        Map<Integer, SyncCallback> callbacks = new HashMap<>();
        // Tasks go to the partitions known at this moment. If a partition was removed, it is never
        // waited on.
        for (int consumerPid : m_partitionKeys.keySet()) {
            SyncCallback sync = new SyncCallback();
            if (createExecuteTaskForGetTracker(consumerPid, new DispatchedCallback(dispatcher, sync))) {
                callbacks.put(consumerPid, sync);
            }
        }

        // Responses are awaited one partition at a time. Order does not matter, because
        // mergeSrcTrackers combines the results per cluster and producer partition.
        while (!callbacks.isEmpty()) {
            Entry<Integer, SyncCallback> e = callbacks.entrySet().iterator().next();
            int consumerPid = e.getKey();
            SyncCallback sync = e.getValue();

            ClientResponseImpl resp;
            try {
                sync.waitForResponse();
                resp = (ClientResponseImpl) sync.getResponse();
            } catch (Exception ex) {
                throw new DRConsumerException("Error attempting to collect producer partition information from " +
                        "consumer partition" + consumerPid, ex);
            }

            if (resp.getStatus() == ClientResponse.SUCCESS) {
                // An entry is removed only on success. A retry replaces the entry under the same
                // consumer partition id.
                callbacks.remove(consumerPid);
                try {
                    Map<Integer, Map<Integer, PerProducerTrackerData>> srcInfoFromDestPartition =
                        deserializeInterestedTrackerFromDest(consumerPid, resp.getAppStatusString(), dispatcher, producerPids);
                    mergeSrcTrackers(srcInfo, srcInfoFromDestPartition);
                } catch (JSONException ex) {
                    throw new DRConsumerException("Failed to deserialize producer partition information from " +
                            "consumer partition " + consumerPid, ex);
                }
            } else if (resp.getStatus() == ClientResponse.TXN_RESTART || resp.getStatus() == ClientResponse.TXN_MISPARTITIONED) {
                // Only TXN_MISPARTITIONED carries a hashinator to install, but both statuses are retried.
                if(resp.getStatus() == ClientResponse.TXN_MISPARTITIONED) {
                    handleMispartitionedResponse(resp.getMispartitionedResult());
                }

                // Mispartitioned means hashinator being updated, get new hashinator and retry.
                SyncCallback retrySync = new SyncCallback();
                // When the partition was removed during the retry, it drops out of the wait set
                // and contributes no trackers.
                if (createExecuteTaskForGetTracker(consumerPid, new DispatchedCallback(dispatcher, retrySync))) {
                    callbacks.put(consumerPid, retrySync);
                }
            } else {
                throw new DRConsumerException("Failed to collect producer partition information from consumer " +
                        "partition " + consumerPid + " (" + resp.getStatus() + "): " + resp.getStatusString());
            }
        }

        return srcInfo;
    }

    /**
     * Collect DR tracking information from the consuming cluster. This information is used when re-syncing the
     * subscription to determine starting positions, and when recovering mispartitioned mp transactions to repartition
     * and the stream.
     * @param dispatcher The dispatcher that requested this information
     * @param consumerPartitionCount The number of partitions at the destination
     * @throws DRConsumerException
     */
    void collectPerPartitionTrackersASync(
            final DRConsumerDispatcher dispatcher,
            int consumerPartitionCount,
            final int producerPid) throws DRConsumerException, InterruptedException {

        // Map from producer cluster id to nested map of trackers from source PID to tracker info
        final Map<Integer, Map<Integer, PerProducerTrackerData>> srcInfo = new HashMap<>();

        // The counter starts at the partition count. Exactly one call to
        // handleLastPartitionTracker takes it to zero and finishes recovery.
        final AtomicInteger counter = new AtomicInteger(consumerPartitionCount);
        final AtomicReference<ClientResponse> lastResponse = new AtomicReference<ClientResponse>(null);
        // Responses are handled as dispatcher tasks when the execute task is complete
        for (int consumerPid : m_partitionKeys.keySet()) {
            final int finalConsumerPid = consumerPid;
            if (!createExecuteTaskForGetTracker(consumerPid,
                    new DispatchedCallback(dispatcher, new ProcedureCallback() {
                @Override
                public void clientCallback(final ClientResponse resp) throws Exception {
                    // The same callback is reused for a retry, so a retried response goes through
                    // this same handling.
                    final ProcedureCallback finalCb = this;
                    // Merging and retries run as dispatcher tasks rather than on the thread that
                    // delivers the response.
                    dispatcher.submitTask(dispatcher.new DispatcherTask(
                            "Collect trackers for producer partition" + producerPid) {
                        @Override
                        public void execute() {
                            try {
                                switch (resp.getStatus()) {
                                case ClientResponse.SUCCESS:
                                    try {
                                        Map<Integer, Map<Integer, PerProducerTrackerData>> srcInfoFromDestPartition =
                                            deserializeInterestedTrackerFromDest(finalConsumerPid, resp.getAppStatusString(),
                                                    dispatcher, Collections.singleton(producerPid));
                                        mergeSrcTrackers(srcInfo, srcInfoFromDestPartition);
                                        // The latest successful response is kept so that a
                                        // partition removed later can still finish the count with
                                        // usable tracker JSON.
                                        lastResponse.set(resp);
                                        handleLastPartitionTracker(counter, dispatcher, srcInfo, resp, producerPid);
                                        return;
                                    } catch (JSONException ex) {
                                        throw new DRConsumerException("Failed to deserialize producer partition " +
                                                "information from consumer partition " + finalConsumerPid, ex);
                                    }
                                case ClientResponse.TXN_RESTART:
                                    // fall-through
                                case ClientResponse.TXN_MISPARTITIONED:
                                    if (resp.getStatus() == ClientResponse.TXN_MISPARTITIONED) {
                                        handleMispartitionedResponse(((ClientResponseImpl)resp).getMispartitionedResult());
                                    }

                                    // Retry; if the partition was removed, count it as done.
                                    if (!createExecuteTaskForGetTracker(finalConsumerPid,
                                            new DispatchedCallback(dispatcher, finalCb))) {
                                        handleLastPartitionTracker(counter, dispatcher, srcInfo, lastResponse.get(), producerPid);
                                    }
                                    return;
                                default:
                                    throw new DRConsumerException("Failed to collect producer partition information from consumer partition "
                                            + finalConsumerPid + " (" + resp.getStatus() + "): " + resp.getStatusString());
                                }
                            } catch (DRConsumerException e) {
                                dispatcher.unrecoverable(e);
                            }
                        }
                    });
                }
            }))) {
                // A partition removed before its first task still counts toward the total. It is
                // counted through a dispatcher task, like the other partitions.
                dispatcher.submitTask(dispatcher.new DispatcherTask(
                        "Partition removed while collecting trackers for producer partition") {
                    @Override
                    protected void execute() {
                        handleLastPartitionTracker(counter, dispatcher, srcInfo, lastResponse.get(), producerPid);
                    }
                });
            }
        }
    }

    private void handleLastPartitionTracker(
            final AtomicInteger counter,
            final DRConsumerDispatcher dispatcher,
            Map<Integer, Map<Integer, PerProducerTrackerData>> srcInfo,
            ClientResponse response,
            int producerPid) {
        // The producer partition count is read from the response passed by whichever call reaches
        // zero.
        if (counter.decrementAndGet() == 0) {
            try {
                int producerPartitionCount = getProducerPartitionCountFromSPTrackerJSON(
                        response.getAppStatusString(), dispatcher);
                dispatcher.m_normalReceiver.setProducerPartitionCount(producerPartitionCount);
                dispatcher.recoverPartitionBufferReceivers(srcInfo, Collections.singleton(producerPid), false);
            } catch (Exception e) {
                dispatcher.unrecoverable(e);
            }
        }
    }

    void resetAllTrackersSync() throws DRConsumerException {
        // Here the task ordinal is a 4-byte int. The @ExecuteTask_SP payloads above use a single
        // byte.
        ByteBuffer params = ByteBuffer.allocate(4);
        params.putInt(TaskType.RESET_DR_APPLIED_TRACKER.ordinal());
        try {
            ClientResponse cr = GaldeVo.instance().getClientInterface()
                    .callExecuteTask(MAX_RESET_DR_APPLIED_TRACKER_TIMEOUT_MILLIS, params.array());
            if (cr == null) {
                throw new DRConsumerException("Failed to reset DR applied tracker due to timeout");
            }
        } catch (IOException e) {
            throw new DRConsumerException("Failed to reset DR applied tracker due to an IOException", e);
        } catch (InterruptedException e) {
            throw new DRConsumerException("Failed to reset DR applied tracker due to an InterruptedException", e);
        }
    }

    /**
     * Empty the DR tracker. Some DR tracker might not get reset due to mispartioning or origianally unused partition.
     * We need to go through all the partitions until the tracker is clear.
     * @throws DRConsumerException if a tracker cannot be reset.
     */
    void resetPerPartitionTrackersSync(Set<Integer> localPids, byte clusterId) throws DRConsumerException {

        // Use sync callbacks to be notified when the execute task is complete
        Map<Integer, SyncCallback> callbacks = new HashMap<>();
        for (int pid : localPids) {
            // Skip the multi-partition id and partitions without a partition key
            if (pid != MpInitiator.MP_INIT_PID && m_partitionKeys.containsKey(pid)) {
                SyncCallback sync = new SyncCallback();
                // A null dispatcher means exceptions from this callback go nowhere. SyncCallback
                // throws none here.
                if (createExecuteTaskForResetTracker(pid, new DispatchedCallback(null, sync), clusterId)) {
                    callbacks.put(pid, sync);
                }
            }
        }

        // The retry budget is three responses per local partition id, and successes count against
        // it too. For example, 4 ids allow 12 waits. Anything still pending after that throws
        // below.
        int trial = localPids.size() * 3;
        while (!callbacks.isEmpty() && trial > 0) {
            Entry<Integer, SyncCallback> e = callbacks.entrySet().iterator().next();
            int consumerPid = e.getKey();
            SyncCallback sync = e.getValue();

            ClientResponseImpl resp;
            try {
                sync.waitForResponse();
                resp = (ClientResponseImpl) sync.getResponse();
            } catch (Exception ex) {
                throw new DRConsumerException("Error attempting to collect producer partition information from " +
                        "consumer partition" + consumerPid, ex);
            }

            if (resp.getStatus() == ClientResponse.SUCCESS) {
                callbacks.remove(consumerPid);
            } else if (resp.getStatus() == ClientResponse.TXN_RESTART || resp.getStatus() == ClientResponse.TXN_MISPARTITIONED) {
                // A TXN_MISPARTITIONED response installs its hashinator first, so the retry uses
                // the refreshed partition key.
                if (resp.getStatus() == ClientResponse.TXN_MISPARTITIONED) {
                    handleMispartitionedResponse(resp.getMispartitionedResult());
                }

                if (log.isDebugEnabled()) {
                    log.debug("Reset attempt failed for partition " + consumerPid +
                              " (" + resp.getStatus() + "): " + resp.getStatusString() + (trial > 1 ? ". Retrying" : ". No more retries"));
                }

                // Mispartitioned means hashinator being updated, get new hashinator and retry.
                SyncCallback retrySync = new SyncCallback();
                if (createExecuteTaskForResetTracker(consumerPid, new DispatchedCallback(null, retrySync), clusterId)) {
                    callbacks.put(consumerPid, retrySync);
                }
            } else {
                throw new DRConsumerException("Failed to reset partition " + consumerPid + " (" + resp.getStatus() +
                        "): " + resp.getStatusString());
            }
            --trial;
        }
        // We failed to reset all the tracker
        if (!callbacks.isEmpty()) {
            throw new DRConsumerException("Tracker on partitions " + callbacks.keySet() + " cannot be clear.");
        }
    }

    private void handleMispartitionedResponse(Pair<Long, byte[]> hashinator) throws DRConsumerException {
        // Install the updated hashinator and refresh the partition keys
        TheHashinator.updateHashinator(
                TheHashinator.getConfiguredHashinatorClass(),
                hashinator.getFirst(),
                hashinator.getSecond(),
                false);
        m_partitionKeys = MiscUtils.getBinaryPartitionKeys();
    }

    /**
     * parse the values returned by ExecuteTask procedure and get the trackers for partition destPid.
     * @param destPid destination partition on which responses are created
     * @param jsonData json data returned by the ExecuteTask procedure
     *
     **/
    public static Map<Integer, Map<Integer, PerProducerTrackerData>> deserializeInterestedTrackerFromDest(
            int destPid,
            String jsonData,
            DRConsumerDispatcher dispatcher,
            Set<Integer> interestedSrcPids) throws JSONException {
        // Map from cluster id to nested map of trackers from source PID to tracker info
        Map<Integer, Map<Integer, PerProducerTrackerData>> producerTrackerData = new HashMap<>();

        // The expected shape is {"lastConsumerSpUniqueId", "lastConsumerMpUniqueId", "trackers":
        // {clusterId: {producerPid: tracker}}}.
        JSONObject clusterData = new JSONObject(jsonData);
        long lastConsumerSpUniqueId = clusterData.getLong("lastConsumerSpUniqueId");
        long lastConsumerMpUniqueId = clusterData.getLong("lastConsumerMpUniqueId");
        JSONObject trackers = clusterData.getJSONObject("trackers");
        Iterator<String> clusterIdKeys = trackers.keys();

        while (clusterIdKeys.hasNext()) {
            String clusterIdStr = clusterIdKeys.next();
            int clusterId = Integer.parseInt(clusterIdStr);
            // A null dispatcher keeps every cluster, and a null interestedSrcPids keeps every
            // producer partition. A kept cluster still gets an entry, possibly empty, even when
            // all its producer pids are filtered out.
            if (dispatcher != null && clusterId != dispatcher.getProducerClusterId()) {
                continue;
            }
            Map<Integer, PerProducerTrackerData> perProducerData = new HashMap<>();
            producerTrackerData.put(clusterId, perProducerData);

            JSONObject trackerData = trackers.getJSONObject(clusterIdStr);
            Iterator<String> srcPidKeys = trackerData.keys();

            while (srcPidKeys.hasNext()) {
                String srcPidStr = srcPidKeys.next();
                Integer producerPid = Integer.valueOf(srcPidStr);
                if (interestedSrcPids != null && !interestedSrcPids.contains(producerPid)) {
                    continue;
                }

                JSONObject ids = trackerData.getJSONObject(srcPidStr);
                DRConsumerDrIdTracker.DRSiteDrIdTracker tracker = new DRConsumerDrIdTracker.DRSiteDrIdTracker(ids, false);
                PerProducerTrackerData trackedData = new PerProducerTrackerData(tracker);
                perProducerData.put(producerPid, trackedData);
                // Every tracker from this partition records the same pair of unique ids under
                // destPid. Merging across partitions then builds one entry per consumer partition.
                trackedData.m_lastLocalSpUniqueIds.put(destPid, lastConsumerSpUniqueId);
                trackedData.m_lastLocalMpUniqueIds.put(destPid, lastConsumerMpUniqueId);
                trackedData.m_lastSentLogIds.put(destPid, tracker.getLastReceivedLogId());
            }
        }
        return producerTrackerData;
    }

    /**
     * Extract the last known producer partition count
     * from the json formatted stats from SiteTracker
     * @param jsonData the json data from SiteTracker
     * @param dispatcher the dispatcher whose producer cluster is looked up
     * @return producer partition count for the dispatcher's producer cluster, or 0 if not found
     * @throws JSONException
     */
    public static int getProducerPartitionCountFromSPTrackerJSON(String jsonData, DRConsumerDispatcher dispatcher)
            throws JSONException {
        // A null dispatcher gives 0 without parsing the JSON.
        if (dispatcher == null) {
            return 0;
        }

        JSONObject clusterData = new JSONObject(jsonData);
        JSONObject trackers = clusterData.getJSONObject("trackers");
        Iterator<String> clusterIdKeys = trackers.keys();

        while (clusterIdKeys.hasNext()) {
            String clusterIdStr = clusterIdKeys.next();
            int clusterId = Integer.parseInt(clusterIdStr);
            if (clusterId != dispatcher.getProducerClusterId()) {
                continue;
            }
            JSONObject clusterTrackers = trackers.getJSONObject(clusterIdStr);
            // One key of the cluster's tracker object is not counted. For example, 5 keys give a
            // count of 4.
            return clusterTrackers.length() - 1;
        }
        return 0;
    }

    /**
     * Merge trackers from a source view into a target view, copying non-existing partitions to the target
     */
    public static void mergeSrcTrackers(Map<Integer, Map<Integer, PerProducerTrackerData>> result,
                                        Map<Integer, Map<Integer, PerProducerTrackerData>> from) {
        for (Entry<Integer, Map<Integer, PerProducerTrackerData>> cluster : from.entrySet()) {
            // A missing cluster or partition is deep-copied in, so later merges never touch
            // `from`. An existing partition merges its tracker and overwrites
            // per-consumer-partition entries, so the later value wins.
            Map<Integer, PerProducerTrackerData> clusterData = result.get(cluster.getKey());
            if (clusterData == null) {
                clusterData = new HashMap<>();
                result.put(cluster.getKey(), clusterData);
            }

            for (Entry<Integer, PerProducerTrackerData> partition : cluster.getValue().entrySet()) {
                PerProducerTrackerData partitionData = clusterData.get(partition.getKey());
                if (partitionData == null) {
                    partitionData = new PerProducerTrackerData(partition.getValue());
                    clusterData.put(partition.getKey(), partitionData);
                } else {
                    partitionData.m_tracker.mergeTracker(partition.getValue().m_tracker);
                    partitionData.m_lastSentLogIds.putAll(partition.getValue().m_lastSentLogIds);
                    partitionData.m_lastLocalMpUniqueIds.putAll(partition.getValue().m_lastLocalMpUniqueIds);
                    partitionData.m_lastLocalSpUniqueIds.putAll(partition.getValue().m_lastLocalSpUniqueIds);
                }
            }
        }
    }

    /**
     * Read response from the client side and route appropriately
     * @param resp Response of the transaction
     * @throws IllegalStateException if the response's handle was not registered
     */
    private void processClientResponse(ClientResponseImpl resp) throws Exception {
        long handle = resp.getClientHandle();
        // Removing the entry makes each handle single-use. A second response for the same handle
        // finds nothing and throws IllegalStateException, which the enqueue methods catch and log.
        DispatchedCallback dcb = m_registeredCallbacks.remove(handle);

        if (dcb == null) {
            throw new IllegalStateException("DR subsystem received a client response for an unregistered handle: "
                    + handle);
        }

        try {
            // Exceptions from the callback, including those a callback throws on purpose for a
            // failed status, reach the owning dispatcher's unrecoverable handler. When the
            // callback was registered with a null dispatcher, they are dropped here.
            dcb.m_callback.clientCallback(resp);
        } catch (Exception e) {
            // Trap the exception and kill the dispatcher if it fails
            // The assumption is that all exceptions thrown here will constitute unrecoverable failures
            if (dcb.m_dispatcher != null) {
                dcb.m_dispatcher.unrecoverable(e);
            }
        }
    }

    /**
     * After the snapshot is applied, sets the trackers used to de-duplicate incoming stream data stream on all
     * sites.
     * @param dispatcher The dispatcher that requested this information
     * @param snapshotTrackers Trackers to be set. Will be augmented with resumed stream trackers.
     * @throws IOException
     */
    Future<ClientResponse> setSiteTrackers(DRConsumerDispatcher dispatcher,
            Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTrackers) throws IOException {
        // Each known segment overrides any snapshot tracker for the same cluster and producer
        // partition. The caller's map is modified in place.
        for (Map.Entry<Integer, Pair<DRLogSegmentId, Long[]>> e : dispatcher.m_knownSegmentIds.entrySet()) {
            int producerPartitionId = e.getKey();
            DRLogSegmentId logSegment = e.getValue().getFirst();
            int producerClusterId = DRLogSegmentId.getClusterIdFromDRId(logSegment.drId);
            DRConsumerDrIdTracker.DRSiteDrIdTracker tracker =
                    DRConsumerDrIdTracker.createSiteTracker(0, logSegment.drId, logSegment.spUniqueId,
                            logSegment.mpUniqueId, producerPartitionId);

            Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker> clusterSources =
                    snapshotTrackers.get(producerClusterId);
            if (clusterSources == null) {
                clusterSources = new HashMap<>();
                snapshotTrackers.put(producerClusterId, clusterSources);
            }

            clusterSources.put(producerPartitionId, tracker);
        }
        byte[] snapshotTrackerBytes = DRIDTrackerHelper.clusterTrackersToBytes(snapshotTrackers);

        // The layout is a 4-byte task ordinal followed by the serialized trackers.
        ByteBuffer params = ByteBuffer.allocate(snapshotTrackerBytes.length + 4);
        params.putInt(TaskType.SET_MERGED_DRID_TRACKER.ordinal());
        params.put(snapshotTrackerBytes);

        // The future completes only when the callback fires. There is no timeout here.
        final SettableFuture<ClientResponse> responseFuture = SettableFuture.create();
        SimpleClientResponseAdapter.Callback cb = new SimpleClientResponseAdapter.Callback() {
            @Override
            public void handleResponse(ClientResponse response) {
                responseFuture.set(response);
            }
        };

        m_clientInterface.callExecuteTaskAsync(cb, params.array());

        return responseFuture;
    }

    ////////////////////////////////////////////////////////
    //
    // Internal interface methods
    //
    ////////////////////////////////////////////////////////

    public synchronized Map<Byte, DRConsumerDispatcher> getConsumerDispatchers() { return m_dispatchers; }

    /**
     * Responses are handled synchronously inside enqueue, so this never reports backpressure.
     */
    @Override
    public boolean hadBackPressure() { return false; }

    public void fastEnqueue(DeferredSerialization ds) {
        // do exactly what enqueue does in this implementation
        enqueue(ds);
    }

    public void enqueue(DeferredSerialization ds) {
        // get something to read the client response to pass to the dispatcher
        ClientInterface.ClientResponseWork work = (ClientInterface.ClientResponseWork) ds;

        // The cast to ClientResponseWork sits outside this try, so any other DeferredSerialization
        // throws ClassCastException to the caller.
        try {
            // Don't restart mispartitioned transactions
            work.setRestartMispartitionedTxn(false);

            // Populate serialized size.
            work.getSerializedSize();

            processClientResponse(work.getClientResponse());
        } catch (Exception e) {
            // dispatching failed; receiver should terminate so we don't see it again
            log.error("Unable to route bad DR Client Response to correct Dispatcher", e);
        }
    }

    @Override
    public void enqueue(ByteBuffer[] b) {
        // Only a single buffer holding a whole response is accepted.
        if (b.length == 1) {
            enqueue(b[0]);
        } else {
            throw new UnsupportedOperationException("Buffer chains not supported in DR invocation adapter");
        }
    }

    @Override
    public void enqueue(ByteBuffer b) {
        try {
            // Parse out the fields from the ByteBuffer then process the parsed client response
            ClientResponseImpl resp = new ClientResponseImpl();
            // Reading always starts at absolute position 4, whatever the buffer's current
            // position, so the first four bytes before the serialized response are skipped. The
            // response is parsed in place.
            b.position(4);
            resp.initFromBuffer(b);
            processClientResponse(resp);
        } catch (Exception e) {
            // dispatching failed; receiver should terminate so we don't see it again
            log.error("Unable to route bad DR Client Response to correct Dispatcher", e);
        }
    }

    @Override
    public int calculatePendingWriteDelta(long now) {
        // This adapter has no socket, and these stream operations throw if called.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOutstandingMessageCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public WriteStream writeStream() {
        return this;
    }

    @Override
    public NIOReadStream readStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableReadSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableReadSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableWriteSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableWriteSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getHostnameAndIPAndPort() {
        return null;
    }

    @Override
    public String getHostnameOrIP() {
        return null;
    }

    @Override
    public String getHostnameOrIP(long clientHandle) {
        return getHostnameOrIP();
    }

    @Override
    public int getRemotePort() {
        return -1;
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress() {
        return null;
    }

    @Override
    public long connectionId() {
        return Long.MIN_VALUE + 7;
    }

    @Override
    public long connectionId(long clientHandle) {
        return connectionId();
    }

    @Override
    public void queueTask(Runnable r) {
        // Tasks run immediately on the caller's thread.
        r.run();
    }

    @Override
    public Future<?> unregister() {
        return null;
    }
}
