package org.galdevo.e3;

/**
 * Identity under which the E3Messenger delivers acks from the other hosts of a partition.
 */
public interface E3MessengerEndPoint {
    String getId();

    int getPartitionId();

    void onRemoteAck(long seqNo);
}
