package org.galdevo.utils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.InstanceId;
import org.galdevo.InitiationLogEntry;
import org.galdevo.LogEntryImpl;
import org.galdevo.LogEntryType;
import org.galdevo.ParameterSet;
import org.galdevo.TopologyLogEntry;

/**
 * Reads the command log this host wrote before it stopped.
 *
 * The format is defined here (the host's log writer produces it). The command log directory holds
 * segment files named {@code <sequence>.gvcl}, read in sequence order. A segment is the 4-byte magic
 * {@link #MAGIC} followed by entries, big-endian. An entry is a 1-byte type tag
 * ({@link LogEntryType#getTag()}), a 4-byte body length and the body:
 * <ul>
 * <li>TOPOLOGY: instance id (int coordinator, long timestamp), long max last seen txn, int count and
 * that many local partition ids, int count and that many (int partition, long max last seen txn).</li>
 * <li>INITIATION: long txn id, long unique id, int partition of this copy, int count and that many
 * involved partition ids, the procedure name (int length, UTF-8), the parameters in ParameterSet's
 * serialized form.</li>
 * </ul>
 * Every segment starts with a topology entry; the newest segment's describes the log. A segment cut
 * short inside an entry (the host stopped while writing it) ends before that entry.
 */
public class LogReader
{
    private static final VoltLogger LOG = new VoltLogger("LOGGING");

    public static final int MAGIC = 0x4756434C;
    public static final String SEGMENT_SUFFIX = ".gvcl";

    private final List<File> m_segments = new ArrayList<>();
    private final boolean m_empty;
    private final TopologyLogEntry m_topology;

    /**
     * @param path the command log directory, null for none
     * @param isCreate the database is created anew: the segments are listed only to be returned
     */
    public LogReader(File path, boolean isCreate) throws IOException
    {
        File[] files = path == null ? null : path.listFiles((dir, name) -> name.endsWith(SEGMENT_SUFFIX));
        if (files != null) {
            m_segments.addAll(Arrays.asList(files));
            m_segments.sort(Comparator.comparingLong(LogReader::segmentSequence));
        }
        TopologyLogEntry topology = null;
        if (!isCreate && !m_segments.isEmpty()) {
            ByteBuffer newest = readSegment(m_segments.get(m_segments.size() - 1));
            LogEntryImpl first = newest.hasRemaining() ? readEntry(newest) : null;
            if (!(first instanceof TopologyLogEntry)) {
                throw new IOException("Command log segment " + m_segments.get(m_segments.size() - 1) +
                        " does not start with a topology entry");
            }
            topology = (TopologyLogEntry) first;
        }
        m_topology = topology;
        m_empty = topology == null;
    }

    public static String segmentName(long sequence)
    {
        return sequence + SEGMENT_SUFFIX;
    }

    private static long segmentSequence(File segment)
    {
        String name = segment.getName();
        return Long.parseLong(name.substring(0, name.length() - SEGMENT_SUFFIX.length()));
    }

    public boolean isEmpty()
    {
        return m_empty;
    }

    /** The log's topology, null when the log is empty. */
    public TopologyLogEntry getTopology()
    {
        return m_topology;
    }

    public int getTotalSegments()
    {
        return m_segments.size();
    }

    public LogIterator iterator() throws IOException
    {
        return new LogIterator();
    }

    /** Gives the segments back to the log by deleting them. */
    public void returnAllSegments() throws IOException
    {
        for (File segment : m_segments) {
            Files.deleteIfExists(segment.toPath());
        }
        m_segments.clear();
    }

    public void close()
    {
    }

    /** Every entry of every segment, in log order. */
    public class LogIterator
    {
        private int m_nextSegment = 0;
        private ByteBuffer m_current = ByteBuffer.allocate(0);
        private LogEntryImpl m_next;

        LogIterator() throws IOException
        {
            m_next = advance();
        }

        private LogEntryImpl advance() throws IOException
        {
            while (!m_current.hasRemaining()) {
                if (m_nextSegment >= m_segments.size()) {
                    return null;
                }
                m_current = readSegment(m_segments.get(m_nextSegment++));
            }
            return readEntry(m_current);
        }

        public boolean hasNext()
        {
            return m_next != null;
        }

        public LogEntryImpl next()
        {
            if (m_next == null) {
                throw new NoSuchElementException();
            }
            LogEntryImpl entry = m_next;
            try {
                m_next = advance();
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read the command log", e);
            }
            return entry;
        }

