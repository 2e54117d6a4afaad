/* Stand-in for the host server: what a restored snapshot says about each export stream. */
package org.galdevo;

public class SnapshotCompletionMonitor {
    /** A stream partition's export sequence number in the snapshot and the generation its data was created under. */
    public static class ExportSnapshotTuple {
        private final long m_sequenceNumber;
        private final long m_generationId;

        public ExportSnapshotTuple(long sequenceNumber, long generationId) {
            m_sequenceNumber = sequenceNumber;
            m_generationId = generationId;
        }

        public long getSequenceNumber() {
            return m_sequenceNumber;
        }

        public long getGenerationId() {
            return m_generationId;
        }
    }
}
