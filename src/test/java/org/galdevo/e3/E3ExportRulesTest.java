/*
 * Tests the parts beneath the export path one at a time. E3ExportDataSource instances are made
 * leaders by hand, then polled through a ConsumerProxy or an E3ExportDataSourceReader, and rows
 * are decoded with ExportRow. setUp registers an E3ExportManager as the export manager instance
 * and creates the overflow directory before any source is built. push waits on the source's sync
 * future, so each buffer is queued before a test polls or counts segment files.
 */
package org.galdevo.e3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.galdevo.CatalogContext;
import org.galdevo.VoltType;
import org.galdevo.catalog.Table;
import org.galdevo.e3.consumer.ConsumerProxy;
import org.galdevo.e3.consumer.PollBlock;
import org.galdevo.e3.consumer.PollCallback;
import org.galdevo.e3.consumer.PollPartitionResult;
import org.galdevo.e3.consumer.PollResult;
import org.galdevo.e3.consumer.PollStatus;
import org.galdevo.e3.consumer.TopicPartition;
import org.galdevo.example.ExampleHost;
import org.galdevo.example.ExportExample;
import org.galdevo.export.ExportManagerInterface;
import org.galdevo.exportclient.ExportRow;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.RealGaldeVo;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.voltcore.utils.Pair;

/**
 * The rules the export path rests on: polling bounds and rewind of the consumer proxy, release of
 * acked blocks, gap detection and row decoding.
 */
public class E3ExportRulesTest {
    /**
     * The same types as the catalog's ID and NAME columns.
     */
    private static final List<VoltType> TYPES = Arrays.asList(VoltType.BIGINT, VoltType.STRING);

    @TempDir
    Path m_dir;
    private CatalogContext m_catalog;
    private Table m_table;
    private File m_overflow;

    @BeforeEach
    public void setUp() throws Exception {
        m_catalog = ExportExample.catalog(new String[] { "ID:BIGINT", "NAME:STRING" }, m_dir.resolve("out").toString());
        m_table = m_catalog.tables.get("ORDERS");
        RealGaldeVo host = ExampleHost.startHost(m_dir.toFile(), 2, m_catalog);
        ExportManagerInterface.setInstance(new E3ExportManager(0, m_catalog, host.getHostMessenger()));
        m_overflow = new File(host.getExportOverflowPath());
        m_overflow.mkdirs();
    }

    private E3ExportDataSource leaderSource(int partition) throws Exception {
        E3ExportDataSource source = new E3ExportDataSource("database", "ORDERS", partition, partition, 1,
                m_table.getColumns(), m_table.getPartitioncolumn(), m_overflow.getPath());
        // Made leader at once, so a reader or proxy can poll what is pushed.
        source.setCoordination(null, 0);
        source.becomeLeader();
        return source;
    }

