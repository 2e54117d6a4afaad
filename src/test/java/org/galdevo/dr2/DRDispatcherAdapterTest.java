/*
 * Exercises DRDispatcherAdapter in four ways. It turns a site's tracker JSON into per-cluster,
 * per-producer-partition tracker data, merges such data from several consumer partitions, counts
 * producer partitions, and routes get-tracker responses to the callback registered for their
 * handle. tracker and sitePayload build the JSON that a consumer partition's site reports.
 * adapterOnHost starts a two-partition host whose sites report distinct last consumer unique ids.
 */
package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ClientResponseImpl;
import org.galdevo.RealGaldeVo;
import org.galdevo.catalog.Database;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.SyncCallback;
import org.galdevo.dr2.DRDispatcherAdapter.DispatchedCallback;
import org.galdevo.dr2.DRDispatcherAdapter.PerProducerTrackerData;
import org.galdevo.example.ExampleHost;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DRDispatcherAdapterTest {
    /**
     * First DR id of cluster 2; toShortString prints C2 + 15 as 2:15.
     */
    private static final long C2 = 2L << 55;

    /**
     * One producer partition's tracker: spUniqueId is 100 + pid, mpUniqueId is 900 and
     * lastReceivedLogId is given. range holds one [start, end] pair or two, so it needs 2 or 4
     * values.
     */
    private static String tracker(int pid, long lastReceived, long... range) {
        return "{\"producerPartitionId\":" + pid + ",\"spUniqueId\":" + (100 + pid) + ",\"mpUniqueId\":900,"
                + "\"lastReceivedLogId\":" + lastReceived + ",\"drIdRanges\":[[" + range[0] + "," + range[1] + "]"
                + (range.length > 2 ? ",[" + range[2] + "," + range[3] + "]" : "") + "]}";
    }

    /**
     * A site's report: its last consumer SP and MP unique ids (the MP one always 77) and trackers
     * for clusters 2 and 3, keyed by producer partition.
     */
    private static String sitePayload(long sp, String cluster2, String cluster3) {
        return "{\"lastConsumerSpUniqueId\":" + sp + ",\"lastConsumerMpUniqueId\":77,\"trackers\":{\"2\":{" + cluster2
                + "},\"3\":{" + cluster3 + "}}}";
    }

    @Test
    void onlyTheDispatchersClusterAndTheAskedProducerPartitionsAreKept() throws Exception {
        DRConsumerDispatcher dispatcher = new DRConsumerDispatcher((byte) 2, null);
        String json = sitePayload(5010, "\"0\":" + tracker(0, 41, C2, C2 + 9) + ",\"1\":" + tracker(1, 39, C2, C2 + 5),
                "\"0\":" + tracker(0, 7, 3L << 55, (3L << 55) + 3));

        // Called as consumer partition 1 and asking only for producer partition 0, so cluster 3
        // and producer partition 1 are dropped.
        Map<Integer, Map<Integer, PerProducerTrackerData>> kept =
                DRDispatcherAdapter.deserializeInterestedTrackerFromDest(1, json, dispatcher, Set.of(0));
        assertEquals(Set.of(2), kept.keySet());
        assertEquals(Set.of(0), kept.get(2).keySet());
        PerProducerTrackerData data = kept.get(2).get(0);
        // Each map is keyed by the asking consumer partition 1: the tracker's lastReceivedLogId 41
        // becomes the last sent log id, and the site's unique ids 5010 and 77 are kept.
        assertEquals(Map.of(1, 41L), data.m_lastSentLogIds);
        assertEquals(Map.of(1, 5010L), data.m_lastLocalSpUniqueIds);
        assertEquals(Map.of(1, 77L), data.m_lastLocalMpUniqueIds);
    }

    @Test
    void mergingUnitesRangesPerConsumerPartitionAndLeavesSourcesAlone() throws Exception {
        // A null dispatcher and a null partition set keep every cluster and producer partition.
        Map<Integer, Map<Integer, PerProducerTrackerData>> fromP0 = DRDispatcherAdapter.deserializeInterestedTrackerFromDest(
                0, sitePayload(5000, "\"0\":" + tracker(0, 41, C2, C2 + 10), ""), null, null);
        Map<Integer, Map<Integer, PerProducerTrackerData>> fromP1 = DRDispatcherAdapter.deserializeInterestedTrackerFromDest(
                1, sitePayload(5010, "\"0\":" + tracker(0, 45, C2, C2 + 5, C2 + 11, C2 + 15), ""), null, null);

        Map<Integer, Map<Integer, PerProducerTrackerData>> result = new HashMap<>();
        DRDispatcherAdapter.mergeSrcTrackers(result, fromP0);
        DRDispatcherAdapter.mergeSrcTrackers(result, fromP1);
        PerProducerTrackerData merged = result.get(2).get(0);
        // Ranges 0-10, and 0-5 with 11-15, unite into one range 0-15, while the last sent log ids
        // 41 and 45 stay apart under consumer partitions 0 and 1.
        assertEquals("pid 0 ranges [2:0-15] sp 100 mp 900", merged.m_tracker.toShortString());
        assertEquals(Map.of(0, 41L, 1, 45L), merged.m_lastSentLogIds);
        assertEquals(Map.of(0, 5000L, 1, 5010L), merged.m_lastLocalSpUniqueIds);
        // The merge leaves fromP0's tracker and maps as they were.
        assertEquals("pid 0 ranges [2:0-10] sp 100 mp 900", fromP0.get(2).get(0).m_tracker.toShortString());
        assertEquals(Map.of(0, 41L), fromP0.get(2).get(0).m_lastSentLogIds);
        // Cluster 3 reported no trackers, so it merges into an empty map.
        assertEquals(Set.of(), result.get(3).keySet());
    }

    @Test
    void producerPartitionCountLeavesOutTheMpPartition() throws Exception {
        String json = sitePayload(1, "\"0\":" + tracker(0, 1, C2, C2) + ",\"1\":" + tracker(1, 1, C2, C2)
                + ",\"16383\":" + tracker(16383, 1, C2, C2), "");
        // Cluster 2 has trackers for 0, 1 and 16383, and the count of 2 leaves 16383 out; cluster
        // 4 has no trackers at all.
        assertEquals(2, DRDispatcherAdapter.getProducerPartitionCountFromSPTrackerJSON(json,
                new DRConsumerDispatcher((byte) 2, null)));
        assertEquals(0, DRDispatcherAdapter.getProducerPartitionCountFromSPTrackerJSON(json,
                new DRConsumerDispatcher((byte) 4, null)));
    }

    private static DRDispatcherAdapter adapterOnHost(File dir) {
        RealGaldeVo host = ExampleHost.startHost(dir, 2, new CatalogContext(1, new Database("db")));
        // The distinct last consumer SP unique ids, 1000 and 1001, tell which site answered.
        host.getInitiator(0).getSite().setLastConsumerUniqueIds(1000, 1);
        host.getInitiator(1).getSite().setLastConsumerUniqueIds(1001, 1);
        return new DRDispatcherAdapter(null, host.getClientInterface());
    }

    @Test
    void eachResponseReachesTheCallbackOfItsHandle(@TempDir File dir) throws Exception {
        DRDispatcherAdapter adapter = adapterOnHost(dir);
        SyncCallback[] callbacks = { new SyncCallback(), new SyncCallback() };
        // Tasks go out for partition 1 before partition 0, so each callback getting its own site's
        // id shows that responses are matched by handle, not by order.
        for (int partition = 1; partition >= 0; partition--) {
            assertTrue(adapter.createExecuteTaskForGetTracker(partition, new DispatchedCallback(null, callbacks[partition])));
        }
        for (int partition = 0; partition < 2; partition++) {
            callbacks[partition].waitForResponse();
            JSONObject json = new JSONObject(callbacks[partition].getResponse().getAppStatusString());
            assertEquals(1000 + partition, json.getLong("lastConsumerSpUniqueId"));
        }
        adapter.shutdownAdapter();
    }

    @Test
    void aResponseUnderAnUnregisteredHandleReachesNoCallbackAndStopsNoDispatcher(@TempDir File dir) throws Exception {
        DRDispatcherAdapter adapter = adapterOnHost(dir);
        AtomicInteger calls = new AtomicInteger();
        AtomicInteger failures = new AtomicInteger();
        DRConsumerDispatcher dispatcher = new DRConsumerDispatcher((byte) 2, adapter) {
            @Override
            void unrecoverable(Exception e) {
                failures.incrementAndGet();
            }
        };
        SyncCallback sync = new SyncCallback();
        assertTrue(adapter.createExecuteTaskForGetTracker(0, new DispatchedCallback(dispatcher, response -> {
            calls.incrementAndGet();
            sync.clientCallback(response);
        })));
        sync.waitForResponse();

        // The same response again: its handle was used up by the first delivery
        adapter.enqueue(new ClientInterface.ClientResponseWork((ClientResponseImpl) sync.getResponse()));
        // A response under handle 4242, which was never registered.
        ClientResponseImpl stray = new ClientResponseImpl(ClientResponse.SUCCESS, new org.galdevo.VoltTable[0], null);
        stray.setClientHandle(4242);
        adapter.enqueue(new ClientInterface.ClientResponseWork(stray));

        // Only the first delivery reached the callback, and neither stray response made the
        // dispatcher unrecoverable.
        assertEquals(1, calls.get());
        assertEquals(0, failures.get());
        adapter.shutdownAdapter();
    }
}
