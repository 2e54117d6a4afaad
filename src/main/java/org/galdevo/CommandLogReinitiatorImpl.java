/*
 * Replays this host's command log with two threads: a generator that reads logged initiations and
 * a consumer that turns them into transactions. The generator drops entries at or below the
 * snapshot truncation point, entries beyond the last finished point of an earlier tracker, and
 * entries for terminated partitions. It takes a permit from the shared TaskPermitBucket for each
 * entry it keeps and queues a ReplayTransactionState on m_queue. The consumer starts
 * single-partition work directly, sends multi-partition entries as sentinels and MpReplayMessages
 * to the MP replay mailbox, and on the MP node initiates the ready MP entries itself. Responses
 * come back through per-partition CommandLogReplayAdapter objects into handleResponse, which
 * returns permits and counts outcomes until checkIfFinished hands off to finish. Callers must run
 * generateReplayPlan (builds the adapters and mailbox), then setInitiator (binds them), then
 * setSnapshotTxnId, and only then replay.
 */
package org.galdevo;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.zookeeper.ZooKeeper;
import org.cliffc.high_scale_lib.NonBlockingHashMap;
import org.json.JSONObject;
import org.voltcore.TransactionIdManager;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.messaging.Mailbox;
import org.voltcore.network.Connection;
import org.voltcore.network.NIOReadStream;
import org.voltcore.network.WriteStream;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DeferredSerialization;
import org.voltcore.utils.EstTime;
import org.voltcore.utils.InstanceId;
import org.galdevo.client.ClientResponse;
import org.galdevo.compiler.CatalogChangeResult;
import org.galdevo.dtxn.OrderableTransaction;
import org.galdevo.dtxn.TransactionCreator;
import org.galdevo.elastic.ElasticOperationUtils;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.TxnEgo;
import org.galdevo.messaging.InitiateTaskMessage;
import org.galdevo.messaging.Iv2EndOfLogMessage;
import org.galdevo.messaging.MpReplayAckMessage;
import org.galdevo.messaging.MpReplayMessage;
import org.galdevo.sysprocs.UpdateApplicationBase;
import org.galdevo.utils.CatalogUtil;
import org.galdevo.utils.CommandLogTracker;
import org.galdevo.utils.LogReader;
import org.galdevo.utils.VoltFile;

/**
 * Replays the command log
 */
public class CommandLogReinitiatorImpl implements CommandLogReinitiator
{
    private static final VoltLogger LOG = new VoltLogger("LOGGING");

    /**
     * Per-partition snapshot txn ids used as truncation points by isTxnTruncated; replay() refuses
     * to start while segments exist and this is still null.
     */
    private RestoreAgent.SnapshotInfo m_snapshotInfo = null;
    private final LogReader m_reader;
    /**
     * Created by initPartitionTracking on the generator thread, then read by the consumer and by
     * response handling, hence volatile; it stays null when the log has no instance id, which
     * turns tracking into a no-op.
     */
    private volatile CommandLogTracker m_tracker = null;
    /**
     * Read-only view of a previous tracker file, present only under SAFE_RECOVER; entries it
     * reports as beyond its last finished point are not replayed.
     */
    private CommandLogTracker.Still m_trackerStill = null;
    /**
     * Hand-off between the generator (only producer) and the consumer (only reader); its length is
     * bounded by the task permits taken before each add.
     */
    private final ConcurrentLinkedQueue<OrderableTransaction> m_queue =
        new ConcurrentLinkedQueue<OrderableTransaction>();
    private TransactionCreator m_initiator;
    /**
     * Keyed by partition id, plus MP_INIT_PID on the MP node; each adapter's connection id routes
     * responses back to handleResponse.
     */
    private ImmutableMap<Integer, CommandLogReplayAdapter> m_adapters = null;
    private ImmutableSet<Integer> m_partitionsToReplay = null;
    private Callback m_callback = null;
    private final StartAction m_action;
    private final ZooKeeper m_zk;
    private final String m_logPath;
    /**
     * Both values are stored by generateReplayPlan only so that resumeElasticOperationIfNecessary
     * can pass them on later.
     */
    private volatile int m_partitionCount;
    private volatile JSONObject m_elasticOperationMetadata;

    /**
     * Caps how many read entries may be unfinished at once; the CL_REPLAY_PERMITS system property
     * overrides the default of 3000, and a non-numeric value makes parseInt throw while the object
     * is being built.
     */
    private final TaskPermitBucket m_outstandingTaskPermit = new TaskPermitBucket(Integer.parseInt(
                System.getProperty("CL_REPLAY_PERMITS", "3000")));

    private Thread m_generator = null;
    private Thread m_consumer = null;
    /**
     * The consumer may stop only after the producer flag is set, and checkIfFinished needs the
     * consumer flag before it can declare replay done.
     */
    private volatile boolean m_producerFinished = false;
    private volatile boolean m_consumerFinished = false;
    private final CommandLogReplayState m_state;
    /**
     * Outcome counters bumped by handleResponse; m_initiated is raised only when a transaction is
     * actually created (SP in the consumer loop, MP in createMpTransaction), so sentinels are not
     * counted.
     */
    private final AtomicLong m_aborted = new AtomicLong();
    private final AtomicLong m_failed = new AtomicLong();
    private final AtomicLong m_finished = new AtomicLong();
    private final AtomicLong m_initiated = new AtomicLong();
    /**
     * Last txn id and unique id passed to createTransaction, handed to exitReplay in finish; -1
     * means nothing was initiated.
     */
    private long m_lastInitiated = -1;
    private long m_lastInitiatedUniqueId = -1;
    private long m_startTime = -1;
    /**
     * Guards checkIfFinished so the finish thread is started at most once, whichever thread sees
     * completion first.
     */
    private final AtomicBoolean m_done = new AtomicBoolean(false);
    String m_pathToDeployment = null;

    // Serializes transaction initiation from the consumer.
    private final Object m_txnInitiateLock = new Object();

    private final HostMessenger m_hostMessenger;

    // Queue of MP transactions ready for replay, only present on the MP replay site.
    private MpReplayQueue m_mpQueue = null;
    private Mailbox m_mpMailbox = null; // mailbox for multi partition replay
    /**
     * Entries are added by handleNextReadyMp just before an MP is created and removed by
     * trackTransactionFinished when its response arrives.
     */
    private Map<Long, Runnable> m_mpCompletionActions = new NonBlockingHashMap<Long, Runnable>();

    /**
     * Keeps track of partitions that have failed to complete a multi partition
     * transaction. Transactions for these partitions are no longer replayed.
     */
    private final Set<Integer> m_terminatedPartitions = Collections.synchronizedSet(Sets.<Integer>newHashSet());

    /**
     * Keeps track of all the mp transactions being replayed.
     * Multimap transactionId --> partitionId. The mapping pairs the txnId
     * with each sp partition that received a sentinel for it, so the
     * partitions can be terminated if the mp is poisoned.
     * The tasks message consumer thread is the only thread ever inserts into
     * this map.
     */
    private final Multimap<Long, Integer> m_mpToPartitions =
            Multimaps.synchronizedMultimap(HashMultimap.<Long, Integer>create());

    /**
     * Keeps track of the @UpdateCore that's interleaved in the partition log
     */
    private final ConcurrentNavigableMap<Long, UacTracker> m_uacTracker =
        new ConcurrentSkipListMap<Long, UacTracker>();

