package org.galdevo.export;

/**
 * Names shared by the export data sources.
 */
public class ExportDataSource {
    /** The committed sequence number of a block that carries none. */
    public static final long NULL_COMMITTED_SEQNO = -1L;

    /** Why a stream's sources are being set up. */
    public enum StreamStartAction {
        INITIALIZATION, RECOVER, REJOIN
    }
}
