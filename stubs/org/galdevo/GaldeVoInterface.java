/* Stand-in for the host server: what the running server offers its subsystems. */
package org.galdevo;

import org.galdevo.iv2.Cartographer;

public interface GaldeVoInterface {
    CatalogContext getCatalogContext();

    Cartographer getCartographer();

    ClientInterface getClientInterface();

    String getExportOverflowPath();

    String getExportCursorPath();

    OperationMode getMode();

    Configuration getConfig();

    OpsAgent getOpsAgent(OpsSelector selector);

    ProducerDRGateway getNodeDRGateway();

    /** Turns replication from this node on or off through the node DR gateway. */
    void setReplicationActive(boolean active);
}