    /**
     * Shared with MpReplayMailbox; its methods synchronize on this instance, so permit returns,
     * tracking and poisoning do not interleave.
     */
    public class TransactionFinishedCallback
    {
        // Called by a transaction being replayed, via handleResponse
        public synchronized void trackTransactionFinished(long txnId)
        {
            // Only SP responses return a permit here; an MP response instead runs the completion
            // action that sends its replay acks.
            if (TxnEgo.getPartitionId(txnId) != MpInitiator.MP_INIT_PID) {
                // This txn was a single partition txn, hand the permit
                // back to the TaskMessageGenerator so it can read more.
                relieveBackPressureAndTrack(txnId);
            }
            else {
                // MP transaction has finished, run its completion action
                Runnable completionAction = m_mpCompletionActions.remove(txnId);
                // Log which MP is missing its completion action
                if (completionAction == null) {
                    // Nothing is run in this case, so the acks for that MP are not sent from here.
                    LOG.error("Unknown MP transaction " + TxnEgo.txnIdToString(txnId));
                }
                else {
                    completionAction.run();
                }
            }
        }

        /**
         * Unconditionally release the back pressure that was being held for this task and
         * allow for more to be read from disk.
         *
         * @param txnId
         */
        public synchronized void relieveBackPressureAndTrack(long txnId)
        {
            // The bucket decides whether a permit is really returned: an SP txn that was let
            // through without one returns nothing.
            m_outstandingTaskPermit.release(txnId);
            trackFinished(txnId);
            if (TxnEgo.getPartitionId(txnId) == MpInitiator.MP_INIT_PID) {
                // For an MP txn id the sentinel-to-partition pairing is dropped too, so a later
                // setPoisonMp cannot find it.
                m_mpToPartitions.removeAll(txnId);
            }
        }

        /**
         * Called to report that an MP txn failed.
         * Record all failed partitions to flush all the task afterwards.
         * @param txnId
         */
        public synchronized void setPoisonMp(long txnId)
        {
            // Each partition that got a sentinel for this MP is marked terminated, both here and
            // in the bucket; the generator then stops reading its entries and the consumer drops
            // its SP tasks.
            assert(m_mpToPartitions.containsKey(txnId));
            for (Integer pid : m_mpToPartitions.get(txnId)) {
                if (!m_terminatedPartitions.contains(pid)) {
                    m_terminatedPartitions.add(pid);
                    m_outstandingTaskPermit.terminate(pid);
                }
            }

            // Also terminate the multi-partition pid.
            m_outstandingTaskPermit.terminate(MpInitiator.MP_INIT_PID);
        }
    }

    private TransactionFinishedCallback m_txnFinishedCallback = new TransactionFinishedCallback();

    /**
     * Throttles the generator with a semaphore, with two exceptions for MPs. Example with
     * expectedSentinels 3: the first entry for an MP takes one permit and noteSentinel sets its
     * counter to 3 and lowers it to 2. The second and third entries pass free and lower it to 1
     * and 0, which removes it. While the counter exists, SP entries pass free and are remembered
     * in m_allowedThrough.
     */
    public static class TaskPermitBucket
    {
        private final Semaphore m_semaphore;

        /**
         * Copy-on-write set: each change builds a new ImmutableSet and swaps it in with
         * compareAndSet, so readers see whole sets.
         */
        private AtomicReference<Set<Integer>> m_terminated = new AtomicReference<Set<Integer>>(Collections.<Integer>emptySet());

        public TaskPermitBucket(int initialPermits)
        {
            m_semaphore = new Semaphore(initialPermits);
        }

        /**
         * Record that this partition is terminating
         */
        public void terminate(int pid)
        {
            Set<Integer> current = m_terminated.get();
            // Fast path: a partition already marked needs no new set.
            if (current.contains(pid)) {
                return;
            }
            ImmutableSet.Builder<Integer> bldr = null;
            do {
                current = m_terminated.get();
                if (current.contains(pid)) {
                    return;
                }
                // The new set is the current one plus pid, built afresh on each attempt from the
                // value just read.
                bldr = ImmutableSet.<Integer>builder();
                bldr.addAll(current);
                bldr.add(pid);
            } while (m_terminated.compareAndSet(current, bldr.build()));
        }

        /**
         * Acquire a replay permit for a transaction. An MP transaction that still has
         * outstanding sentinels passes without a new permit, and SP transactions pass
         * without a permit while any MP sentinel is outstanding.
         *
         * @param txnId either an SP or MP transaction ID
         * @throws InterruptedException
         */
        public void acquire(long txnId) throws InterruptedException {
            // acquire runs before noteSentinel for the same entry, so the first entry of an MP
            // finds no counter and takes a real permit.
            int pid = TxnEgo.getPartitionId(txnId);
            // Further sentinels of an MP already holding a permit pass through.
            if (pid == MpInitiator.MP_INIT_PID && m_outstandingSentinels.containsKey(txnId)) {
                return;
            }

            // If an mp is on the fly, let SP transactions through without a permit
            // and remember them so their completion does not release one.
            if (pid != MpInitiator.MP_INIT_PID && !m_outstandingSentinels.isEmpty()) {
                // Recorded so release() knows this SP txn holds no permit to give back.
                m_allowedThrough.add(txnId);
                return;
            }

            // Blocks the generator when every permit is held by unfinished transactions.
            m_semaphore.acquire();
        }

        private final Set<Long> m_allowedThrough = new ConcurrentSkipListSet<Long>();
        public void release(long txnId)
        {
            int pid = TxnEgo.getPartitionId(txnId);

            // SP txns that were let through without a permit
            // don't return one
            if (pid == MpInitiator.MP_INIT_PID ||  !m_allowedThrough.remove(txnId)) {
               // An MP id always returns a permit; an SP id returns one only if it was not
               // admitted through the free path.
               m_semaphore.release();
            }
        }

        // Need some tracking around mp sentinel queue depth
        private final ConcurrentMap<Long, AtomicInteger> m_outstandingSentinels =
                new ConcurrentSkipListMap<Long, AtomicInteger>();

        public void noteSentinel(long txnId, int expectedSentinels)
        {
            int pid = TxnEgo.getPartitionId(txnId);
            // A count below two means no later entry will share this MP's permit, so nothing is
            // tracked.
            if (pid != MpInitiator.MP_INIT_PID || expectedSentinels < 2) {
                return;
            }

            AtomicInteger ifAbsent = new AtomicInteger(expectedSentinels);
            // The first entry for an MP installs the counter; later entries reuse the existing
            // one.
            AtomicInteger count = m_outstandingSentinels.putIfAbsent(txnId, ifAbsent);
            count = (count == null) ? ifAbsent : count;
            // Removing the exhausted counter ends the free pass for SP transactions once no MP
            // sentinel is outstanding.
            if (count.decrementAndGet() == 0) {
                m_outstandingSentinels.remove(txnId);
            }
        }

        public int availablePermits()
        {
            return m_semaphore.availablePermits();
        }

