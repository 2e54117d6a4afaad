package org.galdevo;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;

import org.galdevo.dr2.PartitionDRGatewayImpl;
import org.galdevo.jni.ExecutionEngine;

/**
 * A partition's gateway to the node's DR producer. The execution engine of the partition hands it
 * every binary DR log buffer; the site tells it about committed transactions and system procedures.
 */
public abstract class PartitionDRGateway {
    /** Set once the engine has reported a buffer it could not serialize. */
    protected boolean m_debugDetectedPoisonPill = false;

    /**
     * Creates the gateway of a partition, bound to the node's DR producer, and initializes it.
     * The host calls this once per partition (the MP initiator included) before any other call.
     */
    public static PartitionDRGateway getInstance(int partitionId, ProducerDRGateway producerGateway,
            StartAction startAction) throws ExecutionException, InterruptedException {
        PartitionDRGateway gateway = new PartitionDRGatewayImpl();
        gateway.init(partitionId, producerGateway, startAction);
        return gateway;
    }

    protected abstract void init(int partitionId, ProducerDRGateway producerGateway, StartAction startAction)
            throws ExecutionException, InterruptedException;

    /**
     * A binary DR log buffer from the engine.
     * @return the producer's target row count, or -1 if the buffer was dropped
     */
    public abstract long onBinaryDR(long lastCommittedSpHandle, int partitionId, long startSequenceNumber,
            long lastSequenceNumber, long lastSpUniqueId, long lastMpUniqueId, ExecutionEngine.EventType eventType,
            ByteBuffer buf);

    public abstract void onPoisonPill(int partitionId, String reason, ByteBuffer failedBuf);

    public abstract void onSuccessfulProcedureCall(StoredProcedureInvocation spi);

    public abstract void onSuccessfulMPCall(StoredProcedureInvocation spi);

    public abstract void lastUniqueIdsMadeDurable(long spUniqueId, long mpUniqueId);

    public abstract void forceAllDRNodeBuffersToDisk(boolean nofsync);

    public abstract void transactionCommitted(long truncationHandle);

    public abstract boolean isActive();
}