    /**
     * Rows get ids start to start + rows - 1, matching the buffer's sequence range, with names "n"
     * + id.
     */
    private static ByteBuffer buffer(int partition, long start, int rows) {
        List<Object[]> values = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            values.add(new Object[] { start + i, "n" + (start + i) });
        }
        return ExecutionEngine.writeExportBuffer(partition, partition, start, start + rows - 1, start, 7L, TYPES, values);
    }

    /** Pushes and waits until the source's executor has queued the buffer. */
    private static void push(E3ExportDataSource source, long start, int rows) throws Exception {
        source.pushExportBuffer(start, start + rows - 1, rows, start, buffer(source.getPartitionId(), start, rows));
        source.sync().get();
    }

    private int segments() {
        return m_overflow.listFiles((d, n) -> n.endsWith(".pbd")).length;
    }

    /**
     * A block is a run of rows, each a little-endian int length followed by that many bytes.
     * duplicate leaves the block's own position untouched, and decoded value 2 is the row's
     * sequence number.
     */
    private static List<Long> sequenceNumbers(PollBlock block) throws IOException {
        List<Long> seqs = new ArrayList<>();
        ByteBuffer buf = block.b().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) {
            byte[] row = new byte[buf.getInt()];
            buf.get(row);
            seqs.add((Long) ExportRow.decodeRow(block.getSchema(), 0, 0, row).values[2]);
        }
        return seqs;
    }

    /**
     * Waits up to 10 seconds for the callback and returns null on a timeout; the callback's
     * exception is not examined.
     */
    private static PollResult poll(ConsumerProxy proxy, BlockingQueue<PollResult> results) throws Exception {
        proxy.poll(new PollCallback() {
            @Override
            public void onPollCompleted(PollResult result, Exception ex) {
                results.add(result);
            }
        });
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void proxyWaitsForMinTuplesCapsAtMaxTuplesAndRewinds() throws Exception {
        E3ExportDataSource p0 = leaderSource(0);
        E3ExportDataSource p1 = leaderSource(1);
        // The proxy polls both ORDERS leader sources together.
        ConsumerProxy proxy = new ConsumerProxy("test", E3ThreadPoolRegistry.instance().getDefaultThreadPool(), true);
        proxy.assign(p0);
        proxy.assign(p1);
        TopicPartition t0 = new TopicPartition("ORDERS", 0);
        TopicPartition t1 = new TopicPartition("ORDERS", 1);
        BlockingQueue<PollResult> results = new ArrayBlockingQueue<>(4);

        // below the minimum of one tuple the poll waits; the first pushed rows complete it
        proxy.poll(new PollCallback() {
            @Override
            public void onPollCompleted(PollResult result, Exception ex) {
                results.add(result);
            }
        });
        // With no rows yet, the poll does not complete within 300 ms.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        push(p0, 1, 2);
        PollResult first = results.poll(10, TimeUnit.SECONDS);
        assertEquals(2, first.getTupleCount());
        PollBlock block = first.get(t0).getBlocks().get(0);
        assertEquals(Arrays.asList(1L, 2L), sequenceNumbers(block));

        // a rewound block is polled again
        block.discard();
        // The block is discarded first; rewinding partition 0 to sequence 1 then makes the next
        // poll start there again.
        proxy.rewind(t0, 1);
        PollResult again = poll(proxy, results);
        block = again.get(t0).getBlocks().get(0);
        assertEquals(1, block.startSeqNo());
        block.discard();
        // Acks partition 0 through sequence 2, which covers every row pushed so far.
        proxy.ack(t0, 2, 2, 0, System.nanoTime() / 1_000_000);

        // 5000 + 5000 tuples pass the maximum of 8192: the second block is rewound for the next poll
        push(p0, 3, 5000);
        push(p1, 1, 5000);
        PollResult capped = poll(proxy, results);
        assertEquals(5000, capped.getTupleCount());
        for (PollPartitionResult ppr : capped.values()) {
            if (ppr.hasBlocks()) {
                ppr.getBlocks().forEach(PollBlock::discard);
            }
        }
        // Which partition fills the capped poll is not fixed, so the test looks for the one that
        // returned blocks.
        TopicPartition polled = capped.get(t0) != null && capped.get(t0).hasBlocks() ? t0 : t1;
        TopicPartition rewound = polled == t0 ? t1 : t0;
        // Acks the polled partition's last sequence: 3 + 5000 - 1 = 5002 for partition 0, or 5000
        // for partition 1.
        proxy.ack(polled, polled == t0 ? 5002 : 5000, -1, 0, System.nanoTime() / 1_000_000);
        PollResult next = poll(proxy, results);
        assertEquals(5000, next.getTupleCount());
        // The rewound partition's whole 5000-row block comes with the next poll.
        assertEquals(5000, next.get(rewound).getBlocks().get(0).getTupleCount());
        proxy.shutdown();
    }

    @Test
    public void acksReleaseWholeBlocksAndPartOfABlock() throws Exception {
        E3ExportDataSource source = leaderSource(0);
        // The reader is opened before anything is pushed.
        E3ExportDataSourceReader reader = source.openForRead("r", true, null);
        push(source, 1, 2);
        push(source, 3, 3);
        // Each push went to its own segment, one for sequences 1-2 and one for 3-5.
        assertEquals(2, segments());

        Pair<PollStatus, PollBlock> poll = reader.poll();
        assertEquals(PollStatus.OK, poll.getFirst());
        // a block whose buffer is still out is not released
        reader.localAck(2, 2, 0, System.nanoTime() / 1_000_000);
        assertEquals(2, segments());
        poll.getSecond().discard();
        // Once the buffer is discarded, the ack through 3 frees the whole 1-2 segment and part of
        // the next, leaving one segment.
        reader.localAck(3, 3, 0, System.nanoTime() / 1_000_000);
        assertEquals(1, segments());

        // after the partial release the block holds only rows 4 and 5
        reader.rewind(4);
        // Rewinding to 4, the first unacked sequence, lets this poll return the rest of the second
        // segment.
        PollBlock rest = reader.poll().getSecond();
        assertEquals(4, rest.startSeqNo());
        assertEquals(2, rest.getTupleCount());
        assertEquals(Arrays.asList(4L, 5L), sequenceNumbers(rest));
        rest.discard();
        // Acking 5 frees the last segment, so nothing is pending.
        reader.localAck(5, 5, 0, System.nanoTime() / 1_000_000);
        assertEquals(0, segments());
        assertEquals(0, reader.getStatsRow(false, "T").m_tuplesPending);
    }

    @Test
    public void missingSequenceNumbersBlockTheReaderOnAGap() throws Exception {
        E3ExportDataSource source = leaderSource(0);
        E3ExportDataSourceReader reader = source.openForRead("r", true, null);
        push(source, 1, 2);
        // Sequences 3 to 5 are never pushed.
        push(source, 6, 2);
        PollBlock block = reader.poll().getSecond();
        block.discard();
        // After acking through 2 the reader next wants sequence 3, which is missing.
        reader.localAck(2, 2, 0, System.nanoTime() / 1_000_000);

        assertEquals(PollStatus.GAP, reader.poll().getFirst());
        assertTrue(reader.isBlocked());
        // The gap is the closed range 3 to 5, so the stats report 5 - 3 + 1 = 3 missing rows.
        assertEquals(3L, reader.getGap().lowerEndpoint());
        assertEquals(5L, org.galdevo.export.ExportSequenceNumberTracker.end(reader.getGap()));
        assertEquals(3, reader.getStatsRow(false, "T").m_queueGap);
        assertEquals("BLOCKED", reader.getStatsRow(false, "T").m_status);
    }

    @Test
    public void rowsDecodeToTheirTypedValues() throws Exception {
        // One column for each type, each declared with size 8.
        Table table = new Table("T");
        List<VoltType> types = Arrays.asList(VoltType.TINYINT, VoltType.SMALLINT, VoltType.INTEGER, VoltType.BIGINT,
                VoltType.FLOAT, VoltType.TIMESTAMP, VoltType.STRING, VoltType.VARBINARY, VoltType.DECIMAL);
        for (int i = 0; i < types.size(); i++) {
            table.getColumns().add(new org.galdevo.catalog.Column("C" + i, types.get(i).getValue(), 8));
        }
        ExportRowSchema schema = ExportRowSchema.create(table, 3, 1, 1);
        Object[] values = { (byte) 1, (short) 2, 3, 4L, 5.5, 6L, "seven", new byte[] { 8 }, new BigDecimal("9.25") };
        Object[] nulls = new Object[types.size()];
        // Writes two rows for partition 3, one holding a value of each type and one all nulls,
        // with sequences 11 to 12 and transaction id 99.
        ByteBuffer buf = ExecutionEngine.writeExportBuffer(3, 30, 11, 12, 1, 99L, types, Arrays.asList(values, nulls));
        // From position 28 the rows follow, each as an int length and then its bytes.
        buf.position(28);

        byte[] row = new byte[buf.getInt()];
        buf.get(row);
        ExportRow decoded = ExportRow.decodeRow(schema, 3, 0, row);
        // The first six decoded values are export metadata: index 0 is transaction id 99, index 2
        // is start sequence 11, index 3 is partition 3, index 4 is 30 and index 5 is byte 1. The
        // table's own columns follow at indexes 6 to 14.
        assertEquals(Arrays.asList(99L, 11L, 3L, 30L, (byte) 1), Arrays.asList(decoded.values[0], decoded.values[2],
                decoded.values[3], decoded.values[4], decoded.values[5]));
        assertArrayEquals(new byte[] { 8 }, (byte[]) decoded.values[13]);
        // List equality compares byte arrays by identity, so the VARBINARY value at index 13 is
        // checked with assertArrayEquals and then nulled on both sides.
        decoded.values[13] = null;
        values[7] = null;
        assertEquals(Arrays.asList(values), Arrays.asList(decoded.values).subList(6, 15));

        byte[] nullRow = new byte[buf.getInt()];
        buf.get(nullRow);
        assertEquals(Arrays.asList(nulls), Arrays.asList(ExportRow.decodeRow(schema, 3, 0, nullRow).values).subList(6, 15));
        byte[] cut = Arrays.copyOf(nullRow, nullRow.length - 1);
        // A row cut short by one byte fails with IOException instead of decoding.
        assertThrows(IOException.class, () -> ExportRow.decodeRow(schema, 3, 0, cut));
    }
}