        @Override
        public String toString()
        {
            ImmutableMap.Builder<Integer,Integer> bldr
                = ImmutableMap.<Integer,Integer>builder();
            StringBuilder sb = new StringBuilder(128);
            // Permit count, number of SP txns let through free, and the per-MP sentinel counters,
            // logged at the end of replay.
            sb.append("TaskPermitBucket[")
              .append(" availablePermits: ").append(availablePermits())
              .append(", allowedThrough size is: ").append(m_allowedThrough.size())
              .append(", oustandingSentinels: ").append(ImmutableMap.copyOf(m_outstandingSentinels))
              .append(", waiting for response queue lenghts: ").append(bldr.build())
              .append("]");
            return sb.toString();
        }
    }

    /**
     * Producer side: reads the log once, filters entries, takes permits and fills m_queue; the
     * finally block always sets m_producerFinished, so the consumer can end even after a failure
     * or an early return.
     */
    private class TaskMessageGenerator implements Runnable
    {
        // Maximum txn ID read for replay.
        private long m_maxTxnId = 0;

        @Override
        public void run()
        {
            try
            {
                // With CREATE or an empty log nothing is read, and the finally block still lets
                // the consumer finish.
                if (m_action == StartAction.CREATE ||
                    m_reader.isEmpty())
                {
                    return;
                }

                LOG.debug("Task permit limit is " + m_outstandingTaskPermit.availablePermits());

                final TopologyLogEntry topology = m_reader.getTopology();
                boolean skipAll = true;
                // Reading stops early only if m_state skips every local partition listed in the
                // log topology.
                for (int p : topology.localPartitions)
                {
                    if (!m_state.shouldSkip(p))
                    {
                        skipAll = false;
                        break;
                    }
                }
                if (skipAll)
                {
                    LOG.info("Skipping all command log on this host");
                    return;
                }
                LOG.info("Start replaying command log with " + m_reader.getTotalSegments() + " segments");
                // Tracking must exist before the loop, because isItBeyondLastFinished and
                // trackInitiated depend on the tracker and its still view.
                initPartitionTracking();
                LogReader.LogIterator iter = null;
                try
                {
                    iter = m_reader.iterator();
                }
                catch (IOException e)
                {
                    // Failing to open the log ends this host, since replay cannot proceed without
                    // the iterator.
                    LOG.fatal(e.getMessage());
                    GaldeVo.crashLocalGaldeVo("Error in command log reinitiator task generator.", true, e);
                    return;
                }
                while (iter.hasNext())
                {
                    LogEntryImpl next = iter.next();

                    long txnId = 0;
                    InitiationLogEntry entry = null;

                    // Only INITIATION entries are replayed; any other entry type is passed over.
                    if (next.type == LogEntryType.INITIATION) {
                        entry = (InitiationLogEntry) next;
                        txnId = entry.txnId;
                        int pid = TxnEgo.getPartitionId(txnId);
                        // An entry is dropped if the snapshot already covers it, if an earlier
                        // tracker shows it past its last finished point, or if its partition was
                        // terminated by a poisoned MP.
                        if (!isTxnTruncated(pid, txnId) &&
                            !isItBeyondLastFinished(txnId) &&
                            !m_terminatedPartitions.contains(pid))
                        {
                            long initiatorId = (int)TransactionIdManager.getInitiatorIdFromTransactionId(txnId);

                            // Raised before the skip check, so entries of skipped partitions still
                            // count toward the maximum.
                            m_maxTxnId = Math.max(m_maxTxnId, txnId);

                            // Skipped entries are dropped before a permit is taken, so they never
                            // hold one.
                            if (m_state.shouldSkip(entry.partitionId))
                            {
                                continue;
                            }

                            try {
                                m_outstandingTaskPermit.acquire(txnId);
                            } catch (InterruptedException e) {
                                // An interrupt while waiting for a permit stops reading; the
                                // remaining entries are not queued.
                                break;
                            }

                            // Count the replayed partitions that take part in this MP
                            int expectedSentinels = 0;
                            // Sentinel count is the number of this host's replayed partitions the
                            // MP touches, e.g. involved {0,1,4} and replayed {0,1,2,3} gives 2.
                            if (pid == MpInitiator.MP_INIT_PID) {
                                Sets.SetView<Integer> sharedPids = Sets.intersection(m_partitionsToReplay, entry.involvedPartitions);
                                expectedSentinels = sharedPids.size();
                            }
                            m_outstandingTaskPermit.noteSentinel(txnId, expectedSentinels);

                            StoredProcedureInvocation invocation = new StoredProcedureInvocation();
                            invocation.setProcName(entry.name);
                            invocation.setParams(entry.params.toArray());
                            InitiateTaskMessage taskMessage = new InitiateTaskMessage(initiatorId, txnId, invocation);
                            taskMessage.setUniqueId(entry.uniqueId);
                            // entry.partitionId becomes the coordinator partition that the
                            // consumer uses for sentinel routing and adapter lookup.
                            OrderableTransaction state =
                                    new ReplayTransactionState(entry.partitionId, entry.involvedPartitions, taskMessage);
                            m_queue.add(state);
                        }
                    }
                }
                iter.close();
            }
            catch (Exception t)
            {
                // Any failure while producing ends this host; the finally block still runs.
                LOG.fatal("Error in task message consumer", t);
                GaldeVo.crashLocalGaldeVo("Error in command log reinitiator task generator.", true, t);
            }
            finally
            {
                m_producerFinished = true;
            }
        }

        private boolean isTxnTruncated(int pid, long txnId)
        {
            // A partition missing from the snapshot map is not truncated; with {3: 500}, txn 500
            // on partition 3 is dropped and 501 is replayed.
            Long truncationTxnId = m_snapshotInfo.partitionToTxnId.get(pid);
            return truncationTxnId != null && txnId <= truncationTxnId;
        }
    }

    private CommandLogReplayAdapter getAdapterFor(int partitionId)
    {
        // Adapters exist only for partitions in the replay plan (and MP_INIT_PID on the MP node);
        // asking for any other partition ends this host.
        CommandLogReplayAdapter adapter = m_adapters.get(partitionId);

        if (adapter == null)
        {
            String msg = "Requested an adapter for a partition which should not be replayed in this " +
                         "host. sought partition is: " + partitionId + ", while this host may only " +
                         "replay: " + m_partitionsToReplay.toString();
            LOG.fatal(msg);
            GaldeVo.crashLocalGaldeVo(msg, false, null);
        }

        return adapter;
    }

    private void trackInitiated(long txnId)
    {
        // A no-op until initPartitionTracking has built a tracker.
        if (m_tracker != null)
        {
            try
            {
                m_tracker.trackInitiated(txnId);
            }
            catch (CommandLogTracker.TrackerException e)
            {
                String msg = "Tracking transaction " + txnId + ", whose partition id " +
                        TxnEgo.getPartitionId(txnId) + " is not in the set of partitions that this " +
                        "node may replay " + m_partitionsToReplay.toString();
                // A txn whose partition the tracker does not cover ends this host instead of being
                // tracked silently.
                GaldeVo.crashLocalGaldeVo(msg, true, e);
            }
            // The tracker also records the current free permit count alongside each initiation.
            m_tracker.trackAvailablePermits(m_outstandingTaskPermit.availablePermits());
        }
    }

    private void trackFinished(long txnId)
    {
        if (m_tracker != null)
        {
            try
            {
                // Called from relieveBackPressureAndTrack, so finishing is tracked only on the
                // permit-return path.
                m_tracker.trackFinished(txnId);
            }
            catch (CommandLogTracker.TrackerException e)
            {
                String msg = "Tracking transaction " + txnId + ", whose partition id " +
                        TxnEgo.getPartitionId(txnId) + " is not in the set of partitions that this " +
                        "node may replay " + m_partitionsToReplay.toString();
                GaldeVo.crashLocalGaldeVo(msg, true, e);
            }
        }
    }

