/*
 * Covers the E3ExportManager lifecycle around the export path; each test starts a host in a
 * temporary directory and reads the file connector's output. The restart and restore tests stop a
 * first host with runAndStop, then start a second host on the same directory so the overflow files
 * and cursor carry over. The other tests push buffers straight into
 * E3ExportManager.pushExportBuffer and wait on per-partition stats through await, which tries for
 * about 10 seconds. Output lines are sorted before comparison, so only which lines were delivered
 * is checked, not how partitions interleaved.
 */
package org.galdevo.e3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.galdevo.CatalogContext;
import org.galdevo.ExportStatsBase;
import org.galdevo.RealGaldeVo;
import org.galdevo.TableType;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.catalog.Column;
import org.galdevo.catalog.Connector;
import org.galdevo.catalog.ConnectorProperty;
import org.galdevo.catalog.ConnectorTableInfo;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.example.ExampleHost;
import org.galdevo.example.ExportExample;
import org.galdevo.example.FileExportClient;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.ExportManagerInterface;
import org.galdevo.iv2.Site;
import org.galdevo.iv2.TxnEgo;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.sysprocs.ExportControl;
import org.galdevo.utils.PbdSegmentName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.voltcore.utils.Pair;

/**
 * What E3ExportManager offers the server besides the export path, driven as the example host
 * drives it: restart from the overflow directory, snapshot restore, catalog change, gap release,
 * migrate deletes, sync and shutdown.
 */
public class E3ExportLifecycleTest {
    /**
     * Column specs as name:type, giving the ID and NAME columns of ORDERS.
     */
    private static final String[] HEADER = { "ID:BIGINT", "NAME:STRING" };

    @TempDir
    Path m_dir;

    /**
     * Ids run from 1 to count with names "name" + id. On two partitions pushRows sends odd ids to
     * partition 1 and even ids to partition 0, as the expected lines show.
     */
    private static List<Object[]> rows(int count) {
        List<Object[]> rows = new ArrayList<>();
        for (long id = 1; id <= count; id++) {
            rows.add(new Object[] { id, "name" + id });
        }
        return rows;
    }

