/* Stand-in for the host server's elastic (add/remove partitions) operations. One host has no
 * elastic operation running; a resume with metadata is logged as such. */
package org.galdevo.elastic;

import org.json.JSONObject;
import org.voltcore.logging.VoltLogger;

public class ElasticOperationUtils {
    private static final VoltLogger LOG = new VoltLogger("ELASTIC");

    /** Carries an interrupted elastic operation on after a restart. */
    public static class ElasticCoordinator {
        /** @return whether there was an operation to resume */
        public boolean resumeOperation(JSONObject metadata, int partitionCount) {
            if (metadata == null) {
                return false;
            }
            LOG.info("Resuming elastic operation " + metadata + " with " + partitionCount + " partitions");
            return true;
        }
    }

    private static final ElasticCoordinator s_coordinator = new ElasticCoordinator();

    public static ElasticCoordinator getElasticCoordinator() {
        return s_coordinator;
    }
}
