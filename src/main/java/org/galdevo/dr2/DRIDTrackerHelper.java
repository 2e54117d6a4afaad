/*
 * Converts the nested tracker map to JSON and back, keying clusters and producer partitions by
 * their ids as decimal strings because JSON keys are strings; the byte forms wrap that JSON in
 * UTF-8. Each tracker writes itself through toJSON and is rebuilt through its JSON constructor.
 */
package org.galdevo.dr2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.galdevo.DRConsumerDrIdTracker.DRSiteDrIdTracker;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trackers of every producer cluster and partition as JSON, {clusterId: {producerPid: tracker}},
 * and as the bytes of the SET_MERGED_DRID_TRACKER task (that JSON in UTF-8).
 */
public class DRIDTrackerHelper {
    public static JSONObject clusterTrackersToJSON(Map<Integer, Map<Integer, DRSiteDrIdTracker>> trackers)
            throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<Integer, Map<Integer, DRSiteDrIdTracker>> cluster : trackers.entrySet()) {
            JSONObject clusterJson = new JSONObject();
            for (Map.Entry<Integer, DRSiteDrIdTracker> partition : cluster.getValue().entrySet()) {
                // Integer keys become strings, so 3 becomes "3", which clusterTrackersFromJSON
                // turns back into an integer with Integer.valueOf.
                clusterJson.put(String.valueOf(partition.getKey()), partition.getValue().toJSON());
            }
            json.put(String.valueOf(cluster.getKey()), clusterJson);
        }
        return json;
    }

    public static Map<Integer, Map<Integer, DRSiteDrIdTracker>> clusterTrackersFromJSON(JSONObject json)
            throws JSONException {
        Map<Integer, Map<Integer, DRSiteDrIdTracker>> trackers = new HashMap<>();
        for (String clusterId : json.keySet()) {
            JSONObject clusterJson = json.getJSONObject(clusterId);
            Map<Integer, DRSiteDrIdTracker> clusterTrackers = new HashMap<>();
            for (String producerPid : clusterJson.keySet()) {
                // A key that is not a decimal integer makes Integer.valueOf throw
                // NumberFormatException.
                clusterTrackers.put(Integer.valueOf(producerPid),
                        new DRSiteDrIdTracker(clusterJson.getJSONObject(producerPid), false));
            }
            trackers.put(Integer.valueOf(clusterId), clusterTrackers);
        }
        return trackers;
    }

    public static byte[] clusterTrackersToBytes(Map<Integer, Map<Integer, DRSiteDrIdTracker>> trackers)
            throws IOException {
        // JSONException is wrapped in IOException, so callers building the task bytes handle only
        // one checked exception type.
        try {
            return clusterTrackersToJSON(trackers).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException("Failed to serialize DR trackers", e);
        }
    }

    public static Map<Integer, Map<Integer, DRSiteDrIdTracker>> bytesToClusterTrackers(byte[] bytes)
            throws JSONException {
        // Bytes are decoded as UTF-8 to match clusterTrackersToBytes; malformed JSON throws
        // JSONException from the JSONObject constructor.
        return clusterTrackersFromJSON(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
    }
}