    private static List<String> lines(File out) throws Exception {
        List<String> lines = new ArrayList<>(Files.readAllLines(out.toPath()));
        // A natural sort of whole lines puts partition 0 before partition 1 and keeps single-digit
        // sequence numbers in numeric order.
        lines.sort(null);
        return lines;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 tries 20 ms apart, about 10 seconds; the final assert turns a timeout into a
        // failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits on one partition's stats row, read once a try so the row's fields agree. */
    private static void await(E3ExportManager manager, int partition, Predicate<ExportStatsBase.ExportStatsRow> done)
            throws InterruptedException {
        await(() -> done.test(stats(manager).get(partition)));
    }

    private static Map<Integer, ExportStatsBase.ExportStatsRow> stats(E3ExportManager manager) {
        // The TreeMap orders rows by ascending partition, which the key-list check in the restore
        // test relies on.
        Map<Integer, ExportStatsBase.ExportStatsRow> rows = new TreeMap<>();
        manager.getStats(false).forEach(r -> rows.put(r.m_partitionId, r));
        return rows;
    }

    private static void push(String stream, int partition, long start, List<Object[]> rows, List<VoltType> types) {
        // last is the final row's sequence number, so start 1 with 2 rows gives last 2. The
        // transaction id is built from last and the partition.
        long last = start + rows.size() - 1;
        E3ExportManager.pushExportBuffer(partition, stream, start, last, rows.size(), last, 1, 0,
                ExecutionEngine.writeExportBuffer(partition, partition, start, last, last,
                        TxnEgo.makeTxnId(last, partition), types, rows));
    }

    @Test
    public void restartDeliversFromTheOverflowDirectoryWhatWasNotAcked() throws Exception {
        File first = m_dir.resolve("first.out").toFile();
        CatalogContext catalog = ExportExample.catalog(HEADER, first.getPath());
        RealGaldeVo host = ExampleHost.startHost(m_dir.toFile(), 2, catalog);
        // The last argument is how many rows per partition are acked before the stop. With 0 none
        // are acked, so first.out stays empty and all five rows stay in the overflow directory.
        ExportExample.runAndStop(host, catalog, rows(5), 0);
        assertEquals(0, Files.readAllLines(first.toPath()).size());
        // a stream no longer exported left its files behind
        File overflow = new File(host.getExportOverflowPath());
        // These files are named for a stream OLD that the catalog does not export, and the restart
        // must delete both.
        File oldAd = new File(overflow, "OLD_0.ad");
        File oldSegment = new File(overflow, PbdSegmentName.createName("OLD_0", 1));
        assertTrue(oldAd.createNewFile() && oldSegment.createNewFile());

        File second = m_dir.resolve("second.out").toFile();
        CatalogContext again = ExportExample.catalog(HEADER, second.getPath());
        // Same directory, new output file: everything in second.out has to come from the overflow
        // files left by the first host.
        RealGaldeVo restarted = ExampleHost.startHost(m_dir.toFile(), 2, again);
        E3ExportManager manager = ExportExample.startExport(restarted, again);
        assertTrue(ExportExample.awaitDelivered(restarted, 10_000));
        manager.shutdown();

        assertFalse(oldAd.exists() || oldSegment.exists());
        // All five unacked rows arrive exactly once, with even ids on partition 0 and odd ids on
        // partition 1.
        assertEquals(Arrays.asList("ORDERS,0,1,2,name2", "ORDERS,0,2,4,name4", "ORDERS,1,1,1,name1",
                "ORDERS,1,2,3,name3", "ORDERS,1,3,5,name5"), lines(second));
    }

    @Test
    public void restoreResumesAfterTheCursorDropsRowsAfterTheSnapshotAndDrainsLeftBehindSources() throws Exception {
        CatalogContext catalog = ExportExample.catalog(HEADER, m_dir.resolve("first.out").toString());
        RealGaldeVo host = ExampleHost.startHost(m_dir.toFile(), 3, catalog);
        // each of the three partitions gets 4 rows; the first 2 are acked into the durable cursor
        ExportExample.runAndStop(host, catalog, rows(12), 2);

        // the host comes back with two partitions; partition 2's source is left behind
        File out = m_dir.resolve("restored.out").toFile();
        CatalogContext again = ExportExample.catalog(HEADER, out.getPath());
        RealGaldeVo restarted = ExampleHost.startHost(m_dir.toFile(), 2, again);
        // The map gives each partition's snapshot sequence number: 3 for partitions 0 and 1, and 2
        // for partition 2.
        E3ExportManager manager = ExportExample.startExport(restarted, again, Map.of(0, 3L, 1, 3L, 2, 2L));
        File leftBehind = new File(restarted.getExportOverflowPath(), "ORDERS_2.ad");
        // Partition 2 is not on the restarted host, so its source is drained and its .ad file
        // removed.
        await(() -> !leftBehind.exists());
        assertTrue(ExportExample.awaitDelivered(restarted, 10_000));
        Map<Integer, ExportStatsBase.ExportStatsRow> stats = stats(manager);
        assertEquals(Arrays.asList(0, 1), new ArrayList<>(stats.keySet()));
        for (ExportStatsBase.ExportStatsRow row : stats.values()) {
            assertEquals(3, row.m_tupleCount);
            assertEquals(0, row.m_tuplesPending);
        }
        manager.shutdown();
        // acked rows (sequence 1, 2) are not delivered again, rows after the snapshot (4) are dropped
        assertEquals(Arrays.asList("ORDERS,0,3,9,name9", "ORDERS,1,3,7,name7"), lines(out));
    }

    @Test
    public void catalogChangeSwapsStreamsAndTargetsOrOnlyMovesTheGeneration() throws Exception {
        CatalogContext catalog = ExportExample.catalog(HEADER, m_dir.resolve("orders.out").toString());
        RealGaldeVo host = ExampleHost.startHost(m_dir.toFile(), 2, catalog);
        E3ExportManager manager = ExportExample.startExport(host, catalog);
        Map<Integer, Integer> counts = ExportExample.pushRows(catalog, rows(4));
        assertTrue(ExportExample.awaitAcked(manager, counts, 10_000));

        // generation 2: stream ORDERS and its connector go, stream ITEMS comes with a new connector
        Database db = new Database("database");
        // ITEMS is a stream whose single BIGINT column is also its partition column.
        Table items = new Table("ITEMS");
        items.setTabletype(TableType.STREAM);
        Column id = new Column("ID", VoltType.BIGINT.getValue(), 8);
        items.getColumns().add(id);
        items.setPartitioncolumn(id);
        db.getTables().add(items);
        Connector connector = new Connector("items_target");
        connector.getTableinfo().add(new ConnectorTableInfo(items));
        // __EXPORT_TO_TYPE__ names the export client class, and the file property gives its output
        // path.
        connector.getConfig().add(new ConnectorProperty("__EXPORT_TO_TYPE__", FileExportClient.class.getName()));
        File itemsOut = m_dir.resolve("items.out").toFile();
        connector.getConfig().add(new ConnectorProperty("file", itemsOut.getPath()));
        db.getConnectors().add(connector);
        CatalogContext changed = new CatalogContext(2, db);
        host.setCatalogContext(changed);
        List<Pair<Integer, Integer>> sites = Arrays.asList(new Pair<>(0, 0), new Pair<>(1, 1));
        // The third flag marks a new export generation; here it removes the ORDERS sources
        // together with their connector.
        manager.updateCatalog(changed, true, true, sites);

        File overflow = new File(host.getExportOverflowPath());
        // Only the ITEMS .ad files remain, one per partition; every ORDERS file has left the
        // overflow directory.
        assertEquals(Arrays.asList("ITEMS_0.ad", "ITEMS_1.ad"), Arrays.stream(overflow.list()).sorted().collect(Collectors.toList()));
        List<VoltType> types = Arrays.asList(VoltType.BIGINT);
        push("ITEMS", 0, 1, Arrays.asList(new Object[] { 10L }, new Object[] { 12L }), types);
        await(manager, 0, r -> r.m_tuplesPending == 0 && r.m_tupleCount == 2);
        assertEquals(2, manager.getStats(false).size());
        // The target is reported in upper case as ITEMS_TARGET, though the connector was created
        // as items_target.
        assertEquals("ITEMS_TARGET", manager.getStats(false).get(0).m_exportTarget);
        assertEquals(Map.of(0, 2L), manager.getLastAckedSeqNumberCursor().getCursors("ITEMS"));
        assertTrue(manager.getLastAckedSeqNumberCursor().getCursors("ORDERS").isEmpty());

        // generation 3 without a new export generation: sources and targets carry on
        CatalogContext next = new CatalogContext(3, db);
        host.setCatalogContext(next);
        // With the flag false, the existing sources and target also serve partition 1's later
        // push.
        manager.updateCatalog(next, true, false, sites);
        push("ITEMS", 1, 1, Arrays.<Object[]>asList(new Object[] { 11L }), types);
        await(manager, 1, r -> r.m_tuplesPending == 0 && r.m_tupleCount == 1);

        // generation 4 drops the last stream but keeps its connector: the idle target still stops
        db.getTables().delete("ITEMS");
        connector.getTableinfo().delete("ITEMS");
        CatalogContext empty = new CatalogContext(4, db);
        host.setCatalogContext(empty);
        // A generation with no streams still stops the idle target; the preemptive timeout fails
        // the test if shutdown hangs.
        manager.updateCatalog(empty, true, true, sites);
        assertTimeoutPreemptively(Duration.ofSeconds(10), manager::shutdown);
        // ITEMS lines have no name field because the stream has only ID.
        assertEquals(Arrays.asList("ITEMS,0,1,10", "ITEMS,0,2,12", "ITEMS,1,1,11"), lines(itemsOut));
    }

    @Test
    public void releaseOnTheLeaderUnblocksAReaderStuckOnAGap() throws Exception {
        File out = m_dir.resolve("out").toFile();
        CatalogContext catalog = ExportExample.catalog(HEADER, out.getPath());
        RealGaldeVo host = ExampleHost.startHost(m_dir.toFile(), 2, catalog);
        // the buffers are queued before the partition is led, so the first polls meet the gap
        E3ExportManager manager = new E3ExportManager(0, catalog, host.getHostMessenger());
        ExportManagerInterface.setInstance(manager);
        List<Pair<Integer, Integer>> sites = Arrays.asList(new Pair<>(0, 0), new Pair<>(1, 1));
        manager.initialize(catalog, sites, false);
        manager.clientInterfaceStarted(host.getClientInterface());
        manager.startPolling(catalog, ExportDataSource.StreamStartAction.INITIALIZATION);
        List<VoltType> types = Arrays.asList(VoltType.BIGINT, VoltType.STRING);
        // Sequences 1-2 and 5-6 leave 3 and 4 missing, a gap of 2 that stops partition 0's reader.
        push("ORDERS", 0, 1, Arrays.asList(new Object[] { 2L, "a" }, new Object[] { 4L, "b" }), types);
        push("ORDERS", 0, 5, Arrays.asList(new Object[] { 10L, "e" }, new Object[] { 12L, "f" }), types);
        manager.becomeLeader(0);
        await(manager, 0, r -> "BLOCKED".equals(r.m_status) && r.m_queueGap == 2);

        VoltTable results = new VoltTable(new VoltTable.ColumnInfo("SOURCE", VoltType.STRING),
                new VoltTable.ColumnInfo("TARGET", VoltType.STRING), new VoltTable.ColumnInfo("PARTITION", VoltType.INTEGER),
                new VoltTable.ColumnInfo("STATUS", VoltType.STRING), new VoltTable.ColumnInfo("MESSAGE", VoltType.STRING));
        // Stream and target are named in lower case, yet the single result row reports ORDERS,
        // partition 0 and SUCCESS.
        manager.processStreamControl("orders", Arrays.asList("file_target"), ExportControl.OperationMode.RELEASE, results);
        assertEquals(1, results.getRowCount());
        results.advanceRow();
        assertEquals(Arrays.asList("ORDERS", 0, "SUCCESS"), Arrays.asList(results.get(0), results.get(2), results.get(3)));
        // After the release the reader skips 3 and 4 and delivers 5 and 6, so all four pushed rows
        // reach the output.
        await(manager, 0, r -> r.m_tuplesPending == 0 && "ACTIVE".equals(r.m_status));
        manager.shutdown();
        assertEquals(Arrays.asList("ORDERS,0,1,2,a", "ORDERS,0,2,4,b", "ORDERS,0,5,10,e", "ORDERS,0,6,12,f"), lines(out));
    }

    @Test
    public void ackedRowsOfAMigrateTableAreDeletedOnItsSite() throws Exception {
        CatalogContext catalog = ExportExample.catalog(HEADER, m_dir.resolve("out").toString());
        // As a migrate table, ORDERS has its rows deleted on their site once their export is
        // acked.
        catalog.tables.get("ORDERS").setTabletype(TableType.PERSISTENT_MIGRATE);
        RealGaldeVo host = ExampleHost.startHost(m_dir.toFile(), 2, catalog);
        // partition 1 migrates rows 1, 3 and 5 in the transactions that push sequence 2 and 3, and
        // 2 more rows in a later transaction that is not exported yet
        Site site = host.getInitiator(1).getSite();
        // Starting from 7, acking the transactions of sequences 2 and 3 deletes 2 + 1 rows,
        // leaving the 4 awaited below.
        site.getTableRowCounts().put("ORDERS", 7L);
        // Keys are transaction ids built from a sequence number and partition 1, and values are
        // the rows each one migrates. Partition 1 only reaches sequence 3 with five rows, so the
        // entry for 9 is never acked.
        ConcurrentSkipListMap<Long, Long> migrating = new ConcurrentSkipListMap<>(Map.of(
                TxnEgo.makeTxnId(2, 1), 2L, TxnEgo.makeTxnId(3, 1), 1L, TxnEgo.makeTxnId(9, 1), 2L));
        site.getMigratingRows().put("ORDERS", migrating);

        E3ExportManager manager = ExportExample.startExport(host, catalog);
        Map<Integer, Integer> counts = ExportExample.pushRows(catalog, rows(5));
        assertTrue(ExportExample.awaitAcked(manager, counts, 10_000));
        await(() -> site.getTableRowCounts().get("ORDERS") == 4L);
        manager.shutdown();
        assertEquals(Arrays.asList(TxnEgo.makeTxnId(9, 1)), new ArrayList<>(migrating.keySet()));
        // The deletes are recorded as an @MigrateRowsDeleterNT invocation on initiator 16383's
        // site.
        assertEquals("@MigrateRowsDeleterNT", host.getInitiator(16383).getSite().getInvocations().get(0).getProcName());
    }

    @Test
    public void syncWritesQueuedBuffersShutdownKeepsTheFilesAndClearEmptiesTheDirectory() throws Exception {
        CatalogContext catalog = ExportExample.catalog(HEADER, m_dir.resolve("out").toString());
        RealGaldeVo host = ExampleHost.startHost(m_dir.toFile(), 2, catalog);
        E3ExportManager manager = ExportExample.startExport(host, catalog);
        File overflow = new File(host.getExportOverflowPath());
        // The switch is static, so the finally block restores it and a failure here cannot leave
        // later tests without a downstream.
        FileExportClient.setDownstreamAvailable(false);
        try {
            ExportExample.pushRows(catalog, rows(7));
            // Nothing is acked while the downstream is down, so sync has to write the queued
            // buffers to .pbd segments.
            manager.sync();
            assertEquals(4, overflow.list((d, n) -> n.endsWith(".pbd")).length);
            manager.shutdown();
        } finally {
            FileExportClient.setDownstreamAvailable(true);
        }
        // closed sources ignore pushes; their files stay for the next start, beside the cursor
        ExportExample.pushRows(catalog, rows(9), 2, 4, 5);
        assertEquals(6, overflow.list().length);
        assertEquals(1, new File(host.getExportCursorPath()).list().length);

        // clearOverflowData removes every file in the overflow directory, segments and .ad files
        // alike.
        manager.clearOverflowData();
        assertEquals(0, overflow.list().length);
    }
}
