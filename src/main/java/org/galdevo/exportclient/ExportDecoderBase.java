package org.galdevo.exportclient;

import org.galdevo.export.AdvertisedDataSource;

/**
 * Consumes the rows of one stream partition for an export client. A modern decoder takes decoded
 * rows; a legacy decoder declares processRow(int, byte[]) and takes the raw row bytes.
 */
public abstract class ExportDecoderBase {
    /**
     * Asks the target to hand the whole block over again from its first row, after a pause when
     * requestBackoff is set.
     */
    public static class RestartBlockException extends Exception {
        private static final long serialVersionUID = 1L;
        public final boolean requestBackoff;

        public RestartBlockException(String message, boolean requestBackoff) {
            super(message);
            this.requestBackoff = requestBackoff;
        }
    }

    protected final AdvertisedDataSource m_source;
    private boolean m_legacy = false;
    private ExportRowSchema m_schema;

    protected ExportDecoderBase(AdvertisedDataSource source) {
        m_source = source;
    }

    public void setLegacy(boolean legacy) {
        m_legacy = legacy;
    }

    public boolean isLegacy() {
        return m_legacy;
    }

    public ExportRowSchema getExportRowSchema() {
        return m_schema;
    }

    public void setExportRowSchema(ExportRowSchema schema) {
        m_schema = schema;
    }

    /** Legacy decoders: a block starts. */
    public void onBlockStart() throws RestartBlockException {
    }

    public void onBlockStart(ExportRow row) throws RestartBlockException {
    }

    /** Legacy decoders override this to take the raw row bytes. */
    public boolean processRow(int rowSize, byte[] rowData) throws RestartBlockException {
        throw new UnsupportedOperationException(getClass().getName() + " takes decoded rows");
    }

    public boolean processRow(ExportRow row) throws RestartBlockException {
        throw new UnsupportedOperationException(getClass().getName() + " takes raw rows");
    }

    /** Legacy decoders: the block's rows are all handed over. */
    public void onBlockCompletion() throws RestartBlockException {
    }

    public void onBlockCompletion(ExportRow row) throws RestartBlockException {
    }

    /** The source is no longer exported to this decoder's client. */
    public abstract void sourceNoLongerAdvertised(AdvertisedDataSource source);
}
