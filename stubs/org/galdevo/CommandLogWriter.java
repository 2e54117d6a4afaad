/* Stand-in for the host server's command log writer. In normal operation the host logs each
 * invocation it initiates; this writer produces the segments in the format LogReader defines, so a
 * log can be made for a replay. */
package org.galdevo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.TxnEgo;
import org.galdevo.utils.LogReader;
import org.voltcore.utils.InstanceId;

public class CommandLogWriter implements Closeable {
    private final File m_dir;
    private final InstanceId m_instanceId;
    private final int[] m_localPartitions;
    private final int m_entriesPerSegment;
    private long m_maxLastSeenTxn = -1;
    /** Every local partition and the MP initiator, -1 until a txn of theirs is logged. */
    private final Map<Integer, Long> m_maxLastSeenTxnByPartition = new TreeMap<>();
    private FileChannel m_segment = null;
    private long m_segmentSequence = 0;
    private int m_entriesInSegment = 0;

    /** A log in dir for the host's local partitions, starting a new segment every entriesPerSegment txns. */
    public CommandLogWriter(File dir, InstanceId instanceId, int[] localPartitions, int entriesPerSegment) {
        m_dir = dir;
        m_instanceId = instanceId;
        m_localPartitions = localPartitions;
        m_entriesPerSegment = entriesPerSegment;
        for (int p : localPartitions) {
            m_maxLastSeenTxnByPartition.put(p, -1L);
        }
        m_maxLastSeenTxnByPartition.put(MpInitiator.MP_INIT_PID, -1L);
    }

    /** Logs one initiated txn: an SP in its partition's log, an MP once per involved local partition. */
    public void log(long txnId, long uniqueId, Set<Integer> involvedPartitions, StoredProcedureInvocation invocation)
            throws IOException {
        if (m_segment == null || m_entriesInSegment >= m_entriesPerSegment) {
            roll();
        }
        int pid = TxnEgo.getPartitionId(txnId);
        for (int p : new TreeSet<>(involvedPartitions)) {
            if (m_maxLastSeenTxnByPartition.containsKey(p) && p != MpInitiator.MP_INIT_PID) {
                m_segment.write(LogReader.serialize(new InitiationLogEntry(txnId, uniqueId, p, involvedPartitions,
                        invocation.getProcName(), invocation.getParams())), m_segment.size());
            }
        }
        m_entriesInSegment++;
        m_maxLastSeenTxn = Math.max(m_maxLastSeenTxn, txnId);
        m_maxLastSeenTxnByPartition.merge(pid, txnId, Math::max);
        // The topology has a fixed size, so it is kept current in place.
        m_segment.write(topology(), 4);
    }

    private ByteBuffer topology() {
        return LogReader.serialize(new TopologyLogEntry(m_localPartitions, m_instanceId, m_maxLastSeenTxn,
                m_maxLastSeenTxnByPartition));
    }

    private void roll() throws IOException {
        close();
        m_dir.mkdirs();
        m_segment = FileChannel.open(new File(m_dir, LogReader.segmentName(++m_segmentSequence)).toPath(),
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        m_segment.write((ByteBuffer) ByteBuffer.allocate(4).putInt(LogReader.MAGIC).flip());
        m_segment.write(topology());
        m_entriesInSegment = 0;
    }

    @Override
    public void close() throws IOException {
        if (m_segment != null) {
            m_segment.close();
            m_segment = null;
        }
    }
}