        public void close()
        {
            m_current = ByteBuffer.allocate(0);
            m_nextSegment = m_segments.size();
            m_next = null;
        }
    }

    /** The segment's entries, past the magic, limited to the last complete entry. */
    private static ByteBuffer readSegment(File segment) throws IOException
    {
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(segment.toPath()));
        if (buf.remaining() < 4 || buf.getInt() != MAGIC) {
            throw new IOException(segment + " is not a command log segment");
        }
        int complete = buf.position();
        while (buf.remaining() >= 5) {
            buf.get();
            int length = buf.getInt();
            if (length < 0 || length > buf.remaining()) {
                break;
            }
            buf.position(buf.position() + length);
            complete = buf.position();
        }
        if (complete < buf.limit()) {
            LOG.warn(segment + " ends inside an entry, replaying up to the last complete entry");
        }
        buf.limit(complete).position(4);
        return buf.slice();
    }

    private static LogEntryImpl readEntry(ByteBuffer buf) throws IOException
    {
        LogEntryType type = LogEntryType.fromTag(buf.get());
        int length = buf.getInt();
        ByteBuffer body = buf.slice();
        body.limit(length);
        buf.position(buf.position() + length);
        if (type == LogEntryType.TOPOLOGY) {
            InstanceId instanceId = new InstanceId(body.getInt(), body.getLong());
            long maxLastSeenTxn = body.getLong();
            int[] localPartitions = new int[body.getInt()];
            for (int i = 0; i < localPartitions.length; i++) {
                localPartitions[i] = body.getInt();
            }
            Map<Integer, Long> byPartition = new HashMap<>();
            for (int i = body.getInt(); i > 0; i--) {
                byPartition.put(body.getInt(), body.getLong());
            }
            return new TopologyLogEntry(localPartitions, instanceId, maxLastSeenTxn, byPartition);
        }
        long txnId = body.getLong();
        long uniqueId = body.getLong();
        int partitionId = body.getInt();
        Set<Integer> involved = new HashSet<>();
        for (int i = body.getInt(); i > 0; i--) {
            involved.add(body.getInt());
        }
        byte[] name = new byte[body.getInt()];
        body.get(name);
        return new InitiationLogEntry(txnId, uniqueId, partitionId, involved,
                new String(name, StandardCharsets.UTF_8), ParameterSet.fromByteBuffer(body));
    }

    /** The entry as it is written to a segment, type tag and length included. */
    public static ByteBuffer serialize(LogEntryImpl entry)
    {
        ByteBuffer body = ByteBuffer.allocate(bodySize(entry));
        if (entry instanceof TopologyLogEntry) {
            TopologyLogEntry t = (TopologyLogEntry) entry;
            body.putInt(t.instanceId.getCoord()).putLong(t.instanceId.getTimestamp()).putLong(t.maxLastSeenTxn);
            body.putInt(t.localPartitions.length);
            for (int p : t.localPartitions) {
                body.putInt(p);
            }
            body.putInt(t.maxLastSeenTxnByPartition.size());
            for (Map.Entry<Integer, Long> e : t.maxLastSeenTxnByPartition.entrySet()) {
                body.putInt(e.getKey()).putLong(e.getValue());
            }
        }
        else {
            InitiationLogEntry i = (InitiationLogEntry) entry;
            body.putLong(i.txnId).putLong(i.uniqueId).putInt(i.partitionId).putInt(i.involvedPartitions.size());
            for (int p : i.involvedPartitions) {
                body.putInt(p);
            }
            byte[] name = i.name.getBytes(StandardCharsets.UTF_8);
            body.putInt(name.length).put(name);
            i.params.flattenToBuffer(body);
        }
        ByteBuffer framed = ByteBuffer.allocate(5 + body.capacity());
        framed.put(entry.type.getTag()).putInt(body.capacity()).put(body.flip());
        return framed.flip();
    }

    private static int bodySize(LogEntryImpl entry)
    {
        if (entry instanceof TopologyLogEntry) {
            TopologyLogEntry t = (TopologyLogEntry) entry;
            return 12 + 8 + 4 + 4 * t.localPartitions.length + 4 + 12 * t.maxLastSeenTxnByPartition.size();
        }
        InitiationLogEntry i = (InitiationLogEntry) entry;
        return 8 + 8 + 4 + 4 + 4 * i.involvedPartitions.size() + 4
                + i.name.getBytes(StandardCharsets.UTF_8).length + i.params.getSerializedSize();
    }
}
