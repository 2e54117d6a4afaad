package org.galdevo.e3.consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.galdevo.ExportStatsBase;
import org.galdevo.GaldeVo;
import org.galdevo.e3.E3DataSink;
import org.galdevo.e3.E3ExportDataSource;
import org.galdevo.e3.E3ExportDataSourceReader;
import org.galdevo.e3.E3Target;

/**
 * Reads from one or more topics, optionally as a coordinated consumer
 * sharing reader IDs with other proxies. Consumer proxy offers an asynchronous
 * polling operation that returns blocks of data when available.
 * Topics are polled according to the order they were assigned and the position in
 * the polling order is updated after each poll to give priority to each topic on
 * successive polls.
 * Polling can be canceled by calling the <i>cancelPoll</i> method, which will prompt
 * the callback to be invoked with the current partitions.
 * Poll callbacks, including cancel poll callbacks, will be scheduled by the
 * supplied executor.
 */
public class ConsumerProxy implements E3DataSink {
    // Consider making one per client type
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");
    // Shared timeout runner
    private static final ScheduledThreadPoolExecutor s_timeoutExecutor;
    static {
        // TODO: figure out how to clean these...
        s_timeoutExecutor = CoreUtils.getScheduledThreadPoolExecutor("ConsumerProxy Timeouts", 1, 512 * 1024);
    }
    // Values to express that no timeout should be used
    private static final long INFINITE_POLL_TIMEOUT = Long.MAX_VALUE;
    // Default values for polling timeout and tuple count
    private static final long POLL_TIMEOUT_DEFAULT = INFINITE_POLL_TIMEOUT;
    /**
     * Settings are read once, at class load. Each proxy copies them when it is constructed, so
     * later changes to the static fields do not reach existing proxies.
     */
    private static final String POLL_TIMEOUT_OPTION = "E3_POLL_TIMEOUT";
    private static volatile long s_pollTimeout;
    private static final int MIN_TUPLES_DEFAULT = 1;
    private static final int MAX_TUPLES_DEFAULT = 8192;
    private static final String MIN_TUPLES_OPTION = "E3_MIN_TUPLES";
    private static final String MAX_TUPLES_OPTION = "E3_MAX_TUPLES";
    private static volatile int s_minTuples;
    private static volatile int s_maxTuples;
    static {
        // Try to read the default polling timeout
        try {
            // Long.getLong returns the default when the property is absent or not a number. The
            // catch covers failures in reading the property at all.
            s_pollTimeout = Long.getLong(POLL_TIMEOUT_OPTION, POLL_TIMEOUT_DEFAULT);
        } catch(Exception ex) {
            exportLog.error("Failed to read system property " + POLL_TIMEOUT_OPTION + ", using default", ex);
            s_pollTimeout = POLL_TIMEOUT_DEFAULT;
        }
        // Try to read the min tuples to be returned per poll
        try {
            s_minTuples = Integer.getInteger(MIN_TUPLES_OPTION, MIN_TUPLES_DEFAULT);
        } catch(Exception ex) {
            exportLog.error("Failed to read system property " + MIN_TUPLES_OPTION + ", using default", ex);
            s_minTuples = MIN_TUPLES_DEFAULT;
        }
        // Try to read the max tuples to be returned per poll
        try {
            s_maxTuples = Integer.getInteger(MAX_TUPLES_OPTION, MAX_TUPLES_DEFAULT);
        } catch(Exception ex) {
            exportLog.error("Failed to read system property " + MAX_TUPLES_OPTION + ", using default", ex);
            s_maxTuples = MAX_TUPLES_DEFAULT;
        }
    }
    /**
     * Per-instance snapshot of the class-wide settings. The constructor validates this snapshot.
     */
    private volatile long m_pollTimeout = s_pollTimeout;
    private volatile int m_minTuples = s_minTuples;
    private volatile int m_maxTuples = s_maxTuples;
    private volatile ThreadPoolExecutor m_es; // Updated by setExecutor
    // Proxy name used to derive the reader IDs
    private final String m_clientId;
    /**
     * Guarded by this object's monitor, like m_topics, m_pollResult and m_timeout.
     */
    private Map<TopicPartition, E3ExportDataSourceReader> m_readers = new HashMap<>();
    // Mirrors the key set of m_readers, in polling order
    private final LinkedList<TopicPartition> m_topics = new LinkedList<>();
    // Callback and its timeout handle
    private volatile PollCallback m_cb;
    /**
     * Set only while a timeout is scheduled for the current poll. finishPoll clears it without
     * cancelling the task, so a timeout from an earlier poll can still fire; the poll ID tells it
     * apart.
     */
    private ScheduledFuture<?> m_timeout;
    // Helper to determine if we're currently performing a poll
    private boolean isPolling() {
        return this.m_cb != null;
    }
    // Helper to determine if a timeout can be scheduled for the current poll
    private boolean canTimeout() {
        // At most one timeout per poll. An infinite timeout never schedules one.
        return (m_timeout == null && m_pollTimeout != INFINITE_POLL_TIMEOUT);
    }
    // Current poll result
    private PollResult m_pollResult;
    // Poll ID -- incremented to mark the current poll.
    // Any timeouts that see an older poll ID will be ignored.
    private AtomicLong m_pollId = new AtomicLong(0);
    // Whether or not this proxy should coordinate with others on
    // the same reader ID.
    private volatile boolean m_isCoordinated = false;

