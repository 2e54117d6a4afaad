/*
 * Tracks one consumer's position in one export stream partition. It hands out queued blocks in
 * sequence-number order, stops on gaps, and frees blocks once they are acknowledged. poll()
 * returns the block holding the next unpolled seqNo and moves that cursor past it. localAck() and
 * onRemoteAck() release bytes up to an acked seqNo, update the durable cursor and, when
 * coordinated, forward the commit to the messenger. rewind() moves the cursor back, and
 * releaseGap() skips it forward to the first queued block. The poll cursor, the released and
 * committed seqNos and the gap are shared state, changed under the instance monitor; latency
 * counters filled by localAck() are read and reset by getStatsRow().
 */
package org.galdevo.e3;

import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Range;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.EstTime;
import org.voltcore.utils.Pair;
import org.voltcore.utils.RateLimitedLogger;
import org.galdevo.ExportStatsBase;
import org.galdevo.GaldeVo;
import org.galdevo.e3.consumer.PollBlock;
import org.galdevo.e3.consumer.PollStatus;
import org.galdevo.e3.consumer.TopicPartition;
import org.galdevo.export.ExportManagerInterface;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.export.StreamBlock;
import org.galdevo.utils.DurableCursor;

/**
 * Acts as a messenger end point, receiving remote acks, and as a data sink that relays data and
 * resume-polling notices to an optional client sink.
 */
