/*
 * Runs the whole export path on a two-partition host. Nine rows are pushed through ExportExample,
 * and the test then checks stats, the overflow directory, the acked cursor and the connector's
 * output file. pushRows returns the number of rows pushed to each partition, and both the ack wait
 * and the per-partition stats checks use these counts.
 */
package org.galdevo.e3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galdevo.CatalogContext;
import org.galdevo.ExportStatsBase;
import org.galdevo.RealGaldeVo;
import org.galdevo.example.ExampleHost;
import org.galdevo.example.ExportExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The export path as the host drives it: rows pushed by the engine reach the connector's client
 * once each, in sequence order per partition, are acked, released and recorded in the cursor.
 */
public class E3ExportJobTest {
    @TempDir
    Path m_dir;

    @Test
    public void pushedRowsAreExportedAckedAndReleased() throws Exception {
        File out = m_dir.resolve("out.csv").toFile();
        CatalogContext catalog = ExportExample.catalog(new String[] { "ID:BIGINT", "NAME:STRING" }, out.getPath());
        RealGaldeVo host = ExampleHost.startHost(m_dir.toFile(), 2, catalog);
        E3ExportManager manager = ExportExample.startExport(host, catalog);
        List<Object[]> rows = new ArrayList<>();
        for (long id = 1; id <= 9; id++) {
            rows.add(new Object[] { id, "name" + id });
        }
        // counts maps each partition to the rows pushed to it; awaitAcked waits up to 10 000 ms
        // for all of them to be acked.
        Map<Integer, Integer> counts = ExportExample.pushRows(catalog, rows);
        assertTrue(ExportExample.awaitAcked(manager, counts, 10_000));

        List<ExportStatsBase.ExportStatsRow> stats = manager.getStats(false);
        assertEquals(2, stats.size());
        for (ExportStatsBase.ExportStatsRow row : stats) {
            assertEquals(counts.get(row.m_partitionId).longValue(), row.m_tupleCount);
            assertEquals(0, row.m_tuplesPending);
            assertEquals("TRUE", row.m_exportingRole);
        }
        // acked blocks leave the overflow directory; the cursor holds the committed numbers
        File[] segments = new File(host.getExportOverflowPath()).listFiles((d, n) -> n.endsWith(".pbd"));
        assertEquals(0, segments.length);
        // Partition 0 received the even ids 2, 4, 6 and 8, and partition 1 the odd ids 1 to 9, so
        // their cursors stand at 4 and 5.
        assertEquals(Map.of(0, 4L, 1, 5L), manager.getLastAckedSeqNumberCursor().getCursors("ORDERS"));
        manager.shutdown();

        List<String> expected = new ArrayList<>();
        for (long seq = 1; seq <= 4; seq++) {
            // Each line is stream, partition, sequence, id and name. On partition 0, sequence k
            // holds id 2k; on partition 1 it holds id 2k - 1.
            expected.add("ORDERS,0," + seq + "," + (2 * seq) + ",name" + (2 * seq));
        }
        for (long seq = 1; seq <= 5; seq++) {
            expected.add("ORDERS,1," + seq + "," + (2 * seq - 1) + ",name" + (2 * seq - 1));
        }
        List<String> lines = new ArrayList<>(Files.readAllLines(out.toPath()));
        // Comparing only the first nine characters, "ORDERS,0," or "ORDERS,1,", groups the lines
        // by partition. The stable sort keeps each partition's file order, so the check also
        // proves delivery in sequence order.
        lines.sort((a, b) -> a.substring(0, 9).compareTo(b.substring(0, 9)));
        assertEquals(expected, lines);
    }
}
