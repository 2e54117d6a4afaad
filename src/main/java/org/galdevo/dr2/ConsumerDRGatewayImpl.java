package org.galdevo.dr2;

import org.galdevo.ClientInterface;

/**
 * The consumer side of DR on this node: one dispatcher per producer cluster, all running their
 * transactions through one adapter bound to the ClientInterface.
 */
public class ConsumerDRGatewayImpl {
    private final DRDispatcherAdapter m_adapter;

    public ConsumerDRGatewayImpl(ClientInterface clientInterface) {
        m_adapter = new DRDispatcherAdapter(this, clientInterface);
    }

    /** Starts the dispatcher of a producer cluster; a cluster already started is refused. */
    public DRConsumerDispatcher startDispatcher(byte producerClusterId) {
        DRConsumerDispatcher dispatcher = new DRConsumerDispatcher(producerClusterId, m_adapter);
        m_adapter.registerDispatcher(producerClusterId, dispatcher);
        return dispatcher;
    }

    /** Stops every dispatcher and unbinds the adapter. */
    public void shutdown() {
        for (DRConsumerDispatcher dispatcher : m_adapter.getConsumerDispatchers().values()) {
            m_adapter.unregisterDispatcher(dispatcher.getProducerClusterId());
            dispatcher.shutdown();
        }
        m_adapter.shutdownAdapter();
    }
}
