/*
 * Bridges one partition's execution engine to the DR producer. Each binary DR buffer the engine
 * hands over gets a DR id range built from the cluster id and its sequence numbers, and is then
 * either discarded (when the producer is inactive) or turned into a serializer and offered to the
 * producer. init must run first: it fixes the partition, chooses the SP or MP binlog procedure and
 * header skip, and waits for the producer's per-site setup. Errors, failed serialization and
 * replication-terminating system procedures enqueue a poison pill event, and onPoisonPill also
 * switches replication off for the node.
 */
package org.galdevo.dr2;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.DBBPool;
import org.galdevo.DRLogSegmentId;
import org.galdevo.PartitionDRGateway;
import org.galdevo.ProducerDRGateway;
import org.galdevo.StartAction;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.SystemProcedureCatalog;
import org.galdevo.GaldeVo;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.utils.VoltTrace;

public class PartitionDRGatewayImpl extends PartitionDRGateway {
    private static final VoltLogger log = new VoltLogger("DR");

    /**
     * Fixed header sizes of the begin-txn and end-txn records; BEGINTXN_OFFSET lets a swap-table
     * event skip past its begin-txn record.
     */
    public final static int BEGINTXN_OFFSET = DRBufferParser.BeginTxn.getFixedHeaderSize();
    public final static int ENDTXN_OFFSET = DRBufferParser.EndTxn.getFixedHeaderSize();

    /**
     * Block header bytes skipped before the invocation is written; the MP partition skips 4 more,
     * so its start position is 12 instead of 8.
     */
    static final int DR_BLOCK_HEADER_SIZE = 8;
    // Offset to the ByteBuffer to allow the serialization
    private static final int bufferOffset = 86;

    private static final String BINLOG_SP_NAME = "@ApplyBinaryLogSP";
    private static final String BINLOG_MP_NAME = "@ApplyBinaryLogMP";

    private DRProducer m_drProducer = null;
    int m_partitionId = -1;
    /**
     * Stays null for the MP partition, so the binlog procedure's first parameter is null there; an
     * SP partition holds its boxed partition id.
     */
    Object m_partitionParam = null;
    String m_binlogProcName = null;
    // Header bytes to skip before the invocation
    int m_unusedHeaderSpace = DR_BLOCK_HEADER_SIZE;

    /**
     * Makes the first buffer seed the truncation handle exactly once. The flag is set even when
     * the producer is inactive, so the seeding is never retried.
     */
    private boolean m_hasDRBufferPushed = false;

    @Override
    protected void init(int partitionId, ProducerDRGateway producerGateway, StartAction startAction)
            throws ExecutionException, InterruptedException {
        log.debug("Initializing partition DR Gateway for P" + partitionId);
        m_partitionId = partitionId;
        // Pick the MP or SP binlog procedure
        if (m_partitionId == MpInitiator.MP_INIT_PID) {
            m_binlogProcName = BINLOG_MP_NAME;
            // Widens the skipped header for MP buffers: 8 + 4 = 12 bytes.
            m_unusedHeaderSpace += 4;
        } else {
            m_binlogProcName = BINLOG_SP_NAME;
            // SP partition will send partition id
            m_partitionParam = m_partitionId;
        }
        m_drProducer = (DRProducer) producerGateway;
        // initForSite may return null when there is nothing to wait for; otherwise get blocks
        // until the site setup finishes and rethrows its failure as ExecutionException.
        FutureTask<Boolean> initTask = m_drProducer.initForSite(partitionId);
        if (initTask != null) {
            initTask.get();
        }
    }

