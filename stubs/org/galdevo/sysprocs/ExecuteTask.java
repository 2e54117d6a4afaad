/* Stand-in for the host server's @ExecuteTask_SP and @ExecuteTask system procedures, for the DR
 * tracker tasks: they read, reset and set the DR trackers that the stand-in sites keep. */
package org.galdevo.sysprocs;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.galdevo.ClientInterface;
import org.galdevo.ClientResponseImpl;
import org.galdevo.DRConsumerDrIdTracker.DRSiteDrIdTracker;
import org.galdevo.RealGaldeVo;
import org.galdevo.TheHashinator;
import org.galdevo.VoltTable;
import org.galdevo.client.ClientResponse;
import org.galdevo.dr2.DRIDTrackerHelper;
import org.galdevo.iv2.Site;
import org.galdevo.jni.ExecutionEngine.TaskType;
import org.json.JSONObject;

public class ExecuteTask {
    /**
     * @ExecuteTask_SP on one site: the partition key, then the task (ordinal byte, then its
     * arguments). A key of another partition gets a mispartitioned response with the hashinator.
     */
    public static ClientResponseImpl runSp(Site site, Object[] params) throws Exception {
        if (TheHashinator.getPartitionForParameter((byte[]) params[0]) != site.getPartitionId()) {
            ClientResponseImpl response = new ClientResponseImpl(ClientResponse.TXN_MISPARTITIONED, new VoltTable[0],
                    "Partition key does not belong to partition " + site.getPartitionId());
            response.setMispartitionedResult(TheHashinator.getCurrentVersionedConfig());
            return response;
        }
        byte[] task = (byte[]) params[1];
        switch (TaskType.values()[task[0]]) {
        case SP_JAVA_GET_DRID_TRACKER:
            JSONObject json = new JSONObject().put("lastConsumerSpUniqueId", site.getLastConsumerSpUniqueId())
                    .put("lastConsumerMpUniqueId", site.getLastConsumerMpUniqueId())
                    .put("trackers", DRIDTrackerHelper.clusterTrackersToJSON(site.getDrTrackers()));
            ClientResponseImpl response = ClientInterface.success();
            response.setAppStatus((byte) 0, json.toString());
            return response;
        case RESET_DR_APPLIED_TRACKER_SINGLE:
            site.getDrTrackers().remove((int) task[1]);
            return ClientInterface.success();
        default:
            throw new IllegalArgumentException("Task " + TaskType.values()[task[0]] + " does not run on one partition");
        }
    }

    /**
     * @ExecuteTask on every partition's site: a 4-byte task ordinal, then the task's payload.
     */
    public static ClientResponseImpl runEverywhere(RealGaldeVo host, Object[] params) throws Exception {
        ByteBuffer buf = ByteBuffer.wrap((byte[]) params[0]);
        TaskType type = TaskType.values()[buf.getInt()];
        Map<Integer, Map<Integer, DRSiteDrIdTracker>> trackers = new HashMap<>();
        if (type == TaskType.SET_MERGED_DRID_TRACKER) {
            byte[] payload = new byte[buf.remaining()];
            buf.get(payload);
            trackers = DRIDTrackerHelper.bytesToClusterTrackers(payload);
        } else if (type != TaskType.RESET_DR_APPLIED_TRACKER) {
            throw new IllegalArgumentException("Task " + type + " does not run on every partition");
        }
        for (int partition : host.getCartographer().getPartitionIdsForLocalhost()) {
            Map<Integer, Map<Integer, DRSiteDrIdTracker>> siteTrackers = host.getInitiator(partition).getSite().getDrTrackers();
            siteTrackers.clear();
            trackers.forEach((clusterId, clusterTrackers) -> siteTrackers.put(clusterId, new HashMap<>(clusterTrackers)));
        }
        return ClientInterface.success();
    }
}
