package org.galdevo;

/**
 * The node's DR gateway on the producer side: the one DR producer that every partition's
 * PartitionDRGateway offers its buffers to.
 */
public interface ProducerDRGateway {
    /**
     * Switches replication from this node on or off. While off, partitions drop their binary
     * logs instead of offering them.
     */
    void setActive(boolean active);

    /** Stops every reader of the node's DR streams; returns without waiting for them. */
    void pauseAllReadersAsync();
}
