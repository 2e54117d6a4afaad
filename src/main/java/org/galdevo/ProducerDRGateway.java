package org.galdevo;

/**
 * The node-level DR producer, as the consumer side reaches it through
 * GaldeVoInterface.getNodeDRGateway().
 */
public interface ProducerDRGateway {
    /** Stops every DR reader of this node without waiting, e.g. while a remote snapshot is applied. */
    void pauseAllReadersAsync();
}
