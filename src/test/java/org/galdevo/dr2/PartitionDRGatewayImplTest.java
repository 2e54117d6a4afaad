/*
 * Drives the DR path from the engine side to the producer. A DRLogWriter records transactions and
 * events, then flushes or pushes them into a PartitionDRGateway, which hands each result to the
 * shared DRProducer as an InvocationBuffer. The tests poll the producer per partition and read
 * each buffer back, either as a StoredProcedureInvocation whose parameters carry the DR id range
 * and the binary log, or as an event buffer. Every test starts a fresh host and producer, so the
 * first DR id a test sees has sequence 0.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galdevo.DRLogSegmentId;
import org.galdevo.PartitionDRGateway;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.example.DrProducerExample;
import org.galdevo.example.ExampleHost;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.jni.ExecutionEngine.DRLogWriter;
import org.galdevo.jni.ExecutionEngine.EventType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PartitionDRGatewayImplTest {
    @TempDir
    File m_dir;
    RealGaldeVo m_host;
    DRProducer m_producer;

    @BeforeEach
    void startHost() {
        // Starts a two-partition host in the per-test temporary directory with the DR example
        // catalog.
        m_host = ExampleHost.startHost(m_dir, 2, DrProducerExample.catalog());
        // Every DR id asserted below carries cluster 5. The value 700 is what flush and pushEvent
        // return in these tests, except that flush returns -1 once the host's replication is
        // switched off.
        m_producer = new DRProducer(new File(m_dir, "dr"), 5, 700);
        m_host.setNodeDRGateway(m_producer);
        m_producer.setActive(true);
        m_producer.start();
    }

    /**
     * Each gateway is created with StartAction.CREATE against the per-test producer.
     */
    PartitionDRGateway gateway(int pid) throws Exception {
        return PartitionDRGateway.getInstance(pid, m_producer, StartAction.CREATE);
    }

    /** The invocation read back from the buffer's serialized form. */
    static StoredProcedureInvocation invocation(InvocationBuffer.InvocationBufferSerializer ds) throws Exception {
        // Sized to the serializer's whole output, header included.
        ByteBuffer buf = ByteBuffer.allocate(ds.getSerializedSize());
        ds.serialize(buf);
        // Flipping exposes what was written, and skipping HEADER_SIZE makes initFromBuffer start
        // at the invocation's own bytes.
        buf.flip().position(InvocationBuffer.HEADER_SIZE);
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.initFromBuffer(buf);
        return spi;
    }

    /** The lines DRBufferParser reads from the log data an invocation carries. */
    static List<String> parse(byte[] log) {
        List<String> lines = new ArrayList<>();
        // The map resolves only the ORDERS signature to a table name, so rows of any other table
        // print with their raw signature, as ITEMS does in the MP test. The anonymous LogWriter
        // keeps each message in the list.
        DRBufferParser.writeLogBuffer(ByteBuffer.wrap(log), 0, Map.of("ORDERS|030705", "ORDERS"),
                new DRBufferParser.LogWriter(null) {
                    @Override
                    public void writeLog(String logMsg) {
                        lines.add(logMsg);
                    }
                });
        return lines;
    }

    @Test
    void transactionsBecomeBinaryLogInvocationsInOrder() throws Exception {
        PartitionDRGateway sp = gateway(1);
        DRLogWriter engine = new DRLogWriter(1);
        // Two transactions, with unique ids 100 and 101, insert and then delete the same row
        // before a single flush, so both land in one buffer.
        engine.beginTxn(100);
        engine.writeRow(true, "ORDERS|030705", "1,a,2");
        engine.endTxn();
        engine.beginTxn(101);
        engine.writeRow(false, "ORDERS|030705", "1,a,2");
        engine.endTxn();
        assertEquals(700, engine.flush(sp, 9));
        // An empty transaction still becomes its own buffer on the next flush and takes DR
        // sequence 2.
        engine.beginTxn(102);
        engine.endTxn();
        assertEquals(700, engine.flush(sp, 10));

        InvocationBuffer.InvocationBufferSerializer first = m_producer.poll(1);
        StoredProcedureInvocation spi = invocation(first);
        assertEquals("@ApplyBinaryLogSP", spi.getProcName());
        Object[] params = spi.getParams().toArray();
        // In the SP form, index 0 is the partition and indexes 1 and 2 are the buffer's first and
        // last DR id (cluster 5, sequences 0 and 1). Index 3 holds 101, and index 5 holds the log
        // bytes.
        assertEquals(1, params[0]);
        assertEquals(DRLogSegmentId.makeDRIdFromComponents(5, 0), params[1]);
        assertEquals(DRLogSegmentId.makeDRIdFromComponents(5, 1), params[2]);
        assertEquals(101L, params[3]);
        // Each transaction reads as BEGIN_TXN, one line per row, then END_TXN, numbered by DR
        // sequence. Both report length 57 because they carry the same row.
        assertEquals(List.of("BEGIN_TXN seq=0 uniqueId=0:0:100 length=57", "  INSERT ORDERS 1,a,2", "END_TXN seq=0",
                "BEGIN_TXN seq=1 uniqueId=0:0:101 length=57", "  DELETE ORDERS 1,a,2", "END_TXN seq=1"),
                parse((byte[]) params[5]));
        Object[] second = invocation(m_producer.poll(1)).getParams().toArray();
        assertEquals(DRLogSegmentId.makeDRIdFromComponents(5, 2), second[1]);
        // Only the two flushes produced buffers.
        assertNull(m_producer.poll(1));
        assertEquals(8, m_producer.getTruncationHandle(1));
    }

    @Test
    void drIdPutsClusterAboveSequenceNumber() {
        // MAX_SEQUENCE_NUMBER is (1 << 55) - 1, so cluster 3 with the largest sequence is 3 << 55
        // with all 55 low bits set.
        long drId = DRLogSegmentId.makeDRIdFromComponents(3, DRLogSegmentId.MAX_SEQUENCE_NUMBER);
        assertEquals((3L << 55) | ((1L << 55) - 1), drId);
        assertEquals(3, DRLogSegmentId.getClusterIdFromDRId(drId));
        assertEquals(DRLogSegmentId.MAX_SEQUENCE_NUMBER, DRLogSegmentId.getSentinelOrSeqNumFromDRId(drId));
        // Cluster 127 needs 7 bits, which fill bits 55 to 61 and leave the sign bit clear, so it
        // decodes back unchanged.
        assertEquals(127, DRLogSegmentId.getClusterIdFromDRId(DRLogSegmentId.makeDRIdFromComponents(127, 0)));
    }

    @Test
    void mpPartitionUsesMpProcedureWithNullPartition() throws Exception {
        PartitionDRGateway mp = gateway(MpInitiator.MP_INIT_PID);
        DRLogWriter engine = new DRLogWriter(MpInitiator.MP_INIT_PID);
        engine.beginTxn(200);
        engine.writeRow(true, "ITEMS|030705", "10,w,1");
        engine.endTxn();
        engine.flush(mp, 3);
        StoredProcedureInvocation spi = invocation(m_producer.poll(MpInitiator.MP_INIT_PID));
        assertEquals("@ApplyBinaryLogMP", spi.getProcName());
        Object[] params = spi.getParams().toArray();
        // The MP procedure takes a null partition parameter, and the unique id 200 is read from
        // index 4.
        assertNull(params[0]);
        assertEquals(200L, params[4]);
        // ITEMS is not in parse's signature map, so its row prints with the raw signature.
        assertEquals(List.of("BEGIN_TXN seq=0 uniqueId=0:0:200 length=57", "  INSERT table with signature ITEMS|030705 10,w,1",
                "END_TXN seq=0"), parse((byte[]) params[5]));
    }

    @Test
    void eventsBecomeInbandEventBuffers() throws Exception {
        PartitionDRGateway gw = gateway(0);
        DRLogWriter engine = new DRLogWriter(0);
        // Each of the six pushEvent calls becomes its own INBAND_EVENT buffer.
        engine.pushEvent(gw, 1, 10, EventType.CATALOG_UPDATE, 7L);
        engine.pushEvent(gw, 2, 11, EventType.DR_STREAM_START, 2);
        engine.pushEvent(gw, 3, 12, EventType.SWAP_TABLE, "A|03", "B|03");
        engine.pushEvent(gw, 4, 13, EventType.DR_STREAM_END);
        engine.pushEvent(gw, 5, 14, EventType.DR_ELASTIC_CHANGE, 4);
        engine.pushEvent(gw, 6, 15, EventType.DR_ELASTIC_REBALANCE, 9L);
        String[] expected = { "CATALOG_UPDATE generation=7", "STREAM_START partitionCount=2", "SWAP_TABLE A|03 <-> B|03",
                "STREAM_END", "ELASTIC_CHANGE partitionCount=4", "ELASTIC_REBALANCE hashinatorVersion=9" };
        // Buffers are polled in push order, and the n-th event takes DR id (5, n), counting from
        // 0.
        for (int seq = 0; seq < expected.length; seq++) {
            InvocationBuffer.InvocationBufferSerializer ds = m_producer.poll(0);
            assertEquals(InvocationBuffer.INBAND_EVENT, ds.m_kind);
            assertEquals(expected[seq], ds.m_event.toString());
            assertEquals(DRLogSegmentId.makeDRIdFromComponents(5, seq), ds.m_startDRId);
        }
    }

    @Test
    void eventTheProducerRefusesBecomesAPoisonPill() throws Exception {
        // Uses the same directory and arguments as the per-test producer. Only the first offer
        // throws; later offers reach DRProducer.offer.
        DRProducer refusing = new DRProducer(new File(m_dir, "dr"), 5, 700) {
            boolean m_refused = false;

            @Override
            public synchronized void offer(InvocationBuffer.InvocationBufferSerializer ds) {
                if (!m_refused) {
                    m_refused = true;
                    throw new IllegalStateException("refused");
                }
                super.offer(ds);
            }
        };
        refusing.setActive(true);
        PartitionDRGateway gw = PartitionDRGateway.getInstance(0, refusing, StartAction.CREATE);
        // Even with the refused offer, pushEvent returns 700. The buffer that is later accepted
        // holds a POISON_PILL instead of the catalog update.
        assertEquals(700, new DRLogWriter(0).pushEvent(gw, 1, 10, EventType.CATALOG_UPDATE, 7L));
        assertEquals(DREvent.Type.POISON_PILL, refusing.poll(0).m_event.getType());
    }

    @Test
    void inactiveProducerDropsTheBuffer() throws Exception {
        PartitionDRGateway gw = gateway(0);
        // With replication off on the host, flush returns -1, nothing is queued, and the
        // truncation handle stays at Long.MIN_VALUE.
        m_host.setReplicationActive(false);
        DRLogWriter engine = new DRLogWriter(0);
        engine.beginTxn(1);
        engine.endTxn();
        assertEquals(-1, engine.flush(gw, 4));
        assertNull(m_producer.poll(0));
        assertEquals(Long.MIN_VALUE, m_producer.getTruncationHandle(0));
    }

    @Test
    void poisonPills() throws Exception {
        PartitionDRGateway gw = gateway(0);
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName("@Pause");
        // @Pause, reported as a successful procedure call, queues nothing.
        gw.onSuccessfulProcedureCall(spi);
        assertNull(m_producer.poll(0));
        spi.setProcName("@SnapshotRestore");
        // @SnapshotRestore, reported as a successful MP call, queues a poison pill.
        gw.onSuccessfulMPCall(spi);
        assertEquals(DREvent.Type.POISON_PILL, m_producer.poll(0).m_event.getType());

        DRLogWriter engine = new DRLogWriter(0);
        engine.beginTxn(1);
        engine.endTxn();
        // A failed buffer reaches the producer as an EVENT buffer and leaves the producer
        // inactive.
        engine.failBuffer(gw, "broken");
        assertEquals(InvocationBuffer.EVENT, m_producer.poll(0).m_kind);
        assertFalse(m_producer.isActive());
    }
}