    private boolean isItBeyondLastFinished(long txnId)
    {
        // Without a still view (no SP recovery file), nothing counts as beyond the last finished
        // point.
        return m_trackerStill != null && m_trackerStill.isItBeyondLastFinished(txnId);
    }

    /**
     * Consumer side: drains m_queue, sends MP sentinels and starts SP transactions under
     * m_txnInitiateLock, and on the MP node starts ready MPs between tasks; it ends only when the
     * producer is done and all MP work has been handled.
     */
    private class TaskMessageConsumer implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                while (true) {
                    OrderableTransaction state = m_queue.poll();
                    if (state == null) {
                        // Spin briefly, handling ready MPs while waiting for more work.
                        long end = System.nanoTime() + 500000;
                        while (state == null && System.nanoTime() < end) {
                            state = m_queue.poll();
                            handleNextReadyMp();
                        }
                    }
                    if (state == null) {
                        // Ending also needs no @UpdateCore still in progress, since an unfinished
                        // one can hold back later MPs.
                        if (m_producerFinished && m_queue.isEmpty() && m_uacTracker.isEmpty()) {
                            // send EOLs to all partitions after enqueued all Txns
                            sendEOLToMpReplayer();
                            // send EOL to MP initiator, once all the transactions
                            // have been initiated.
                            if (m_mpQueue != null && !m_mpQueue.hasMore()) {
                                // The MP initiator gets its EOL only when an MP queue exists and
                                // holds nothing more, so every ready MP has been initiated first.
                                m_initiator.sendEOLMessage(MpInitiator.MP_INIT_PID);
                            }

                            // Finish once all the outstanding mp transactions are handled
                            if (m_mpQueue == null || !m_mpQueue.hasMore()) {
                                // The flag is set before checkIfFinished because all responses may
                                // already have arrived, leaving no later handleResponse call to
                                // notice completion.
                                m_consumerFinished = true;

                                // check to see if all transactions have been responded. If so, signal finish
                                checkIfFinished();

                                return;
                            }
                        }

                        // give up the CPU for a bit yielding to other threads that
                        // may be providing the transactions we will soon be waiting on
                        Thread.yield();
                        // Nothing queued yet: yields to the threads that feed the queue or the MP
                        // queue, then tries again.
                        continue;
                    }

                    // Deal with ready MP transactions when the single partition
                    // sites are busy
                    handleNextReadyMp();

                    ReplayTransactionState txnState = (ReplayTransactionState) state;
                    int partitionId = txnState.m_coordinatorPartition;
                    InitiateTaskMessage task = txnState.m_task;
                    StoredProcedureInvocation invocation = task.getStoredProcedureInvocation();

                    // SP tasks of a terminated partition give back their permit and are dropped;
                    // MP tasks still go on so their sentinels reach the MP replay site.
                    if (m_terminatedPartitions.contains(partitionId) && TxnEgo.getPartitionId(task.getTxnId()) != MpInitiator.MP_INIT_PID)
                    {
                        m_outstandingTaskPermit.release(task.getTxnId());
                        continue;
                    }

                    // Partitions this host skips are not replayed here either.
                    if (m_state.shouldSkip(partitionId))
                    {
                        continue;
                    }

                    int partition = -1;

                    long txnId = task.getTxnId();
                    long uniqueId = task.getUniqueId();
                    boolean singlePartition = TxnEgo.getPartitionId(txnId) != MpInitiator.MP_INIT_PID;
                    if (singlePartition)
                    {
                        partition = TxnEgo.getPartitionId(txnId);
                    }

