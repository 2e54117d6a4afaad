/*
 * Drives a consumer dispatcher for producer cluster 2 on a two-partition host. It installs site
 * trackers, collects them back merged, recovers a producer partition from them and resets one
 * consumer partition's trackers. It then pauses the host to check that the DR tables are empty,
 * first with an empty orders table and then with rows in it.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.galdevo.CatalogContext;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRConsumerDrIdTracker.DRSiteDrIdTracker;
import org.galdevo.OperationMode;
import org.galdevo.RealGaldeVo;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.client.ClientResponse;
import org.galdevo.example.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DRConsumerJobTest {
    @Test
    void trackersGoInComeBackResetAndJoinIsCheckedForEmptyDRTables(@TempDir File dir) throws Exception {
        Database db = new Database("db");
        db.getTables().add(new Table("orders")).setIsdred(true);
        RealGaldeVo host = ExampleHost.startHost(dir, 2, new CatalogContext(1, db));
        AtomicInteger readerPauses = new AtomicInteger();
        // Each pause of the node DR gateway increments readerPauses.
        host.setNodeDRGateway(readerPauses::incrementAndGet);
        ConsumerDRGatewayImpl gateway = new ConsumerDRGatewayImpl(host.getClientInterface());
        DRConsumerDispatcher dispatcher = gateway.startDispatcher((byte) 2);

        // base is the cluster 2 DR id that tracker ranges print as 2:0.
        long base = 2L << 55;
        DRSiteDrIdTracker sp0 = DRConsumerDrIdTracker.createSiteTracker(7, base + 50, 300, 900, 0);
        Map<Integer, Map<Integer, DRSiteDrIdTracker>> installed = new HashMap<>();
        installed.put(2, new HashMap<>(Map.of(0, sp0,
                16383, DRConsumerDrIdTracker.createSiteTracker(3, base + 4, 0, 900, 16383))));
        assertEquals(ClientResponse.SUCCESS, dispatcher.setSiteTrackers(installed).get(10, TimeUnit.SECONDS).getStatus());

        Map<Integer, Map<Integer, DRDispatcherAdapter.PerProducerTrackerData>> merged = dispatcher.collectTrackers(null);
        assertEquals(Set.of(0, 16383), merged.get(2).keySet());
        assertEquals(sp0.toShortString(), merged.get(2).get(0).m_tracker.toShortString());
        // sp0's 7 comes back as the last sent log id of both consumer partitions.
        assertEquals(Map.of(0, 7L, 1, 7L), merged.get(2).get(0).m_lastSentLogIds);

        dispatcher.recoverProducerPartition(0).get(10, TimeUnit.SECONDS);
        // Only producer partition 0 counts, 16383 being left out, and the known segment starts at
        // sp0's DR id base + 50.
        assertEquals(1, dispatcher.getProducerPartitionCount());
        assertEquals(base + 50, dispatcher.getKnownSegmentIds().get(0).getFirst().drId);
        assertArrayEquals(new Long[] {7L, 7L}, dispatcher.getKnownSegmentIds().get(0).getSecond());

        dispatcher.resetTrackers(Set.of(1));
        // Resetting consumer partition 1 drops its entry and keeps partition 0's.
        assertEquals(Map.of(0, 7L), dispatcher.collectTrackers(null).get(2).get(0).m_lastSentLogIds);

        Runnable undo = dispatcher.pauseAndCheckForEmptyDatabase();
        assertEquals(OperationMode.PAUSED, host.getMode());
        assertEquals(1, readerPauses.get());
        undo.run();
        // Undoing the pause takes the host back to RUNNING asynchronously, so the loop polls for
        // up to 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; host.getMode() != OperationMode.RUNNING
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(OperationMode.RUNNING, host.getMode());

        // Five rows in the DR'd ORDERS table on partition 1 make the empty-database check throw.
        host.getInitiator(1).getSite().getTableRowCounts().put("ORDERS", 5L);
        assertThrows(DRConsumerException.class, dispatcher::pauseAndCheckForEmptyDatabase);
        gateway.shutdown();
    }
}