    @Override
    public long onBinaryDR(long lastCommittedSpHandle, int partitionId, long startSequenceNumber,
            long lastSequenceNumber, long lastSpUniqueId, long lastMpUniqueId, ExecutionEngine.EventType eventType,
            ByteBuffer buf) {
        int clusterId = m_drProducer.getDRClusterId();

        // Set valid transaction id for the first txn
        if (!m_hasDRBufferPushed) {
            // Seeds the truncation handle one below the first committed handle seen.
            // transactionCommitted ignores it while the producer is inactive.
            transactionCommitted(lastCommittedSpHandle - 1);
            m_hasDRBufferPushed = true;
        }
        if (log.isTraceEnabled()) {
            DRBufferParser.debugLogBuffer(eventType, buf, bufferOffset,
                    m_drProducer.getSignatureToTableNames(), new DRBufferParser.LogWriter(log));
        }

        // The sequence number must fit in its 55 bits before it is combined with the cluster id
        // into a DR id.
        assert (lastSequenceNumber <= DRLogSegmentId.MAX_SEQUENCE_NUMBER);

        // Start and end DR ids bound this buffer's sequence range, each combined with the local
        // cluster id.
        long startDRId = DRLogSegmentId.makeDRIdFromComponents(clusterId, startSequenceNumber);
        long endDRId = DRLogSegmentId.makeDRIdFromComponents(clusterId, lastSequenceNumber);
        // The wrapped container must be released exactly once; the following comment lists who
        // does it.
        DBBPool.BBContainer logContainer = DBBPool.wrapBB(buf);
        // From here on, every path must either discard this container or hand it to a serializer.
        // The inactive path, the error path and getSerializerForEvent all discard it, once.
        DBBPool.registerUnsafeMemory(logContainer.address());
        // skip txn length and partition appended
        logContainer.b().position(m_unusedHeaderSpace);
        // Only offer the buffer when the producer is active.
        if (!m_drProducer.isActive()) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Discarded IB from P%d: NORMAL IB cluster=%d, p=%d, " + "start=%d, end=%d, spUnique=%s, mpUnique=%s",
                        m_partitionId, DRLogSegmentId.getClusterIdFromDRId(startDRId), m_partitionId,
                        DRLogSegmentId.getSentinelOrSeqNumFromDRId(startDRId),
                        DRLogSegmentId.getSentinelOrSeqNumFromDRId(endDRId),
                        UniqueIdGenerator.toShortString(lastSpUniqueId),
                        UniqueIdGenerator.toShortString(lastMpUniqueId)));
            }
            // An inactive producer drops the buffer, and -1 is returned in place of a target row
            // count.
            logContainer.discard();
            return -1L;
        }
        VoltTrace.TraceEventBatch traceLog = VoltTrace.log(VoltTrace.Category.DRPRODUCER);
        try {
            if (traceLog != null) {
                traceLog.add(() -> VoltTrace.beginDuration("createBinLog", "type", eventType, "cluster", clusterId,
                        "partition", m_partitionId, "lastCommittedSpHandle", lastCommittedSpHandle, "startSeqNum",
                        startSequenceNumber, "endSeqNum", lastSequenceNumber, "lastSpUniqueId",
                        UniqueIdGenerator.toShortString(lastSpUniqueId), "lastMpUniqueId",
                        UniqueIdGenerator.toShortString(lastMpUniqueId)));
            }
            InvocationBuffer.InvocationBufferSerializer ds;
            // Relies on enum order: every event type whose ordinal is at or above CATALOG_UPDATE
            // is handled as an in-band event. A type the switch does not list throws before
            // discarding, and the catch below then releases the container.
            if (eventType.ordinal() >= ExecutionEngine.EventType.CATALOG_UPDATE.ordinal()) {
                ds = getSerializerForEvent(eventType, startDRId, endDRId, lastSpUniqueId, lastMpUniqueId, logContainer);
                // getSerializerForEvent has released the container, so the error path must not.
                logContainer = null;
            } else {
                StoredProcedureInvocation spi = new StoredProcedureInvocation();
                spi.setProcName(m_binlogProcName);
                // The empty byte array is a placeholder for the last parameter; the binary payload
                // after the invocation takes its place through the length patch below.
                spi.setParams(m_partitionParam, startDRId, endDRId, lastSpUniqueId, lastMpUniqueId, new byte[0]);
                spi.flattenToBufferForOriginalVersion(buf);
                // Overwrites the four bytes just before the current position with the number of
                // bytes still remaining, so the last serialized length covers the rest of the
                // buffer. For example, with 500 bytes left after the invocation, 500 is written.
                buf.putInt(buf.position() - 4, buf.remaining());
                // Rewinds to the end of the skipped header so the serializer sees the invocation
                // first.
                buf.position(m_unusedHeaderSpace);
                // Create the buffer serializer only after positioning the buffer
                ds = InvocationBuffer.createInvocationBufferSerializer(lastCommittedSpHandle, m_partitionId,
                        startDRId, endDRId, lastSpUniqueId, lastMpUniqueId, logContainer);
            }

            if (log.isDebugEnabled()) {
                log.debug("Created IB from P" + m_partitionId + ": " + ds.metadata().toString());
            }
            // Hands ownership of the serializer, and of any container it wraps, to the producer.
            m_drProducer.offer(ds);

            if (log.isTraceEnabled()) {
                log.trace("Logged binary invocation [" + startSequenceNumber + ", " + lastSequenceNumber + "]");
            }
            if (traceLog != null) {
                traceLog.add(() -> VoltTrace.endDuration());
            }
        } catch (Exception e) {
            // On failure the container is released here only if it was not already given away, and
            // a poison pill stops downstream consumers.
            log.error("Unexpected error writing metadata for binary log", e);
            if (logContainer != null) {
                logContainer.discard();
            }
            if (traceLog != null) {
                traceLog.add(() -> VoltTrace.endDuration("status", "failed"));
            }
            createPoisonPill("Appending metadata to the DR binary log failed on the producer cluster");
        }
        // Reports the producer's target row count for the partitionId argument, which can differ
        // from m_partitionId.
        return m_drProducer.getTargetRowCount(partitionId);
    }

    @Override
    public void onPoisonPill(int partitionId, String reason, ByteBuffer failedBuf) {
        // Inherited flag recording that a poison pill was seen on this gateway.
        m_debugDetectedPoisonPill = true;

        // Logger subclass that writes every line at error level, so the failed buffer's dump
        // appears with the error.
        DRBufferParser.LogWriter detailedLogger = new DRBufferParser.LogWriter(log) {
            @Override
            public void writeLog(String logMsg) {
                m_log.error(logMsg);
            }
        };

        detailedLogger.writeLog("The Producer DR subsystem is down but this cluster remains operational: " + reason);

        // The dump is skipped when the buffer holds no more than the reserved header.
        if (failedBuf.limit() > bufferOffset) { /* reserve space for the header */
            DRBufferParser.writeLogBuffer(failedBuf, bufferOffset,
                    m_drProducer.getSignatureToTableNames(), detailedLogger);
        }
        createPoisonPill("Buffer Serialization failed in DR Producer");
        // Releases the failed buffer only after it has been logged.
        DBBPool.BBContainer cont = DBBPool.wrapBB(failedBuf);
        DBBPool.registerUnsafeMemory(cont.address());
        cont.discard();

        // Flip this node to a permanent passive state. The database will return to full
        // normal operation, but we will never ship updates to DR consumers from that node again.
        GaldeVo.instance().setReplicationActive(false);
    }

    /**
     * Builds an in-band event serializer. Each case positions the buffer 4 bytes past bufferOffset
     * at the event payload, and swap-table also skips the begin-txn header. Stream end carries no
     * payload. The container is discarded only after the serializer exists; if anything throws
     * first, the caller's catch releases it.
     */
    private InvocationBuffer.InvocationBufferSerializer getSerializerForEvent(ExecutionEngine.EventType eventType,
            long startDRId, long endDRId, long lastSpUniqueId, long lastMpUniqueId,
            DBBPool.BBContainer logContainer) {
        DREvent event = null;
        switch (eventType) {
            case CATALOG_UPDATE:
                logContainer.b().position(bufferOffset + 4);
                event = new DRCatalogUpdateEvent(logContainer.b());
                break;
            case DR_STREAM_START:
                logContainer.b().position(bufferOffset + 4);
                event = new DRStreamStartEvent(logContainer.b());
                break;
            case SWAP_TABLE:
                logContainer.b().position(bufferOffset + BEGINTXN_OFFSET + 4);
                event = new DRSwapTableEvent(logContainer.b());
                break;
            case DR_STREAM_END:
                // Dummy event as we don't need the buffer
                event = new DRStreamEndEvent();
                break;
            case DR_ELASTIC_CHANGE:
                logContainer.b().position(bufferOffset + 4);
                event = new DRElasticChangeEvent(logContainer.b());
                break;
            case DR_ELASTIC_REBALANCE:
                logContainer.b().position(bufferOffset + 4);
                event = new DRElasticRebalanceEvent(logContainer.b());
                break;
            // Event types at or above CATALOG_UPDATE that are not listed here end in this
            // exception, which becomes a poison pill in onBinaryDR.
            default:
                throw new RuntimeException("Unrecognized event type");
        }
        InvocationBuffer.InvocationBufferSerializer ds = InvocationBuffer.createInbandEventBufferSerializer(
                m_partitionId, startDRId, endDRId, lastSpUniqueId, lastMpUniqueId, event);
        logContainer.discard();
        return ds;
    }

    @Override
    public void onSuccessfulProcedureCall(StoredProcedureInvocation spi) {
        if (!m_drProducer.isActive()) {
            return;
        }

        String procName = spi.getProcName();
        // Only names starting with "@" can be system procedures; user procedures are ignored here.
        if (!procName.startsWith("@")) {
            return; // not a system procedure
        }
        SystemProcedureCatalog.Config sysproc = SystemProcedureCatalog.listing.get(procName);
        // If the procedure has terminatesReplication set to true
        // generate a poison pill to prevent all dr consumers from reaching the
        // consistent safe point of the producer dr stream.
        if (sysproc != null) {
            // A poison pill is emitted only once the producer has started and the catalog marks
            // the procedure as ending replication.
            if (m_drProducer.isStarted() && sysproc.terminatesReplication) {
                createPoisonPill("Sys Proc " + procName + ", which is incompatible with DR, "
                        + "was invoked on the producer cluster");
            }
        }
    }

    @Override
    public void onSuccessfulMPCall(StoredProcedureInvocation spi) {
        // MP calls get exactly the same system-procedure check as single-partition calls.
        onSuccessfulProcedureCall(spi);
    }

    @Override
    public void lastUniqueIdsMadeDurable(long spUniqueId, long mpUniqueId) {
        // Passes the durable unique ids on to the producer, keyed by this gateway's partition.
        m_drProducer.setCommandLoggedUniqueId(m_partitionId, spUniqueId, mpUniqueId);
    }

    @Override
    public void forceAllDRNodeBuffersToDisk(final boolean nofsync) {
        m_drProducer.forceAllBuffersToDisk(nofsync);
    }

    /**
     * Queues a poison pill event for this partition. Unlike binary buffers, it is offered whether
     * or not the producer is active.
     */
    void createPoisonPill(String reason) {
        InvocationBuffer.InvocationBufferSerializer eventBufferSerializer = InvocationBuffer.createEventBufferSerializer(
                m_partitionId, new DRPoisonPillEvent(reason));
        m_drProducer.offer(eventBufferSerializer);
    }

    @Override
    public void transactionCommitted(long truncationHandle) {
        // While the producer is inactive, truncation handles are dropped rather than queued.
        if (m_drProducer.isActive()) {
            m_drProducer.advanceTruncationHandle(m_partitionId, truncationHandle);
        }
    }

    @Override
    public boolean isActive() {
        return m_drProducer.isActive();
    }
}