                    // Initiation is serialized on a single lock, keeping the order of sentinels
                    // and SP creations per partition as read from the log.
                    synchronized (m_txnInitiateLock)
                    {
                        if (!singlePartition)
                        {
                            assert(!txnState.m_involvedPartitions.isEmpty()) : "mp tx involved partions is empty";

                            // Send a sentinel to this partition and pair the mp
                            // transaction with it
                            m_initiator.sendSentinel(uniqueId, partitionId);
                            // The pairing lets setPoisonMp terminate exactly the partitions that
                            // got a sentinel for this MP.
                            m_mpToPartitions.put(txnId, partitionId);

                            // Only the lowest involved partition sends the invocation,
                            // the others send the message without it.
                            if (txnState.m_involvedPartitions == null || txnState.m_involvedPartitions.isEmpty()) {
                                InitiateTaskMessage itm = txnState.m_task;
                                String taskDescription = "<no task in replay transaction state>";
                                if (itm != null) {
                                    taskDescription = itm.toString();
                                }
                                GaldeVo.crashLocalGaldeVo(
                                        "Replaying an MP Trasanction with missing involved partitions: "
                                        + taskDescription);
                            }
                            // One copy of the invocation is sent: only the lowest involved
                            // partition includes it, e.g. involved {4,2,7} puts it on the message
                            // for partition 2 and null on those for 4 and 7.
                            if (Sets.newTreeSet(txnState.m_involvedPartitions)
                                .first() == partitionId)
                            {
                                m_mpMailbox.send(m_state.getMpReplayMbHSId(),
                                        new MpReplayMessage(txnId, uniqueId, partitionId,
                                                txnState.m_involvedPartitions, invocation));
                            }
                            else
                            {
                                m_mpMailbox.send(m_state.getMpReplayMbHSId(),
                                        new MpReplayMessage(txnId, uniqueId, partitionId,
                                                txnState.m_involvedPartitions, null));
                            }
                            // Only tracked here; the MP counts as initiated when handleNextReadyMp
                            // later creates it.
                            trackInitiated(txnId);
                        }
                        else
                        {
                            // Track the last initiated transaction
                            m_lastInitiated = txnId;
                            // These values are later handed to exitReplay in finish.
                            m_lastInitiatedUniqueId = uniqueId;

                            CommandLogReplayAdapter adapter = getAdapterFor(partitionId);
                            // The txn id is queued on the adapter before creation, so the
                            // response, matched in FIFO order by enqueue(ByteBuffer), finds its
                            // id.
                            adapter.offerTxnId(txnId);
                            m_initiator.createTransaction(adapter.connectionId(),
                                    txnId, uniqueId, invocation, false, singlePartition, false,
                                    partition, 0, EstTime.currentTimeMillis());
                            // Counted after creation; checkIfFinished compares this against
                            // m_finished.
                            m_initiated.incrementAndGet();
                            trackInitiated(txnId);
                        }
                    }   // end of synchronized
                }
            }
            catch (Exception t)
            {
                LOG.fatal("Error in task message consumer", t);
                GaldeVo.crashLocalGaldeVo("Error in command log reinitiator task consumer.", true, t);
            }
            finally {
                // Reached on return or on a crash path; the producer-to-consumer queue is expected
                // to be empty by then.
                assert(m_queue.isEmpty()) : "command log producer to consumer queue is not emtpy";
            }
        }

        /**
         * Wait for an in-progress @UpdateCore replay with a lower
         * txn id to finish before continuing.
         */
        private void holdForExecutingUac(long txnid) {
            // Only the lowest-txn @UpdateCore in progress matters; a later txn waits on its latch
            // only while its seen count is zero, which is how getUacTrackerForMpReplaySite creates
            // it. Example: @UpdateCore at txn 100 in progress, MP 120 blocks until 100's
            // completion action counts down.
            Map.Entry<Long, UacTracker> trackerEntry = m_uacTracker.firstEntry();
            if (trackerEntry == null) {
                return;
            }
            UacTracker tracker = trackerEntry.getValue();

            if (txnid > tracker.tnxId) {
                try {
                    tracker.hold();
                } catch (InterruptedException exc) {
                    // Being interrupted while waiting ends this host rather than replaying out of
                    // order.
                    GaldeVo.crashLocalGaldeVo("interrupted while waiting for UAC to complete", true, exc);
                }
            }
        }

        /**
         * Handles at most one ready MP per call; with no MP queue (non-MP node) it does nothing.
         */
        private void handleNextReadyMp() {
            if (m_mpQueue == null) {
                return;
            }
            final MpReplayQueue.MpReplayEntry mp = m_mpQueue.poll();
            if (mp == null) {
                return;
            }

            // Run when the MP response arrives, or at once if the MP is poisoned: it acks every
            // HSId that sent a part of this MP and clears its @UpdateCore tracker, releasing
            // anything held on it.
            final Runnable completionAction = new Runnable() {
                @Override
                public void run() {
                    for (Long ackHSId : mp.ackHSIds) {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Sending MP replay ack for " + TxnEgo.txnIdToString(mp.msg.getTxnId()) +
                                    " to " + CoreUtils.hsIdToString(ackHSId) + " poisoned: " + mp.isPoisoned);
                        }
                        m_mpMailbox.send(ackHSId, new MpReplayAckMessage(mp.msg.getTxnId(), mp.isPoisoned));
                    }

                    StoredProcedureInvocation invocation = mp.msg.getInvocation();
                    assert(invocation != null || mp.isPoisoned) :
                        "invocation can only be null for poison mp";
                    //Remove the UacTracker if this was @UpdateCore
                    UacTracker tracker = m_uacTracker.remove(mp.msg.getTxnId());
                    if (tracker != null) {
                        // Counting down frees a consumer blocked in holdForExecutingUac on this
                        // @UpdateCore.
                        tracker.done.countDown();
                        LOG.info("Finished replaying @UpdateCore" + " (transaction " +
                                mp.msg.getTxnId() + " " + TxnEgo.txnIdToString(mp.msg.getTxnId()) + ")");
                        assert(m_uacTracker.size() <= 1) : "more then one interleaved UAC found";
                    }
                }
            };

            if (mp.isPoisoned) {
                // A poisoned MP is never created; acks marking it poisoned go out right away.
                completionAction.run();
            } else {
                MpReplayMessage msg = mp.msg;
                // Registered before creation so trackTransactionFinished can find the action when
                // the response arrives.
                m_mpCompletionActions.put(msg.getTxnId(), completionAction);
                StoredProcedureInvocation invocation = msg.getInvocation();

                // Make sure all outstanding UACs are done before
                // enqueue the log mp txns
                holdForExecutingUac(msg.getTxnId());

                // Adjust UAC invocation params
                if ("@UpdateCore".equals(invocation.getProcName())) {
                    // Registering the tracker makes later MPs wait for this @UpdateCore and keeps
                    // the consumer from ending while it runs.
                    getUacTrackerForMpReplaySite(msg.getTxnId());

                    // The catalog diff is recomputed here from the logged catalog bytes and hash
                    // instead of using the logged parameters.
                    CatalogChangeResult ccr = getCatalogChangeResultFromMpReplayEntry(mp);

                    LOG.info("Beginning replay of @UpdateCore" + " (transaction " + mp.msg.getTxnId() +
                            " " + TxnEgo.txnIdToString(mp.msg.getTxnId()) + ")");
                    // Each replayed @UpdateCore takes a new generation id.
                    final long genId = UpdateApplicationBase.getNextGenerationId();
                    invocation = new StoredProcedureInvocation();
                    invocation.setProcName("@UpdateCore");
                    // Parameters are rebuilt in the order the @UpdateCore call takes them;
                    // booleans are passed as 1 or 0.
                    invocation.setParams(
                            ccr.encodedDiffCommands,
                            ccr.expectedCatalogVersion,
                            genId,
                            ccr.catalogBytes,
                            ccr.catalogHash,
                            ccr.deploymentBytes,
                            ccr.deploymentHash,
                            ccr.worksWithElastic ? 1 : 0,
                            ccr.tablesThatMustBeEmpty,
                            ccr.reasonsForEmptyTables,
                            ccr.requiresSnapshotIsolation ? 1 : 0,
                            ccr.requireCatalogDiffCmdsApplyToEE ? 1 : 0,
                            ccr.hasSchemaChange ? 1 : 0,
                            ccr.requiresNewExportGeneration ? 1 : 0,
                            ccr.hasSecurityUserChange ? 1 : 0
                        );
                    // The logged client handle is kept, while the invocation type comes from the
                    // catalog change result.
                    invocation.clientHandle = mp.msg.getInvocation().clientHandle;
                    invocation.type = ccr.invocationType;
                }

                // Initiate the MP transaction
                createMpTransaction(msg.getTxnId(), msg.getUniqueId(), invocation);
            }
        }

        /**
         * Starts one MP on the MP adapter, queuing its txn id first so the response is matched,
         * and counts it as initiated.
         */
        private void createMpTransaction(long txnId, long uniqueId, StoredProcedureInvocation invocation) {

            // Track the last initiated transaction
            m_lastInitiated = txnId;
            m_lastInitiatedUniqueId = uniqueId;

            CommandLogReplayAdapter adapter = getAdapterFor(MpInitiator.MP_INIT_PID);

            adapter.offerTxnId(txnId);
            // MP_INIT_PID is used as the partition and the single-partition flag is false.
            m_initiator.createTransaction(adapter.connectionId(), txnId, uniqueId, invocation,
                    false, false, false, MpInitiator.MP_INIT_PID, 0, EstTime.currentTimeMillis());

            m_initiated.incrementAndGet();
        }
    }

    /**
     * Setup the adapter with a connection id that is in the "special" range.
     */
    private class CommandLogReplayAdapter implements Connection, WriteStream
    {
        /**
         * Txn ids in creation order; each response takes the head, so responses on one adapter
         * must return in the order their transactions were created.
         */
        private final ConcurrentLinkedQueue<Long> m_txnids =
                new ConcurrentLinkedQueue<>();
        private long m_connectionId;

        public CommandLogReplayAdapter(Integer partitionId)
        {
            // One id per partition in the replay range, e.g. partition 3 gets CL_REPLAY_BASE_CID +
            // 3; the MP adapter uses MP_INIT_PID the same way.
            m_connectionId =
                    ClientInterface.CL_REPLAY_BASE_CID + partitionId;
        }

        public CommandLogReplayAdapter offerTxnId(long txnId)
        {
            m_txnids.offer(txnId);
            return this;
        }

        @Override
        public void queueTask(Runnable r) {
            // Runs the task inline on the caller's thread.
            r.run();
        }

        @Override
        public boolean hadBackPressure()
        {
            // Operations outside the response path are not supported by this adapter and throw.
            throw new UnsupportedOperationException();
        }

        public void fastEnqueue(DeferredSerialization ds)
        {
            enqueue(ds);
        }

        public void enqueue(DeferredSerialization ds)
        {
            try
            {
                ByteBuffer buf = null;
                synchronized (this)
                {
                    // Serializes into a new buffer under the adapter's lock; a non-positive size
                    // makes the response disappear without a txn id being taken.
                    final int serializedSize = ds.getSerializedSize();
                    assert (serializedSize != DeferredSerialization.EMPTY_MESSAGE_LENGTH);
                    if (serializedSize <= 0) return;
                    buf = ByteBuffer.allocate(serializedSize);
                    ds.serialize(buf);
                }
                if (buf == null)
                {
                    throw new UnsupportedOperationException();
                }
                else
                {
                    // The lock is released before parsing and handleResponse, so response handling
                    // does not hold the adapter.
                    enqueue(buf);
                }
            }
            catch (IOException e)
            {
                throw new UnsupportedOperationException(e);
            }
        }

        @Override
        public void enqueue(ByteBuffer b)
        {
            ClientResponseImpl resp = new ClientResponseImpl();
            try
            {
                // Parsing starts after the first four bytes of the serialized message.
                b.position(4);
                resp.initFromBuffer(b);

                // The response is paired with the oldest txn id offered, relying on per-adapter
                // FIFO order.
                Long txnId = m_txnids.poll();

                if (txnId == null)
                {
                    String msg = "No corresponding initiated txnId was offered to this " +
                                 "adapter during command log replay";
                    // A response with no offered txn id ends this host.
                    GaldeVo.crashLocalGaldeVo(msg, false, null);
                }

                handleResponse(resp, txnId);
            }
            catch (IOException e)
            {
                String msg = "Unable to deserialize ClientResponse during command log replay";
                LOG.error(msg, e);
                // A response that cannot be parsed stops this call with an unchecked exception.
                throw new RuntimeException(msg, e);
            }
        }

        @Override
        public void enqueue(ByteBuffer[] b)
        {
            if (b.length != 1)
            {
                // Only a single buffer per call is handled.
                throw new RuntimeException("Can't use chained ByteBuffers to enqueue");
            }
            enqueue(b[0]);
        }

        @Override
        public int calculatePendingWriteDelta(long now)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isEmpty()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getOutstandingMessageCount() {
            throw new UnsupportedOperationException();
        }

        @Override
        public WriteStream writeStream()
        {
            return this;
        }

        @Override
        public NIOReadStream readStream()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void disableReadSelection()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void enableReadSelection()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void disableWriteSelection()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void enableWriteSelection()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getHostnameAndIPAndPort()
        {
            // Fixed text stands in for a remote address, as the adapter has no socket.
            return "Command log replay adapter";
        }

        @Override
        public String getHostnameOrIP()
        {
            return "Command log replay adapter";
        }

        @Override
        public String getHostnameOrIP(long clientHandle) {
            return getHostnameOrIP();
        }

        @Override
        public int getRemotePort() {
            // No remote port or address exists, so -1 and null are returned.
            return -1;
        }

        @Override
        public InetSocketAddress getRemoteSocketAddress() {
            return null;
        }

        @Override
        public long connectionId()
        {
            return m_connectionId;
        }

        @Override
        public long connectionId(long clientHandle) {
            return connectionId();
        }

        @Override
        public Future<?> unregister() {
            // Nothing is registered, so nothing is returned to wait on.
            return null;
        }
    }

    /**
     * Opens the log reader (with CREATE passed as a flag) and builds both replay threads without
     * starting them; replay() starts them.
     */
    public CommandLogReinitiatorImpl(int host, StartAction action,
            HostMessenger hostMessenger, String clPath, Set<Integer> liveHosts)
            throws IOException
    {
        m_action = action;
        m_hostMessenger = hostMessenger;
        m_zk = m_hostMessenger.getZK();
        m_initiator = null;
        m_logPath = clPath;
        File path = m_logPath != null ? new File(m_logPath) : null;
        // A null command log path gives the reader a null file.
        m_reader = new LogReader(path, action == StartAction.CREATE);
        if (m_reader.isEmpty())
        {
            LOG.info("No command log to replay on this host");
        }
        m_generator = new Thread(new TaskMessageGenerator(),"task-message-generator");
        m_consumer = new Thread(new TaskMessageConsumer(), "task-message-consumer");
        // The replay state coordinates with other hosts through ZooKeeper and the set of live
        // hosts.
        m_state = new CommandLogReplayState(m_zk, m_reader, host, liveHosts);
        m_pathToDeployment = GaldeVo.instance().getConfig().m_pathToDeployment;
    }

    @Override
    public void setInitiator(TransactionCreator initiator)
    {
        // Adapters are bound only if generateReplayPlan already built them; calling this earlier
        // binds nothing.
        m_initiator = initiator;
        if (m_adapters != null)
        {
            for (CommandLogReplayAdapter adapter : m_adapters.values())
            {
                m_initiator.bindAdapter(adapter);
            }
        }
    }

    @Override
    public void setSnapshotTxnId(RestoreAgent.SnapshotInfo info)
    {
        // Each partition's snapshot txn is recorded in the tracker as both initiated and finished,
        // so tracking starts at the snapshot point. This relies on m_adapters having been built by
        // generateReplayPlan(). Before initPartitionTracking() has created the tracker, it records
        // them when it does.
        m_snapshotInfo = info;
        if ((m_tracker != null) && (info != null) && (info.partitionToTxnId != null))
        {
            // Iterating adapters covers MP_INIT_PID on the MP node, so its snapshot txn is tracked
            // as well.
            for (Integer partitionId : m_adapters.keySet())
            {
                Long lastPartitionTxnId = info.partitionToTxnId.get(partitionId);
                if (lastPartitionTxnId != null)
                {
                    m_tracker.trackInitiated(lastPartitionTxnId);
                    m_tracker.trackFinished(lastPartitionTxnId);
                }
            }
        }
    }

    @Override
    public void setCallback(Callback callback)
    {
        m_callback = callback;
    }

    @Override
    public void generateReplayPlan(long snapshotTimeStamp, long snapshotTxnId, int newPartitionCount,
            boolean isMPINode, JSONObject elasticOperationMetadata)
    {
        m_partitionCount = newPartitionCount;
        m_elasticOperationMetadata = elasticOperationMetadata;

        // The MP replay mailbox id is made first because the replay plan is given it.
        long mpReplayMbHSId = m_hostMessenger.generateMailboxId(null);
        // generate replay plan
        if (!m_state.getReplayPlan(snapshotTimeStamp, snapshotTxnId,
                                   m_partitionCount, isMPINode,
                                   mpReplayMbHSId)) {
            // Without a replay plan the whole cluster is stopped, not just this host.
            GaldeVo.crashGlobalGaldeVo("No replay plan generated for this host", false, null);
        }

        m_partitionsToReplay = ImmutableSet.copyOf(m_state.partitionsToReplay());
        LOG.info("Replaying partitions " + m_partitionsToReplay);

        // Initialize internal structures to replay multi partition transactions
        m_mpQueue = null;
        if (isMPINode) {
            // Only the MP node keeps an MP replay queue, sized by every partition, not just the
            // local ones.
            m_mpQueue = new MpReplayQueue(m_state.getAllPartitions());
        }
        // register mpMailbox as an mailbox in HostMessager
        m_mpMailbox = new MpReplayMailbox(m_hostMessenger, mpReplayMbHSId, m_mpQueue, m_txnFinishedCallback);
        m_hostMessenger.registerMailbox(m_mpMailbox);

        // initialize replay adapters
        ImmutableMap.Builder<Integer, CommandLogReplayAdapter> builder =
                ImmutableMap.builder();
        // One adapter per replayed partition, and one more for MP_INIT_PID on the MP node.
        for (Integer partitionId : m_partitionsToReplay) {
            builder.put(partitionId, new CommandLogReplayAdapter(partitionId));
        }

        // Add MP adapter
        if (isMPINode) {
            Integer mpPartitionId = Integer.valueOf(MpInitiator.MP_INIT_PID);
            builder.put(mpPartitionId, new CommandLogReplayAdapter(mpPartitionId));
        }

        m_adapters = builder.build();
    }

    @Override
    public void initPartitionTracking()
    {
        // Tracking needs the log's instance id, so an empty log creates no tracker.
        InstanceId instanceId = m_reader.isEmpty() ? null : m_reader.getTopology().instanceId;
        if (instanceId != null)
        {
            Set<Integer> trackingPartitions = Sets.newHashSet(m_partitionsToReplay);
            // MP transactions are tracked under MP_INIT_PID alongside the replayed partitions.
            trackingPartitions.add(MpInitiator.MP_INIT_PID);
            // Create a log tracker for this replay session
            File path = m_logPath != null ? new File(m_logPath) : null;
            if (m_action == StartAction.SAFE_RECOVER)
            {
                // Under SAFE_RECOVER a previous tracker file for this instance limits replay; if
                // none exists, the whole log is replayed.
                File lastTrackerFH = CommandLogTracker.TrackerFile.existingFor(path, instanceId);
                if (lastTrackerFH != null)
                {
                    CommandLogTracker lastTracker = new CommandLogTracker(lastTrackerFH);
                    m_trackerStill = lastTracker.asStill();
                    lastTracker.close();
                    // The earlier file must cover the same partitions, or its last finished points
                    // would not apply, so this host is stopped.
                    if (!m_trackerStill.tracksPartitions(trackingPartitions))
                    {
                        GaldeVo.crashLocalGaldeVo(lastTrackerFH + " is not tracking partitions " + trackingPartitions, false, null);
                    }
                    LOG.info("Safe mode recovery still:\n" + m_trackerStill.asJSON());
                }
                else
                {
                    LOG.warn("Safe recovery was requested, but no tracking file exists, doing a full log replay");
                }
            }
            // A new tracker file is started for this session.
            m_tracker = new CommandLogTracker(path, trackingPartitions, instanceId);
            // Seeds the new tracker with the snapshot txn ids recorded earlier, if any.
            setSnapshotTxnId(m_snapshotInfo);
        }
    }

    @Override
    public void replay()
    {
        // Segments with no restored snapshot would have no truncation points, so the whole cluster
        // is stopped.
        if (m_state.haveSegmentsToReplay() && (m_snapshotInfo == null))
        {
            GaldeVo.crashGlobalGaldeVo("Unable to replay the command log because no snapshot was restored", false, null);
        }
        m_state.enterReplay();
        m_startTime = System.currentTimeMillis();
        // Both threads start only after the replay state has entered replay.
        m_generator.start();
        m_consumer.start();
    }

    @Override
    public boolean hasReplayedSegments() {
        return m_state.haveSegmentsToReplay();
    }

    @Override
    public boolean hasReplayedTxns() {
        return m_state.getTxnsReplayed() > 0;
    }

    @Override
    public Long getMaxLastSeenTxn()
    {
        // Each of these topology getters returns null when there is no log to read.
        if (m_reader.isEmpty())
        {
            return null;
        }
        return m_reader.getTopology().maxLastSeenTxn;
    }

    @Override
    public InstanceId getInstanceId()
    {
        if (m_reader.isEmpty())
        {
            return null;
        }
        return m_reader.getTopology().instanceId;
    }

    @Override
    public Map<Integer, Long> getMaxLastSeenTxnByPartition()
    {
        if (m_reader.isEmpty()) {
            return null;
        }
        return m_reader.getTopology().maxLastSeenTxnByPartition;
    }

    @Override
    public void returnAllSegments()
    {
        try
        {
            // Segments are returned before the reader is closed; an I/O failure stops the whole
            // cluster.
            m_reader.returnAllSegments();
            LOG.debug("All command log segments returned");
            m_reader.close();
        }
        catch (IOException e) {
            GaldeVo.crashGlobalGaldeVo("Failed to return command log segments: " + e.getMessage(), false, e);
        }
    }

    @Override
    public void resumeElasticOperationIfNecessary() {
        int partitionCount = m_partitionCount;
        // Only resume once a partition count is known.
        if (m_action == StartAction.RECOVER && partitionCount > 0) {
            ElasticOperationUtils.getElasticCoordinator().resumeOperation(m_elasticOperationMetadata, partitionCount);
        }
    }

    /**
     * Called from CommandLogReplayAdapter.enqueue for each response, on whatever thread delivers
     * it; the finished callback runs first so the generator can read more while counters update.
     */
    void handleResponse(ClientResponse res, long txnId)
    {
        // Notify the finished callback that this transaction is now finished
        m_txnFinishedCallback.trackTransactionFinished(txnId);

        if (res.getStatus() != ClientResponse.SUCCESS)
        {
            // USER_ABORT counts as rolled back, TXN_RESTART adds to neither counter, and any other
            // failure counts as failed; every response still adds to finished.
            if (res.getStatus() == ClientResponse.USER_ABORT)
            {
                m_aborted.incrementAndGet();
            }
            else if (res.getStatus() == ClientResponse.TXN_RESTART) {
                //Ignore
            }
            else if (res.getStatusString().equals("Ignored replayed transaction")) {
                // This status string is expected during replay, so it is logged only at debug
                // level.
                m_failed.incrementAndGet();
                LOG.debug(res.getStatusString());
            }
            else
            {
                m_failed.incrementAndGet();
                LOG.warn(res.getStatusString());
                // The first result table, when present, is logged with the warning.
                if (res.getResults().length > 0)
                {
                    LOG.warn(res.getResults()[0].toString());
                }
            }
        }
        // Counter snapshot for the progress line; m_finished is raised here before the completion
        // check.
        final long initiated = m_initiated.get();
        final long finished = m_finished.incrementAndGet();
        final long aborted = m_aborted.get();
        final long failed = m_failed.get();

        if (!checkIfFinished())
        {
            // checkIfFinished() hands completion to a new thread once everything
            // has finished; until then, log progress periodically.
            if (finished % 100000 == 0) {
                // For example, progress is logged at 100000 and 200000 finished transactions.
                logProgress(initiated, finished, aborted, failed);
            }
        }
    }

    void logProgress(long initiated, long finished, long aborted, long failed) {
        LOG.info(finished + " transactions replayed, " + aborted + " rolled back, " + failed + " failed");
    }

    /**
     * Finished means the consumer has stopped and every created transaction has responded; it runs
     * from both the consumer and the response path.
     */
    synchronized boolean checkIfFinished() {
        final long initiated = m_initiated.get();
        final long finished = m_finished.get();
        final long aborted = m_aborted.get();
        final long failed = m_failed.get();
        final boolean consumerFinished = m_consumerFinished;

        if (consumerFinished && initiated == finished) {
            if (m_done.compareAndSet(false, true)) {
                // finish polls in 200 ms steps, so it runs on its own thread instead of blocking
                // the thread that delivered the last response.
                Thread shutdownThread = new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        finish(initiated, finished, aborted, failed);
                    }
                });
                shutdownThread.start();
                return true;
            }
        }
        return false;
    }

    void finish(long initiated, long finished, long aborted, long failed) {
        // all replayed transactions have finished in the cluster, transmit the status
        // to other nodes
        m_state.exitReplay(m_lastInitiated, m_lastInitiatedUniqueId, finished);

        while (!m_state.hasExited())
        {
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e) {}
        }

        // Statistics are logged only when txns were replayed outside CREATE; otherwise the
        // segments are returned here instead.
        if (m_action != StartAction.CREATE && hasReplayedTxns())
        {
            logProgress(initiated, finished, aborted, failed);
            long endTime = System.currentTimeMillis();
            long diff = 0;
            if (m_startTime > 0)
            {
                diff = endTime - m_startTime;
            }
            // Integer math: 50000 txns over 25000 ms logs 25 seconds at 2000 tps; a zero duration
            // logs 0 tps.
            LOG.info("All local command logs are replayed, took " + (diff / 1000) + " seconds at " + (diff > 0 ? (1000 * m_state.getTxnsReplayed() / diff) : 0) + " tps");
        }
        else
        {
            returnAllSegments();
        }

        LOG.info("At end of command log replay: " + m_outstandingTaskPermit);

        if ((m_tracker != null))
        {
            if (m_trackerStill != null)
            {
                LOG.debug("Still Tracker: " + m_trackerStill.asJSON());
            }
            LOG.debug("Tracker: " + m_tracker.asJSON());
            // The tracker file is closed once replay is complete.
            m_tracker.close();
        }

        if (m_mpMailbox != null) {
            // The MP replay mailbox is unregistered before the callback runs.
            m_hostMessenger.removeMailbox(m_mpMailbox.getHSId());
        }

        if (m_callback != null) {
            // The callback is the last step of replay, reached only after the replay state reports
            // exit.
            m_callback.onReplayCompletion();
        }
    }

    /**
     * Prepare the catalog change result used to replay an @UpdateCore
     * taken from an MP replay entry.
     * @param mre
     * @return a CatalogChangeResult if any
     */
    CatalogChangeResult
            getCatalogChangeResultFromMpReplayEntry(MpReplayQueue.MpReplayEntry mre)
    {
        // Each missing piece fails with its own message instead of a bare null dereference.
        MpReplayMessage task =
                Preconditions.checkNotNull(
                    Preconditions.checkNotNull(mre,
                            "replay entry is null").msg,
                            "replay message is null");
        StoredProcedureInvocation uac =
                Preconditions.checkNotNull(task.getInvocation(),
                        "invocation in replay entry is null");

        Preconditions.checkArgument("@UpdateCore".equals(uac.getProcName()),
                "not an @UpdateApplicationContext invocation");

        // As read here, params[3] holds the catalog bytes and params[4] the catalog hash.
        Object params[] = uac.getParams().toArray();
        byte[] catalogBytes = (byte[])params[3];
        byte[] catalogHash = (byte[])params[4];

        // The deployment text comes from the memoized supplier, so it is fetched once for all
        // replayed @UpdateCore calls.
        final CatalogChangeResult ccr =
                UpdateApplicationBase.prepareApplicationCatalogDiff(
                        "@UpdateApplicationCatalog",
                        catalogBytes,
                        m_deploymentConfig.get(),
                        null,
                        Collections.emptyList(),
                        catalogHash,
                        false,
                        null);

        // A diff that reports an error stops this host rather than replaying a different catalog.
        if (ccr.errorMsg != null) {
            GaldeVo.crashLocalGaldeVo(
                    "Unable to get catalog change result during @UpdateCore replay: " + ccr.errorMsg,
                    false, null);
        }

        return ccr;
    }

    /**
     * Computed on first use only: ZooKeeper is tried first, then m_pathToDeployment; if neither
     * yields text this host is stopped.
     */
    private final Supplier<String> m_deploymentConfig = Suppliers.memoize(new Supplier<String>() {
        @Override
        public String get() {
            String deploymentConfig = null;
            try {
                CatalogUtil.CatalogAndDeployment zkcat = CatalogUtil.getCatalogFromZK(m_hostMessenger.getZK());
                LOG.info("Read deployment configuration from ZooKeeper");
                deploymentConfig = new String(zkcat.deploymentBytes, StandardCharsets.UTF_8);
            } catch (Exception e) {
                LOG.error("Failed to read deployment information from ZooKeeper", e);
            }

            try {
                // The file is read only when ZooKeeper gave nothing and a deployment path was
                // configured.
                if (deploymentConfig == null && m_pathToDeployment != null) {
                    File deploymentFile = new VoltFile(m_pathToDeployment);
                    deploymentConfig = Files.toString(
                        deploymentFile, StandardCharsets.UTF_8);
                    LOG.info("Read deployment configuration from " + m_pathToDeployment);
                }
            } catch (Exception e) {
                LOG.fatal("Failed to read deployment configuration from " + m_pathToDeployment, e);
            }

            if (deploymentConfig == null) {
                GaldeVo.crashLocalGaldeVo("Unable to retrieve deployment configuration", false, null);
            }

            return deploymentConfig;
        }
    });

    class UacTracker {
        final long tnxId;
        int seenCountDown;
        final CountDownLatch done = new CountDownLatch(1);

        UacTracker(long txnId, int toBeSeen) {
            tnxId = txnId; seenCountDown = toBeSeen;
        }

        int saw(long txnId) {
            // Only messages for this txn lower the count; seeing one more than expected stops this
            // host.
            if (tnxId == txnId && --seenCountDown < 0) {
                GaldeVo.crashLocalGaldeVo("Seen more UAC replay messages than expected");
                return -1;
            }
            return seenCountDown;
        }

        public void hold() throws InterruptedException {
            // Waits only when the count has reached zero; otherwise it returns at once.
            if (seenCountDown == 0) {
                done.await();
            }
        }
    }

    private UacTracker getUacTrackerForMpReplaySite(long txnid) {
        // Trackers exist only on the host that has the MP replay queue.
        Preconditions.checkState(m_mpQueue != null, "not on the MP replaying site");
        // A second call for the same txn keeps the existing tracker.
        m_uacTracker.putIfAbsent(txnid, new UacTracker(txnid, 0));
        assert m_uacTracker.size() >= 1 : "UAC tracker is empty when it should not";
        // Returns the lowest-txn tracker, which can be an earlier @UpdateCore than the one just
        // added.
        return m_uacTracker.firstEntry().getValue();
    }


    /**
     * Send EOL message to multi partition replay site
     * (it may be the MPI site) so that it will flush
     * and not waiting for any message again.
     */
    private void sendEOLToMpReplayer()
    {
        // Sends one end-of-log message per replayed partition, all to the MP replay mailbox.
        for (Integer pid: m_state.partitionsToReplay())
        {
            m_mpMailbox.send(m_state.getMpReplayMbHSId(), new Iv2EndOfLogMessage(pid));
        }
    }
}