    /**
     * clientId is the prefix of every reader ID this proxy opens. Proxies with the same clientId
     * share reader IDs.
     */
    public ConsumerProxy(String clientId, ThreadPoolExecutor es, boolean isCoordinated) {
        m_clientId = clientId;

        if (es == null) {
            throw new IllegalArgumentException("No executor");
        }
        m_es = es;

        m_isCoordinated = isCoordinated;

        if (exportLog.isDebugEnabled()) {
            String sTimeout = (m_pollTimeout == INFINITE_POLL_TIMEOUT ? "infinite " : String.format("%sms", m_pollTimeout));
            exportLog.debug("Created ConsumerProxy with timeout: "
                            + sTimeout
                            + ", min tuples: " + m_minTuples
                            + ", max tuples: " + m_maxTuples);
        }

        // With no timeout, a poll completes only on reaching min tuples or on a DRAINED partition.
        // A min above 1 could leave a single trailing row waiting forever, so startup stops here
        // instead.
        if (m_pollTimeout == INFINITE_POLL_TIMEOUT && m_minTuples > 1) {
            GaldeVo.crashLocalGaldeVo("ConsumerProxy uses an infinite timeout " +
                                    "and a min tuples value > 1, " +
                                    " export rows may never be exported.");
        }

        // A poll stops adding blocks once max tuples is reached. A min above max could then only
        // be met by a timeout.
        if (m_maxTuples < m_minTuples) {
            GaldeVo.crashLocalGaldeVo("Max tuples < min tuples.");
        }
    }

    public String getId() {
        return m_clientId;
    }

    // Shutdown flag
    private volatile boolean m_shutdown;

    /**
     * Shuts down the consumer proxy and unassigns all its topics.
     */
    public void shutdown() {
        // Set before taking the monitor. Queued poll, cancel and timeout tasks check it under the
        // monitor and unassign instead of polling.
        m_shutdown = true;
        synchronized(this) {
            // If we're not polling we can clear it ourselves
            // otherwise this will be cleared when finishing the
            // scheduled poll.
            if (!isPolling()) this.unassignAll();
        }
    }

    public boolean isShutdown() {
        return m_shutdown;
    }

    // Get the executor currently assigned to the proxy.
    public ExecutorService getExecutor() {
        return m_es;
    }
    
    // Throws if the E3Target is running
    public synchronized void setExecutor(ThreadPoolExecutor es, E3Target from) {
        // Synchronize updating the executor and the result check
        if (from.isRunning()) {
            // The check and the swap happen under the monitor. Tasks already submitted to the old
            // executor still run there.
            throw new IllegalStateException("Cannot update ExecutorService " + this);
        }
        m_es = es;
    }

    public boolean isCoordinated() {
        return m_isCoordinated;
    }

