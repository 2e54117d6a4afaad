package org.galdevo.e3;

/**
 * Wake-ups a reader of a stream partition hands to its consumer.
 */
public interface E3DataSink {
    /**
     * Rows [startSeqNo, lastSeqNo] were queued.
     */
    void onData(long startSeqNo, long lastSeqNo);

    /**
     * Polling may go on after a gap release or a mastership change.
     */
    void resumePolling();
}
