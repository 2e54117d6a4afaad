package org.galdevo.dr2;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.client.ClientResponse;
import org.galdevo.dr2.DRDispatcherAdapter.PerProducerTrackerData;
import org.galdevo.utils.MiscUtils;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;

/**
 * Consumes the DR stream of one producer cluster. Its work runs as tasks, in order, on its own
 * thread; the transactions it needs run in the local database through the adapter.
 */
public class DRConsumerDispatcher {
    private static final VoltLogger log = new VoltLogger("DRAGENT");

    /**
     * Receives the producer cluster's stream outside of a snapshot.
     */
    static class StreamReceiver {
        private volatile int m_producerPartitionCount;

        void setProducerPartitionCount(int producerPartitionCount) {
            m_producerPartitionCount = producerPartitionCount;
        }
    }

    /**
     * A unit of work run on the dispatcher's thread. An exception it throws stops the dispatcher.
     */
    abstract class DispatcherTask implements Runnable {
        private final String m_description;

        DispatcherTask(String description) {
            m_description = description;
        }

        protected abstract void execute();

        @Override
        public void run() {
            try {
                execute();
            } catch (RuntimeException e) {
                unrecoverable(e);
            }
        }

        @Override
        public String toString() {
            return m_description;
        }
    }

    private final byte m_producerClusterId;
    private final DRDispatcherAdapter m_adapter;
    private final ExecutorService m_taskThread;
    final StreamReceiver m_normalReceiver = new StreamReceiver();
    // By producer partition id: where its stream resumes, and the last log id sent to each consumer partition
    final Map<Integer, Pair<DRLogSegmentId, Long[]>> m_knownSegmentIds = new ConcurrentHashMap<>();
    private volatile CompletableFuture<Void> m_recovery = new CompletableFuture<>();

    DRConsumerDispatcher(byte producerClusterId, DRDispatcherAdapter adapter) {
        m_producerClusterId = producerClusterId;
        m_adapter = adapter;
        m_taskThread = Executors.newSingleThreadExecutor(
                CoreUtils.getThreadFactory("DR dispatcher for cluster " + producerClusterId, 0));
    }

    public byte getProducerClusterId() {
        return m_producerClusterId;
    }

    public int getProducerPartitionCount() {
        return m_normalReceiver.m_producerPartitionCount;
    }

    public Map<Integer, Pair<DRLogSegmentId, Long[]>> getKnownSegmentIds() {
        return Collections.unmodifiableMap(m_knownSegmentIds);
    }

    void submitTask(DispatcherTask task) {
        m_taskThread.execute(task);
    }

    /**
     * Stops the dispatcher: no further task runs and a pending recovery fails with e.
     */
    void unrecoverable(Exception e) {
        log.error("DR consumer dispatcher for producer cluster " + m_producerClusterId + " stopped: " + e.getMessage(), e);
        m_recovery.completeExceptionally(e);
        m_taskThread.shutdownNow();
    }

    /**
     * Pauses the database for a snapshot and refuses to join unless every DR table is empty.
     * @return the task that resumes the database, or null if it was already paused
     */
    public Runnable pauseAndCheckForEmptyDatabase() throws DRConsumerException {
        return m_adapter.pauseAndCheckForEmptyDatabase(this);
    }

    /** Installs trackers of a snapshot on every site, overlaid with the known segment ids. */
    public Future<ClientResponse> setSiteTrackers(
            Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTrackers) throws IOException {
        return m_adapter.setSiteTrackers(this, snapshotTrackers);
    }

    /**
     * The trackers of every consumer partition merged per producer cluster and partition; null
     * producerPids keeps every producer partition.
     */
    public Map<Integer, Map<Integer, PerProducerTrackerData>> collectTrackers(Set<Integer> producerPids)
            throws DRConsumerException {
        return m_adapter.collectPerPartitionTrackersSync(this, MiscUtils.getBinaryPartitionKeys().size(), producerPids);
    }

    /** Empties this producer cluster's trackers on the given consumer partitions. */
    public void resetTrackers(Set<Integer> consumerPids) throws DRConsumerException {
        m_adapter.resetPerPartitionTrackersSync(consumerPids, m_producerClusterId);
    }

    /**
     * Finds where the stream of a producer partition resumes from the consumer partitions'
     * trackers. The future completes when it is recorded, or fails if the dispatcher stops.
     */
    public Future<Void> recoverProducerPartition(int producerPid) {
        CompletableFuture<Void> recovery = new CompletableFuture<>();
        m_recovery = recovery;
        submitTask(new DispatcherTask("Recover producer partition " + producerPid) {
            @Override
            protected void execute() {
                try {
                    // The collection counts down once per partition that has a partition key
                    m_adapter.collectPerPartitionTrackersASync(DRConsumerDispatcher.this,
                            MiscUtils.getBinaryPartitionKeys().size(), producerPid);
                } catch (DRConsumerException | InterruptedException e) {
                    unrecoverable(e);
                }
            }
        });
        return recovery;
    }

    /**
     * Records where each of producerPids resumes: after the safe point of its merged tracker,
     * with the last log id sent to each consumer partition. A producer partition without a
     * tracker starts from the beginning. With forgetOtherPartitions, other partitions are dropped.
     */
    void recoverPartitionBufferReceivers(Map<Integer, Map<Integer, PerProducerTrackerData>> srcInfo,
            Set<Integer> producerPids, boolean forgetOtherPartitions) {
        if (forgetOtherPartitions) {
            m_knownSegmentIds.keySet().retainAll(producerPids);
        }
        Map<Integer, PerProducerTrackerData> clusterInfo =
                srcInfo.getOrDefault((int) m_producerClusterId, Collections.emptyMap());
        int consumerPartitionCount = MiscUtils.getBinaryPartitionKeys().size();
        for (int producerPid : producerPids) {
            PerProducerTrackerData data = clusterInfo.get(producerPid);
            if (data == null) {
                m_knownSegmentIds.remove(producerPid);
                continue;
            }
            DRLogSegmentId resumeAfter = new DRLogSegmentId(data.m_tracker.getSafePointDrId(),
                    data.m_tracker.getLastSpUniqueId(), data.m_tracker.getLastMpUniqueId());
            m_knownSegmentIds.put(producerPid,
                    new Pair<>(resumeAfter, data.convertSentLogIdsToArray(consumerPartitionCount)));
        }
        m_recovery.complete(null);
    }

    void shutdown() {
        m_taskThread.shutdown();
    }
}