    // Determines if this proxy should treat its allocated readers as
    // coordinated consumers who cooperate in a group speculatively
    // reserving tuple blocks
    public synchronized void setCoordinated(boolean isCoordinated) {
        // Also applies to readers opened later, because assign passes m_isCoordinated to
        // openForRead.
        m_isCoordinated = isCoordinated;
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            reader.setCoordinated(m_isCoordinated);
        }
        if (exportLog.isDebugEnabled()) {
            if (!m_readers.isEmpty()) {
                exportLog.debug("Set " + m_readers.size() + " readers coordination to " + m_isCoordinated);
            }
        }
    }

    private String getTopicReaderId(TopicPartition topic) {
        // For client "c1", the ID is "c1:" followed by the topic's string form.
        return m_clientId + ":" + topic.toString();
    }

    /**
     * Throws for a topic not assigned to this proxy. It does not check the poll state, so it may
     * run while a poll is outstanding.
     */
    public synchronized void ack(TopicPartition topic,
                                 long seq,
                                 long commit,
                                 long commitSph,
                                 long startTimestamp) {
        E3ExportDataSourceReader reader = m_readers.get(topic);
        if (reader == null) {
            throw new IllegalArgumentException("No reader for topic " + topic);
        }
        reader.localAck(seq, commit, commitSph, startTimestamp);
    }

    public synchronized void rewind(TopicPartition topic, long seq) {
        E3ExportDataSourceReader reader = m_readers.get(topic);
        if (reader == null) {
            throw new IllegalArgumentException("No reader for topic " + topic);
        }
        reader.rewind(seq);
    }
    
    /**
     * Assign topic to consumer proxy
     * @param source to be assigned
     * @throws java.io.IOException
     */
    public synchronized void assign(E3ExportDataSource source) throws IOException {
        // The key is table name plus partition ID. isAssigned(E3ExportDataSource) must build it
        // the same way.
        TopicPartition topic = new TopicPartition(source.getTableName(), source.getPartitionId());

        // Assignment changes only between polls, so the topics polled and the result built for one
        // poll stay consistent.
        if (isPolling()) {
            throw new IllegalStateException("Cannot assign " + topic + " when consumer proxy " + m_clientId + " is polling");
        }

        if (m_readers.containsKey(topic)) {
            throw new IllegalStateException("Consumer proxy " + m_clientId + " is already assigned to topic " + topic);
        }

        String readerId = getTopicReaderId(topic);
        // The reader is opened before either collection is updated. If openForRead throws, nothing
        // is recorded.
        E3ExportDataSourceReader reader = source.openForRead(readerId, m_isCoordinated, this);
        // Could assert if this is not true since we check for the topic above
        m_topics.addLast(topic);
        m_readers.put(topic, reader);
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Consumer proxy " + m_clientId + " is assigned to " + topic);
        }
    }

    public synchronized void unassign(TopicPartition topic) throws IOException {
        if (isPolling()) {
            throw new IllegalStateException("Cannot unassign " + topic + " when consumer proxy " + m_clientId + " is polling");
        }
        // Both collections are updated before close. An IOException from close still leaves the
        // topic unassigned.
        E3ExportDataSourceReader reader = m_readers.remove(topic);
        if (reader == null) {
            throw new IllegalStateException("Consumer proxy " + m_clientId +
                    " is not assigned to topic " + topic);
        }
        // Should not fail since we found the topic above
        m_topics.remove(topic);
        reader.close();
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Topic " + topic + " unassigned from consumer proxy " + m_clientId);
        }
    }



    public synchronized void unassignAll() {
        // Iterates a copy because unassign removes from m_topics. A failure on one topic is logged
        // and the rest are still unassigned.
        Set<TopicPartition> topics = getAssigned();
        for (TopicPartition topic : topics) {
            try {
                unassign(topic);
            } catch (Exception e) {
                exportLog.error("Failed to unassign topic " + topic + " from from consumer proxy " + m_clientId, e);
            }
        }
    }



    public synchronized Set<TopicPartition> getAssigned() {
        // A new set on each call; the polling order is not preserved.
        Set<TopicPartition> topics = new HashSet<>();
        topics.addAll(m_topics);
        return topics;
    }



    public synchronized boolean isAssigned(E3ExportDataSource source) {
        TopicPartition topic = new TopicPartition(source.getTableName(), source.getPartitionId());
        return isAssigned(topic);
    }



    public synchronized boolean isAssigned(TopicPartition topic) {
        return m_readers.containsKey(topic);
    }

    /**
     * Returns a stats row for every reader this proxy is associated with.
     */
    public synchronized List<ExportStatsBase.ExportStatsRow> getStats(boolean interval, String targetName) {
        ArrayList<ExportStatsBase.ExportStatsRow> stats = new ArrayList<>();
        for (E3ExportDataSourceReader reader : m_readers.values()) {
            stats.add(reader.getStatsRow(interval, targetName));
        }
        return stats;
    }

    /**
     * Only one poll may be outstanding. Its callback runs once, on the executor. If the proxy is
     * shut down, the callback is never invoked.
     */
    public synchronized void poll(PollCallback cb) {

        if (m_cb != null) {
            throw new IllegalStateException("Reentrant poll on " + m_clientId);
        }

        if (isShutdown()) {
            exportLog.info(m_clientId + " ignoring poll() on shutdown");
            m_cb = null;
            unassignAll();
            return;
        }

        // A new poll ID makes any timeout scheduled for an earlier poll stale.
        m_pollId.incrementAndGet();

        m_cb = cb;
        m_pollResult = new PollResult();

        // The first attempt runs on the executor, so poll returns without reading any data.
        runImmediatePoll("INITIAL");
    }

    /**
     * Delivers whatever the current poll has gathered so far. This may be fewer than min tuples,
     * or none.
     */
    public void cancelPoll() {
        m_es.execute(new Runnable() {
            @Override
            public void run() {
                PollResult result = null;
                PollCallback cb = null;
                synchronized (ConsumerProxy.this) {
                    if (isShutdown()) {
                        unassignAll();
                        return;
                    }

                    if (m_cb == null) {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug("Ignoring spurious cancel poll on " + m_clientId);
                        }
                        return;
                    }

                    if (exportLog.isTraceEnabled()) {
                        exportLog.trace("Running cancel poll on " + m_clientId);
                    }

                    // Captured before finishPoll clears the fields.
                    result = m_pollResult;
                    cb = m_cb;
                    finishPoll();
                }
                try {
                    if (cb != null) {
                        assert(result != null);
                        // Invoked after the monitor is released, so a slow callback does not hold
                        // up other tasks on this proxy, and the callback can start the next poll.
                        cb.onPollCompleted(result, null);
                    }
                } catch (Exception ex) {
                    exportLog.error("Proxy " + m_clientId + " failed executing polling callback", ex);
                }
            }
        });
    }

    @Override
    public void onData(long startSeqNo, long lastSeqNo) {
        if (exportLog.isTraceEnabled()) {
            // Sequence numbers are inclusive: start 10 and last 14 give 5 tuples.
            long tupleCount = 1 + lastSeqNo - startSeqNo;
            exportLog.trace(tupleCount + " tuples have become available");
        }
        // Only schedules a re-poll. It is ignored when no poll is outstanding.
        runImmediatePoll("ON DATA");
    }

    @Override
    public void resumePolling() {
        runImmediatePoll("RESUME POLLING");
    }

    /*
     * Called from:
     * 1. ConsumerProxy.poll
     * 2. ConsumerProxy.onData
     * 3. ConsumerProxy.resumePolling
     */
    private void runImmediatePoll(final String what) {
        // Every pass adds to the same m_pollResult, so tuples accumulate over wakeups until a
        // completion condition holds.
        m_es.execute(new Runnable() {
            @Override
            public void run() {
                Exception lastException = null;
                PollResult result = null;
                PollCallback cb = null;
                synchronized(ConsumerProxy.this) {
                    if (isShutdown()) {
                        unassignAll();
                        return;
                    }

                    // Wakeups from readers arrive whether or not a poll is outstanding.
                    if (m_cb == null) {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug("Ignoring spurious " + what + " poll on " + m_clientId);
                        }
                        return;
                    }

                    if (exportLog.isTraceEnabled()) {
                        exportLog.trace("Running " + what + " poll on " + m_clientId);
                    }

                    try {
                        pollTopics();
                        // The count includes tuples gathered in earlier passes of this poll.
                        long tupleCount = m_pollResult.getTupleCount();
                        boolean hasDrained = m_pollResult.hasDrainedResult();
                        // Run timeout unless we get the minimum amount of tuples
                        // or a DRAINED result
                        if (tupleCount < m_minTuples && !hasDrained) {
                        	// If a timeout is already scheduled, or the timeout is infinite, the
                        	// poll waits for the next onData or resumePolling.
                        	if(canTimeout()) {
	                            if (exportLog.isTraceEnabled()) {
	                                exportLog.trace("Run timeout on " + m_clientId + " with " + tupleCount + " tuples");
	                            }
	                            runTimeout();
	                        } else {
	                            if (exportLog.isTraceEnabled()) {
	                                exportLog.trace("Wait for data on " + m_clientId + " with " + tupleCount + " tuples");
	                            }
	                        }
                        } else {
                            if (exportLog.isTraceEnabled()) {
                                exportLog.trace("Completed " + what + " poll on " + m_clientId
                                              + " with " + tupleCount + " tuples and drained source: " + hasDrained);
                            }
                            result = m_pollResult;
                            cb = m_cb;
                            finishPoll();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        exportLog.error("Proxy " + m_clientId + " failed " + what + " polling readers", ex);
                        lastException = ex;
                        // On failure the result stays null, the callback receives the exception,
                        // and finally ends the poll.
                        cb = m_cb;
                    } finally {
                        if (lastException != null) {
                            finishPoll();
                        }
                    }
                }
                try {
                    if (cb != null) {
                        cb.onPollCompleted(result, lastException);
                    }
                } catch (Exception ex) {
                    exportLog.error("Proxy " + m_clientId + " failed executing polling callback", ex);
                }
            }
        });
    }

    /*
     * Called from:
     * 1. ConsumerProxy.runImmediatePoll
     */
    private void runTimeout() {
        // canTimeout guards the caller, so this fires only if the one-per-poll rule is broken.
        if (m_timeout != null) {
            throw new IllegalStateException("Reentrant scheduling of timeout runner");
        }

        // Captured now so the task can tell whether the poll it was scheduled for is still
        // current.
        final long pollId = m_pollId.get();
        // The shared single-thread scheduler only hands off to the proxy's executor. Reader
        // polling never runs on it.
        m_timeout = s_timeoutExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized(ConsumerProxy.this) {
                    if (isShutdown()) {
                        unassignAll();
                        return;
                    }
                    runTimeoutCompletion(pollId);
                }
            }
        }, m_pollTimeout, TimeUnit.MILLISECONDS);
    }

    /*
     * Called from:
     * 1. ConsumerProxy.runTimeout
     */
    private void runTimeoutCompletion(final long expectedPollId) {
        m_es.execute(new Runnable() {
            @Override
            public void run() {
                Exception lastException = null;
                PollResult result = null;
                PollCallback cb = null;
                synchronized(ConsumerProxy.this) {
                    if (exportLog.isTraceEnabled()) {
                        exportLog.trace("Timeout completion on " + m_clientId);
                    }
                    // The poll already completed or was cancelled.
                    if (m_cb == null) {
                        return;
                    }
                    long curPollId = m_pollId.get();
                    // A newer poll started after this timeout was scheduled.
                    if (curPollId != expectedPollId) {
                        // New poll has been run since we scheduled this
                        if (exportLog.isTraceEnabled()) {
                            exportLog.trace("Proxy " + m_clientId + " ignoring stale timeout");
                        }
                        return;
                    }
                    if (exportLog.isTraceEnabled()) {
                        exportLog.trace("Proxy " + m_clientId + " running timeout");
                    }
                    try {
                        // Last pass for this poll. The result is delivered whatever its count,
                        // even zero.
                        pollTopics();
                        long tupleCount = m_pollResult.getTupleCount();
                        result = m_pollResult;
                        cb = m_cb;
                        if (exportLog.isTraceEnabled()) {
                            exportLog.trace("Completed timeout poll on " + m_clientId + " with " + tupleCount + " tuples");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        exportLog.error("Proxy " + m_clientId + " failed polling readers", ex);
                        lastException = ex;
                        cb = m_cb;
                    } finally {
                        // A timeout always ends the poll, whether it succeeded or failed.
                        finishPoll();
                    }
                }
                try {
                    if (cb != null) {
                        cb.onPollCompleted(result, lastException);
                    }
                } catch (Exception ex) {
                    exportLog.error("Proxy " + m_clientId + " failed executing polling callback", ex);
                }
            }
        });
    }

    /*
     * Called from:
     * 1. ConsumerProxy.runImmediatePoll
     * 2. ConsumerProxy.runTimeoutCompletion
     * 3. ConsumerProxy.cancelPoll
     */
    private void finishPoll() {
        // Clearing m_cb is what isPolling checks. It permits assign, unassign and the next poll.
        m_cb = null;
        m_pollResult = null;
        m_timeout = null;
    }

    /*
     * Called from:
     * 1. ConsumerProxy.runImmediatePoll
     * 2. ConsumerProxy.runTimeoutCompletion
     */
    private void pollTopics() throws IOException {
        // Round-robin over m_topics. Each pass polls every topic once, and passes repeat while any
        // topic returned a block. Polled topics move to the back, so after an early return the
        // next call starts with topics not yet reached. Example: topics A, B, C with max 100. A
        // gives 60, then B gives 50, making 110. B is rewound, and the order becomes C, A, B.
        assert(m_pollResult != null);
        LinkedList<TopicPartition> polledTopics = new LinkedList<>();
        boolean polledBlocks;
        // Starts from tuples already in the result, so max applies to the whole poll across passes
        // and wakeups.
        long tupleCount = m_pollResult.getTupleCount();
        try {
            do {
                polledBlocks = false;
                assert(polledTopics.isEmpty() == true);
                do {
                    // With no topics assigned, removeFirst throws NoSuchElementException and the
                    // poll completes with that exception.
                    TopicPartition topic = m_topics.removeFirst();
                    polledTopics.addLast(topic);
                    // Get the next reader and poll it
                    E3ExportDataSourceReader reader = m_readers.get(topic);
                    assert(reader != null);
                    // Created on a topic's first visit and reused for the rest of the poll.
                    if (!m_pollResult.containsKey(topic)) {
                        m_pollResult.put(topic, new PollPartitionResult());
                    }
                    PollPartitionResult pr = m_pollResult.get(topic);
                    assert(pr != null);
                    if (exportLog.isTraceEnabled()) {
                        exportLog.trace("poll reader: " + reader + " (status: " + pr.getStatus() + ")");
                    }
                    Pair<PollStatus, PollBlock> poll = reader.poll();
                    PollBlock block = poll.getSecond();
                    if (block != null) {
                        assert(poll.getFirst() == PollStatus.OK);
                        // A partition that has returned data reports OK with no gap.
                        pr.setStatus(PollStatus.OK);
                        pr.setGap(null);
                        tupleCount += block.getTupleCount();
                        if (tupleCount >= m_maxTuples) {
                            // A block that alone reaches max is kept whole, so the poll still
                            // makes progress. The result then exceeds max.
                            if (block.getTupleCount() >= m_maxTuples) {
                                // TODO: truncate the poll block a smaller
                                //   size (but at least m_maxTuples), split the
                                //   remaining tuples into a new poll block and
                                //   preserve them in the reader.
                                //   Temporarily just issue a warning
                                exportLog.warn("Export block [" + block.startSeqNo() + ", " + block.lastSequenceNumber()
                                        + "] exceeds the configured max tuples (" + m_maxTuples + ")");
                                pr.addBlock(block);
                            } else {
                                if (exportLog.isTraceEnabled()) {
                                    exportLog.warn("Max tuples exceeded, rewind export block" +
                                            " [" + block.startSeqNo() + ", " + block.lastSequenceNumber() + "]");
                                }
                                // The buffer is released and the reader rewound to the block's
                                // first sequence number, so a later poll delivers these tuples.
                                block.discard();
                                reader.rewind(block.startSeqNo());
                            }
                            // Ends the poll here, even if some topics were not polled in this
                            // pass.
                            return;
                        }
                        pr.addBlock(block);
                        polledBlocks = true;
                    } else if (poll.getFirst() != PollStatus.OK && !pr.hasBlocks()) {
                        // Only save the status if the partition result has no
                        // blocks and the result returned is non-OK
                        pr.setStatus(poll.getFirst());
                        // A non-OK status is kept only while the partition has no blocks. A GAP
                        // status also records the reader's gap range.
                        if (pr.getStatus() == PollStatus.GAP) {
                            pr.setGap(reader.getGap());
                        }
                    }
                } while (m_topics.isEmpty() == false);
                // End of a full pass. All topics are back in rotation order.
                m_topics.addAll(polledTopics);
                polledTopics.clear();
            } while(polledBlocks == true);
        } finally {
            // If we break early (we hit the export max, or encountered an
            // exception of some sort) restore the current state of the polled
            // topic list. It's possible then that we will re-poll readers in
            // the next round.
            m_topics.addAll(polledTopics);
            if (exportLog.isTraceEnabled()) {
                exportLog.trace("m_topics: " + m_topics);
            }
        }
    }
}