public class E3ExportDataSourceReader implements E3MessengerEndPoint, E3DataSink {

    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    /**
     * These loggers are built with a one-minute period, which throttles messages that poll() may
     * emit on every call.
     */
    private static final RateLimitedLogger exportLogLimitedDebug = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1),
            exportLog, Level.DEBUG);
    private static final RateLimitedLogger exportLogLimitedInfo = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1),
            exportLog, Level.INFO);
    private static final RateLimitedLogger exportLogLimitedWarn = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1),
            exportLog, Level.WARN);

    private final String m_readerId;
    private final E3ExportDataSource m_eds;
    private final E3StreamBlockQueueReader m_sbqReader;
    private final TopicPartition m_topic;
    private final E3DataSink m_clientDataSink;

    private volatile boolean m_isClosed = false;
    private volatile boolean m_isCoordinated = false;
    /**
     * Missing seqNo range found by the latest poll; null means not blocked. Each poll starts by
     * clearing it, and a gap release clears it too.
     */
    private Range<Long> m_gap = null;
    /**
     * Next seqNo that poll() will hand out. It is kept above m_lastReleasedSeqNo by
     * setLastReleasedSeqNo, rewind and releaseExportBytes.
     */
    private AtomicLong m_firstUnpolledSeqNo = new AtomicLong(1);
    /**
     * Highest seqNo whose bytes were released; releaseExportBytes ignores acks at or below it.
     */
    private volatile long m_lastReleasedSeqNo = 0;
    /**
     * Last committed seqNo seen in an ack. forwardLastCommittedSequenceNumber sends it, and it
     * stays 0 until a commit arrives.
     */
    private volatile long m_lastCommittedSeqNo = 0;
    /**
     * Starting point installed from the coordinator when a non-leader replica gains mastership; 0
     * means none is installed yet.
     */
    private volatile long m_safePoint = 0;
    /**
     * Durable cursor slot, looked up on first use and cleared on close.
     */
    private volatile Integer m_cursorSlot = null;

    /**
     * Latest block timestamp among released blocks; it is only ever raised.
     */
    private long m_lastAckedTimestamp = 0;
    /**
     * Running average over acks in the current interval; m_maxLatency tracks the highest such
     * average, not the slowest single ack.
     */
    private long m_averageLatency = 0;
    private long m_maxLatency = 0;

    /**
     * Interval counters; getStatsRow(true) folds them into the overall totals and then zeroes
     * them.
     */
    private long m_blocksSentSinceClear = 0;
    private long m_totalLatencySinceClearInMS = 0;

    private long m_overallBlocksSent = 0;
    private long m_overallLatencyInMS = 0;
    private long m_overallMaxLatency = 0;

    /**
     * Commit value meaning the ack carries no commit, so the durable cursor update and ack
     * forwarding are skipped.
     */
    private static final long NULL_COMMITTED_SEQNO = -1;

    public E3ExportDataSourceReader(String readerId, E3ExportDataSource eds, E3StreamBlockQueueReader sbqReader, boolean isCoordinated) {
        this(readerId, eds, sbqReader, isCoordinated, null);
    }

    public E3ExportDataSourceReader(String readerId, E3ExportDataSource eds, E3StreamBlockQueueReader sbqReader,
            boolean isCoordinated, E3DataSink clientDataSink) {
        m_readerId = readerId;
        m_eds = eds;
        m_sbqReader = sbqReader;
        m_isCoordinated = isCoordinated;
        m_topic = new TopicPartition(eds.getTableName(), eds.getPartitionId());
        m_clientDataSink = clientDataSink;

        // Polling starts right after the released seqNo, e.g. an initial released seqNo of 100
        // makes the first poll look for 101.
        m_lastReleasedSeqNo = eds.getInitialReleasedSeqNo();
        m_firstUnpolledSeqNo.set(m_lastReleasedSeqNo + 1);
    }

    @Override
    public String getId() {
        return m_readerId;
    }

    public TopicPartition getTopic() {
        return m_topic;
    }

    @Override
    public int getPartitionId() {
        return m_eds.getPartitionId();
    }

    /**
     * Only moves forward, so a smaller value is logged and ignored. Moving it resets the poll
     * cursor even if that cursor had already gone further: with the cursor at 200, setting 150
     * makes polling restart at 151.
     */
    public synchronized void setLastReleasedSeqNo(long lastReleasedSeqNo) {
        if (lastReleasedSeqNo < m_lastReleasedSeqNo) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " ignores lastReleasedSeqno: " + lastReleasedSeqNo + ", current: " + m_lastReleasedSeqNo);
            }
            return;
        }
        m_lastReleasedSeqNo = lastReleasedSeqNo;
        // polling resumes right after the last released seqNo
        m_firstUnpolledSeqNo.set(m_lastReleasedSeqNo + 1);
    }

    public long getLastReleasedSeqNo() {
        return m_lastReleasedSeqNo;
    }

    public boolean isCoordinated() {
        return m_isCoordinated;
    }

    public void setCoordinated(boolean isCoordinated) {
        m_isCoordinated = isCoordinated;
    }

    public void close() throws IOException {
        /*
         * Closes the block queue reader and removes this reader from the data
         * source. Safe to call twice.
         */
        synchronized (this) {
            if (m_isClosed) {
                exportLog.warn(this + " is already closed");
                return;
            }
            m_isClosed = true;
            m_sbqReader.close();
            m_cursorSlot = null;
        }
        // Runs after the monitor is released, and a second close has already returned above, so
        // the reader is removed only once.
        m_eds.removeReader(m_readerId);
    }

    /**
     * In interval mode, returns the current interval's average and max, then adds its counters to
     * the totals and resets them. Otherwise it averages over the interval and the totals together:
     * 3 blocks taking 300 ms plus 7 blocks taking 700 ms gives 1000 / 10 = 100 ms.
     */
    public synchronized ExportStatsBase.ExportStatsRow getStatsRow(boolean interval, String targetName) {

        // Carry the interval max into the overall max before an interval reset can zero it.
        if (m_maxLatency > m_overallMaxLatency) {
            m_overallMaxLatency = m_maxLatency;
        }

        long avgLatency;
        long maxLatency;

        if (interval) {
        // Get the statistics for the current interval and then reset.
            avgLatency = m_averageLatency;
            maxLatency = m_maxLatency;

            // Before overwriting the stats, add them to the total stats.
            m_overallBlocksSent += m_blocksSentSinceClear;
            m_overallLatencyInMS += m_totalLatencySinceClearInMS;

            m_blocksSentSinceClear = 0;
            m_totalLatencySinceClearInMS = 0;
            m_maxLatency = 0;
            m_averageLatency = 0;
        } else {
        // Report statistics since start of time.
            if ((m_blocksSentSinceClear + m_overallBlocksSent) > 0) {
                avgLatency =
                        (m_totalLatencySinceClearInMS + m_overallLatencyInMS) / (m_blocksSentSinceClear + m_overallBlocksSent);
            } else {
                avgLatency = 0;
            }
        
            maxLatency = m_overallMaxLatency;
        }

        // actively exporting if connector is defined
        boolean isTargetEnabled = !StringUtils.isEmpty(targetName);
        // Reported as exporting only when this host leads the partition and a target name is set.
        String exportingRole = m_eds.getCoordinator().isPartitionLeader() && isTargetEnabled ? "TRUE" : "FALSE";

        long tupleCount = m_eds.getTupleCount();
        // Rows counted but not yet released, e.g. 1000 tuples with 940 released gives 60.
        int tuplesPending = (int)(tupleCount - m_lastReleasedSeqNo);

        E3ExportDataSource.StreamStatus status = isBlocked() ? E3ExportDataSource.StreamStatus.BLOCKED : m_eds.getStatus();
        long gapQueue = 0;
        // Size of the blocking gap, counted inclusively from its lower endpoint to its end(), e.g.
        // 101 through 150 gives 50.
        if (isBlocked()) {
            assert m_gap != null;
            gapQueue = ExportSequenceNumberTracker.end(m_gap) - m_gap.lowerEndpoint() + 1;
        }

        return new ExportStatsBase.ExportStatsRow(
                m_eds.getPartitionId(),
                m_eds.getSiteId(),
                m_eds.getTableName(),
                targetName,
                exportingRole,
                tupleCount,
                tuplesPending,
                m_eds.getLastQueuedTimestamp(),
                m_lastAckedTimestamp,
                avgLatency,
                maxLatency,
                gapQueue,
                status.toString());
    }

    /** Polling support */

    public synchronized Pair<PollStatus, PollBlock> poll() throws IOException {
        // Checks run in order: closed, then a drained dangling source, then mastership, then the
        // block scan. The gap from any earlier poll is dropped first, so a reader counts as
        // blocked only until its next poll.
        m_gap = null;
        if (m_isClosed) {
            if (exportLog.isDebugEnabled()) {
                exportLogLimitedDebug.log(this + " polled when closed", EstTime.currentTimeMillis());
            }
            return new Pair<>(PollStatus.CLOSED, null);
        }

        // A source that has left the catalog and has no queued blocks is finished, so DRAINED is
        // returned instead of OK.
        if (isDanglingDrained()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " drained a dangling source");
            }
            return new Pair<>(PollStatus.DRAINED, null);
        }

        long firstUnpolledSeqNo = m_firstUnpolledSeqNo.get();

        if (m_isCoordinated) {

            // The coordinator decides whether this host may export the seqNo at the cursor; the
            // second value is used as the safe point.
            Pair<Boolean, Long> mastership = m_eds.getCoordinator().canExport(firstUnpolledSeqNo);

            if (! mastership.getFirst()) {
                if (exportLog.isDebugEnabled()) {
                    exportLogLimitedDebug.log(this + " is not master for " + firstUnpolledSeqNo, EstTime.currentTimeMillis());
                }

                // reset the safe point so it is installed again on regaining mastership
                m_safePoint = 0;
                return new Pair<>(PollStatus.NOT_MASTER, null);

            }
            else if ((! m_eds.getCoordinator().isPartitionLeader())
                    && m_safePoint == 0) {
                // install a starting safePoint.
                m_safePoint = mastership.getSecond();
                // Installed once per mastership: m_safePoint stays nonzero until a NOT_MASTER
                // result resets it.
                exportLog.info("Replica host " + m_eds.getCoordinator().getHostId() + " fills gap until safe point "
                        + m_safePoint);
            }
        }

        try {
            StreamBlock unpolledBlock = null;

            Iterator<StreamBlock> iter = m_sbqReader.iterator();
            // Blocks that end before the cursor were polled but not yet released, so they are
            // skipped. The first remaining block either contains the cursor or starts past it. For
            // example, with the cursor at 101, a block [1,100] is skipped, and a next block
            // [121,200] yields the gap [101,120].
            while (iter.hasNext()) {

                StreamBlock block = iter.next();

                if (firstUnpolledSeqNo < block.startSequenceNumber()
                        || firstUnpolledSeqNo > block.lastSequenceNumber()) {

                    if (firstUnpolledSeqNo > block.lastSequenceNumber()) {
                        continue;
                    }

                    assert m_eds.getCoordinator().isPartitionLeader() : "only partition leaders should hit gaps";

                    // canonical() turns the closed range into its closed-open form over longs,
                    // e.g. [101,120] becomes [101,121).
                    m_gap = Range.closed(firstUnpolledSeqNo, block.startSequenceNumber() - 1).canonical(DiscreteDomain.longs());

                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + " blocked on gap: " + m_gap);
                    }

                    return new Pair<>(PollStatus.GAP, null);
                }

                // The whole block is returned from its own start, even when the cursor sits inside
                // it after a rewind.
                unpolledBlock = block;
                break;
            }

            if (unpolledBlock == null) {
                // No block contains or follows the cursor, so there is nothing new to hand out
                // yet.
                return new Pair<>(PollStatus.OK, null);
            }

            PollBlock pb = new PollBlock(unpolledBlock.unreleasedContainer(),
                    unpolledBlock.startSequenceNumber(),
                    unpolledBlock.lastSequenceNumber(),
                    unpolledBlock.committedSequenceNumber(),
                    unpolledBlock.getSchema());

            // Move the cursor past the block handed out, e.g. a block [101,150] moves it to 151.
            m_firstUnpolledSeqNo.set(unpolledBlock.lastSequenceNumber() + 1);

            return new Pair<>(PollStatus.OK, pb);

        } catch (RuntimeException e) {
            // An IOException wrapped in a runtime exception while iterating crashes the local
            // node; other runtime exceptions propagate to the caller.
            if (e.getCause() instanceof IOException) {
                GaldeVo.crashLocalGaldeVo("Error attempting to find unpolled export data on " + this, true, e);
                return null; // should not happen.
            } else {
                throw e;
            }
        }
    }

    /** Acknowledgements */

    public synchronized void localAck(long seq, long commit, long commitSph, long startTimestamp) {

        // Acks with a seqNo of 0 or less do nothing. Latency is measured against nowMs(), so
        // startTimestamp must come from the same monotonic clock. Example: acks taking 30 ms and
        // then 50 ms give averages of 30 and 40, and a max of 40.
        if (seq > 0) {
            try {
                // each ack call might release multiple blocks.
                assert startTimestamp != 0;
                long elapsedMS = nowMs() - startTimestamp;
                m_blocksSentSinceClear++;
                m_totalLatencySinceClearInMS += elapsedMS;
                m_averageLatency = m_totalLatencySinceClearInMS / m_blocksSentSinceClear;
                if (m_averageLatency > m_maxLatency) {
                    m_maxLatency = m_averageLatency;
                }
                releaseExportBytes(seq, commit);
                // Other replicas learn about the commit only in coordinated mode and only when the
                // ack carries a commit.
                if (m_isCoordinated && commit != NULL_COMMITTED_SEQNO) {
                    E3ExportManager.getMessenger().forwardAck(this, commit, m_sbqReader.getInitialGenerationId());
                }
                if (commitSph > 0 && m_eds.getMigrateRowsDeleter() != null) {
                    m_eds.getMigrateRowsDeleter().delete(commitSph);
                }
            } catch (IOException e) {
                // IO failures crash the local node. Any other failure is logged and the ack is
                // dropped, though state changed before the failure remains.
                GaldeVo.crashLocalGaldeVo("IO Error attempting to release export bytes on " + this, true, e);
                return;
            } catch (Exception e) {
                exportLog.error("Error attempting to release export bytes on " + this, e);
            }
        }
    }

    @Override
    public void onRemoteAck(long seqNo) {
        // The released seqNo is read before the release, because the release raises it. The
        // transition check and resumePolling() then run outside this reader's monitor.
        long lastReleasedSeqNo = m_lastReleasedSeqNo;
        onRemoteAckImpl(seqNo);
        if (seqNo >= lastReleasedSeqNo) {
            // bring out of the synchronized block
            handleMastershipTransition(lastReleasedSeqNo, seqNo + 1);
        }
    }

    /**
     * A remote ack uses the same seqNo as both release point and commit, so it also moves the
     * durable cursor and the committed seqNo.
     */
    private synchronized void onRemoteAckImpl(long seqNo) {
        if (m_isClosed) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " is closed and ignores a remote ack to " + seqNo);
            }
            return;
        }

        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " received remote ack to " + seqNo);
        }

        try {
            releaseExportBytes(seqNo, seqNo);
        } catch (IOException e) {
            GaldeVo.crashLocalGaldeVo("IO Error attempting to release export bytes on " + this, true, e);
            return;
        } catch (Exception e) {
            exportLog.error("Error attempting to release export bytes on " + this, e);
        }
    }

    /**
     * The coordinator is asked under the monitor, but the client sink is notified after the lock
     * is dropped.
     */
    private void handleMastershipTransition(long lastReleasedSeqNo, long seqNo) {
        boolean isMastershipTransition = false;
        synchronized (this) {
            if (m_isCoordinated) {
                isMastershipTransition = m_eds.getCoordinator().isMastershipTransition(lastReleasedSeqNo, seqNo);
            }
        }

        if (isMastershipTransition) {
            resumePolling();
        }
    }

    /** Rewinding */

    public synchronized void rewind(long seq) {
        // Only moves the cursor backward: a seqNo at or beyond the cursor is ignored.
        long firstUnpolledSeqNo = m_firstUnpolledSeqNo.get();

        if (seq >= firstUnpolledSeqNo) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Ignore rewind to " + seq + " (current: " + firstUnpolledSeqNo + ") on " + this);
            }
            return;
        }

        try {
            Iterator<StreamBlock> iter = m_sbqReader.iterator();
            // The rewind point is clamped to the start of the oldest queued block, since earlier
            // data is gone: rewinding to 50 with the queue starting at 80 gives 80.
            if (iter.hasNext()) {
                long firstSeqNo = iter.next().startSequenceNumber();
                if (seq < firstSeqNo) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug("Adjust rewind to " + firstSeqNo + " instead of " + seq + " on " + this);
                    }
                    seq = firstSeqNo;
                }
            }

            m_firstUnpolledSeqNo.set(seq);

            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Rewind to " + seq + " on " + this);
            }

            // rewinding to a state before the last ack?
            // -->  move the last released seqNo back as well.
            if (seq <= m_lastReleasedSeqNo) {
                // This keeps the released seqNo below the cursor, so acks from seq onward are
                // processed again instead of being dropped as stale.
                m_lastReleasedSeqNo = seq - 1;

                if (exportLog.isDebugEnabled()) {
                    exportLog.debug("Rewind adjusts last released seqNo to " + m_lastReleasedSeqNo + " on " + this);
                }
            }

        } catch (Exception e) {
            // Failures are logged only; the cursor may already have moved.
            exportLog.error("Failed to rewind to " + seq + " (current: " + firstUnpolledSeqNo + ") on " + this, e);
        }
    }

    /**
     * Resends the last commit in coordinated mode; that commit is 0 if no ack has carried one yet.
     */
    public synchronized void forwardLastCommittedSequenceNumber() {
        try {
            if (m_isCoordinated) {
                E3ExportManager.getMessenger().forwardAck(this, m_lastCommittedSeqNo,
                        m_sbqReader.getInitialGenerationId());
            }
        } catch (Exception e) {
            exportLog.error("Error attempting to forward last committed seqNo" + this, e);
        }
    }

    /** Internals */

    private void updateExportDurableCursor(long lastCommittedSeqNo)
    {
        // Nothing is persisted when the ack has no commit or the source has left the catalog.
        if (lastCommittedSeqNo == NULL_COMMITTED_SEQNO || ! m_eds.inCatalog()) {
            return;
        }
        DurableCursor durableCursor = ((E3ExportManager)ExportManagerInterface.instance()).getLastAckedSeqNumberCursor();
        if (durableCursor != null) {
            // The slot is keyed by partition and table name and looked up once, then reused until
            // close clears it.
            if (m_cursorSlot == null) {
                m_cursorSlot = durableCursor.slotForBlockId(m_topic.partition(), m_topic.topic());
            }
            durableCursor.updateCursor(m_cursorSlot, lastCommittedSeqNo);
        }
    }

    /**
     * Frees whole blocks covered by the ack and trims a partly covered block, stopping at a block
     * still in use. Example: with queued blocks [1,100] and [101,200], an ack to 150 pops the
     * first and trims the second to 150. The released seqNo becomes releaseSeqNo even when the
     * loop stops early on a busy block.
     */
    private void releaseExportBytes(long releaseSeqNo, long committedSeqNo) throws IOException {
        if (releaseSeqNo <= m_lastReleasedSeqNo) {
            return;
        }

        // The durable cursor is updated before any block is freed.
        updateExportDurableCursor(committedSeqNo);

        while (!m_sbqReader.isEmpty() && releaseSeqNo >= m_sbqReader.peek().startSequenceNumber()) {
            StreamBlock sb = m_sbqReader.peek();
            if (!sb.canRelease()) {
                exportLog.info("Unable to release buffers to seqNo: " + releaseSeqNo + ", buffer [" +
                        sb.startSequenceNumber() + ", " + sb.lastSequenceNumber() + "]" + " is still in use");
                break;
            } else if (releaseSeqNo >= sb.lastSequenceNumber()) {
                try {
                    m_sbqReader.pop();
                    m_lastAckedTimestamp = Math.max(m_lastAckedTimestamp, sb.getTimestamp());
                } finally {
                    // The finally block discards the block even if pop throws.
                    sb.discard();
                }
            } else if (releaseSeqNo >= sb.startSequenceNumber()) {
                sb.releaseTo(releaseSeqNo);
                m_lastAckedTimestamp = Math.max(m_lastAckedTimestamp, sb.getTimestamp());
                break;
            }
        }

        m_lastReleasedSeqNo = releaseSeqNo;
        if (committedSeqNo != NULL_COMMITTED_SEQNO) {
            m_lastCommittedSeqNo = committedSeqNo;
        }

        // Adjust to stay in front of released.
        m_firstUnpolledSeqNo.set(Math.max(m_firstUnpolledSeqNo.get(), releaseSeqNo + 1));

        if (exportLog.isDebugEnabled()) {
            exportLog.debug(this + " is acked to " + releaseSeqNo + ", committed to " + m_lastCommittedSeqNo + ", m_sbqReader.isEmpty() " + m_sbqReader.isEmpty());
        }
    }

    /** Debug stuff */

    @Override
    public String toString() {
        // for debugging
        return "Reader " + m_readerId + " (coordinated: " + m_isCoordinated + ", polling: " + m_firstUnpolledSeqNo.get()
                + ")";
    }

    /**
     * True only when the source has left the catalog and every queued block has been released.
     */
    private boolean isDanglingDrained() throws IOException {
        return (! m_eds.inCatalog()) && m_sbqReader.isEmpty();
    }

    public synchronized boolean isBlocked() {
        return m_gap != null;
    }

    public synchronized Range<Long> getGap() {
        return m_gap;
    }

    /**
     * Decides under the monitor, but resumes the client only after the lock is released.
     */
    public void releaseGap() {
        if (isGapReleased()) {
            resumePolling();
        }
    }

    /**
     * Clears the gap before checking leadership, so a non-leader's gap is dropped too. On success
     * the cursor jumps to the oldest queued block, e.g. from 101 to 121 for a first block
     * [121,200].
     */
    private synchronized boolean isGapReleased() {
        if (m_gap == null) {
            exportLog.warn(this + " is not blocked on a gap, ignoring gap release.");
            return false;
        }
        m_gap = null;

        // only the partition leader may release a gap
        if (!m_eds.getCoordinator().isPartitionLeader()) {
            exportLog.warn(this + " is not partition leader, ignoring gap release.");
            return false;
        }

        long firstUnpolledSeqNo = m_firstUnpolledSeqNo.get();
        try {
            Iterator<StreamBlock> iter = m_sbqReader.iterator();
            if (!iter.hasNext()) {
                exportLog.warn(this + " has no blocks, ignoring gap release, first unpolled seqNo: "
                        + firstUnpolledSeqNo);
                return false;
            }

            StreamBlock block = iter.next();
            // A cursor at or past the first block's start means nothing is missing before it.
            if (firstUnpolledSeqNo >= block.startSequenceNumber()) {
                // no gap before the first block, nothing to skip
                exportLog.warn(this + " had no gap, ignoring gap release, first unpolled seqNo: "
                        + firstUnpolledSeqNo + ", first unpolled block: [" + block.startSequenceNumber() + ", "
                        + block.lastSequenceNumber() + "]");
                return false;
            }

            m_firstUnpolledSeqNo.set(block.startSequenceNumber());
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " released gap, was polling: " + firstUnpolledSeqNo + ", now polling: "
                        + m_firstUnpolledSeqNo.get());
            }
            return true;

        } catch (RuntimeException e) {
            if (e.getCause() instanceof IOException) {
                GaldeVo.crashLocalGaldeVo("Error attempting to find unpolled export data on " + this, true, e);
                return false; // should not happen.
            } else {
                throw e;
            }
        }
    }

    @Override
    public void onData(long startSeqNo, long lastSeqNo) {
        if (m_clientDataSink == null) {
            return;
        }

        // The client is told only when new data starts exactly at the cursor, i.e. everything
        // before it was already polled. For example, a cursor at 201 with data [201,250] notifies,
        // but a cursor at 151 does not.
        boolean wasEmpty = m_firstUnpolledSeqNo.get() == startSeqNo;
        if (wasEmpty) {
            m_clientDataSink.onData(startSeqNo, lastSeqNo);
        } else if (exportLog.isTraceEnabled()) {
            exportLog.trace(this + " has no data to notify for [" + startSeqNo + ", " + lastSeqNo + "]");
        }
    }

    @Override
    public void resumePolling() {
        if (m_clientDataSink == null) {
            return;
        }
        m_clientDataSink.resumePolling();
    }

    /**
     * Monotonic milliseconds from nanoTime rather than wall-clock time, so only differences
     * between two readings are meaningful.
     */
    private static long nowMs() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }
}
