package org.galdevo.example;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.galdevo.CatalogContext;
import org.galdevo.DRConsumerDrIdTracker.DRSiteDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.OperationMode;
import org.galdevo.RealGaldeVo;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.client.ClientResponse;
import org.galdevo.dr2.ConsumerDRGatewayImpl;
import org.galdevo.dr2.DRConsumerDispatcher;
import org.galdevo.dr2.DRConsumerException;
import org.galdevo.dr2.DRDispatcherAdapter.PerProducerTrackerData;
import org.galdevo.dr2.DRIDTrackerHelper;
import org.galdevo.iv2.Site;
import org.json.JSONArray;
import org.json.JSONObject;
import org.voltcore.utils.Pair;

/**
 * dr-consumer: the consumer DR gateway and one dispatcher run the tracker and join steps in the
 * local database; each step's result is printed.
 */
public class DrConsumerExample {
    public static void run(String[] args) throws Exception {
        JSONObject in = new JSONObject(Files.readString(new File(args[0]).toPath()));
        int partitions = in.getInt("partitions");
        byte clusterId = (byte) in.getInt("producerClusterId");

        Database db = new Database("database");
        for (Object o : in.getJSONArray("tables")) {
            Table table = db.getTables().add(new Table(((JSONObject) o).getString("name")));
            table.setIsdred(((JSONObject) o).getBoolean("dr"));
        }
        RealGaldeVo host = ExampleHost.startHost(Files.createTempDirectory("dr-consumer").toFile(), partitions,
                new CatalogContext(1, db));
        AtomicInteger readerPauses = new AtomicInteger();
        host.setNodeDRGateway(readerPauses::incrementAndGet);
        for (Object o : in.getJSONArray("tables")) {
            JSONObject rows = ((JSONObject) o).getJSONObject("rows");
            for (String p : rows.keySet()) {
                site(host, Integer.parseInt(p)).getTableRowCounts().put(((JSONObject) o).getString("name").toUpperCase(), rows.getLong(p));
            }
        }
        JSONObject uniqueIds = in.getJSONObject("lastConsumerUniqueIds");
        for (String p : uniqueIds.keySet()) {
            JSONArray ids = uniqueIds.getJSONArray(p);
            site(host, Integer.parseInt(p)).setLastConsumerUniqueIds(ids.getLong(0), ids.getLong(1));
        }

        ConsumerDRGatewayImpl gateway = new ConsumerDRGatewayImpl(host.getClientInterface());
        DRConsumerDispatcher dispatcher = gateway.startDispatcher(clusterId);
        System.out.println("dr-consumer: " + partitions + " partitions, dispatcher for producer cluster " + clusterId);

        Map<Integer, Map<Integer, DRSiteDrIdTracker>> installed =
                DRIDTrackerHelper.clusterTrackersFromJSON(in.getJSONObject("trackers"));
        ClientResponse set = dispatcher.setSiteTrackers(installed).get(10, TimeUnit.SECONDS);
        System.out.println("setSiteTrackers: status " + set.getStatus() + ", clusters installed " + new TreeMap<>(installed).keySet());

        System.out.println("collectTrackers (sync):");
        Map<Integer, Map<Integer, PerProducerTrackerData>> merged = dispatcher.collectTrackers(null);
        print(merged);
        boolean equal = merged.keySet().equals(Collections.singleton((int) clusterId))
                && merged.get((int) clusterId).keySet().equals(installed.get((int) clusterId).keySet());
        for (Map.Entry<Integer, DRSiteDrIdTracker> e : installed.get((int) clusterId).entrySet()) {
            equal &= merged.get((int) clusterId).get(e.getKey()).m_tracker.toShortString().equals(e.getValue().toShortString());
        }
        System.out.println("  merged trackers equal to those installed for cluster " + clusterId + ": " + equal);

        System.out.println("recoverProducerPartition (async) for each producer partition:");
        for (int pid : new TreeMap<>(installed.get((int) clusterId)).keySet()) {
            dispatcher.recoverProducerPartition(pid).get(10, TimeUnit.SECONDS);
        }
        System.out.println("  producer partition count: " + dispatcher.getProducerPartitionCount());
        for (Map.Entry<Integer, Pair<DRLogSegmentId, Long[]>> e : new TreeMap<>(dispatcher.getKnownSegmentIds()).entrySet()) {
            System.out.println("  producer pid " + e.getKey() + " resumes after " + e.getValue().getFirst()
                    + ", last log id sent to each consumer partition " + Arrays.toString(e.getValue().getSecond()));
        }

        int reset = in.getInt("resetPartition");
        dispatcher.resetTrackers(Collections.singleton(reset));
        System.out.println("resetTrackers on consumer partition " + reset + ", then collectTrackers (sync):");
        print(dispatcher.collectTrackers(null));

        System.out.println("pauseAndCheckForEmptyDatabase with the DR tables empty:");
        Runnable undo = dispatcher.pauseAndCheckForEmptyDatabase();
        System.out.println("  mode " + host.getMode() + ", DR reader pauses " + readerPauses.get());
        undo.run();
        for (long end = System.currentTimeMillis() + 10000; host.getMode() != OperationMode.RUNNING
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        System.out.println("  undo task run: mode " + host.getMode());

        JSONObject rows = in.getJSONObject("rowsForSecondJoin");
        site(host, rows.getInt("partition")).getTableRowCounts().put(rows.getString("table").toUpperCase(), rows.getLong("rows"));
        System.out.println("pauseAndCheckForEmptyDatabase with " + rows.getLong("rows") + " rows in " + rows.getString("table")
                + " on partition " + rows.getInt("partition") + ":");
        try {
            dispatcher.pauseAndCheckForEmptyDatabase();
            System.out.println("  join allowed");
        } catch (DRConsumerException e) {
            System.out.println("  join refused: " + e.getMessage() + "; mode " + host.getMode()
                    + ", DR reader pauses " + readerPauses.get());
        }
        gateway.shutdown();
    }

    private static Site site(RealGaldeVo host, int partition) {
        return host.getInitiator(partition).getSite();
    }

    private static void print(Map<Integer, Map<Integer, PerProducerTrackerData>> trackers) {
        for (Map.Entry<Integer, Map<Integer, PerProducerTrackerData>> cluster : new TreeMap<>(trackers).entrySet()) {
            for (Map.Entry<Integer, PerProducerTrackerData> e : new TreeMap<>(cluster.getValue()).entrySet()) {
                System.out.println("  cluster " + cluster.getKey() + " " + e.getValue().m_tracker.toShortString()
                        + "; by consumer partition: last sent log id " + new TreeMap<>(e.getValue().m_lastSentLogIds)
                        + ", last sp unique id " + new TreeMap<>(e.getValue().m_lastLocalSpUniqueIds));
            }
        }
    }
}
