package org.galdevo.e3;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.voltcore.logging.VoltLogger;
import org.galdevo.GaldeVo;
import org.galdevo.catalog.Table;
import org.galdevo.export.ExportSequenceNumberTracker;
import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.PbdSegmentName;

/**
 * The overflow queue of one stream partition. Its blocks are kept in memory in sequence order
 * and each in its own segment file {@code <nonce>.<id>.pbd} in the overflow directory; a block
 * goes, file and all, once every open reader has popped it. Each block carries the schema it was
 * queued under. A segment file holds, big-endian: the schema's length (4 bytes) and JSON, start
 * sequence number (8), committed sequence number (8), row count (4), unique id (8), queued time in
 * ms (8), the data's length (4) and the block's data (StreamBlock's header and rows).
 */
public class E3StreamBlockQueue {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    /** A block in the queue, with the schema it was queued under and its segment. */
    static class QueuedBlock {
        final long m_id;
        final StreamBlock m_block;
        final ExportRowSchema m_schema;
        final File m_file;

        QueuedBlock(long id, StreamBlock block, ExportRowSchema schema, File file) {
            m_id = id;
            m_block = block;
            m_schema = schema;
            m_file = file;
        }

        long firstSequenceNumber() {
            return m_block.lastSequenceNumber() - m_block.rowCount() + 1;
        }

        /**
         * A reader's own view of the block: the same data and schema, its own released rows.
         */
        StreamBlock view() {
            StreamBlock view = new StreamBlock(entry(m_block.data(), m_schema, () -> { }), firstSequenceNumber(),
                    m_block.committedSequenceNumber(), m_block.rowCount(), m_block.uniqueId(),
                    m_block.getTimestamp(), true);
            view.releaseTo(m_block.startSequenceNumber() - 1);
            return view;
        }
    }

    private final File m_directory;
    private final String m_nonce;
    private final String m_streamName;
    private final int m_partitionId;
    private final long m_generationIdCreated;
    private final LinkedList<QueuedBlock> m_blocks = new LinkedList<>();
    private final Map<String, E3StreamBlockQueueReader> m_readers = new HashMap<>();
    private ExportRowSchema m_schema;
    private long m_nextId = 0;
    // moves when blocks are truncated or purged, so readers rebuild their views
    private long m_version = 0;

    /**
     * A queue for a stream in the catalog: new blocks carry the schema of the catalog's table.
     * Blocks already in the directory are read back.
     */
    public E3StreamBlockQueue(String overflowPath, String nonce, String streamName, int partitionId, long genId,
            boolean withCatalogSchema) throws IOException {
        this(overflowPath, nonce, streamName, partitionId, genId);
        if (withCatalogSchema) {
            ExportRowSchema schema = catalogSchema(genId);
            m_schema = schema != null ? schema : m_schema;
        }
    }

    /**
     * A queue rebuilt from the directory: new blocks carry the newest block's schema, or the
     * catalog table's when there is no block.
     */
    public E3StreamBlockQueue(String overflowPath, String nonce, String streamName, int partitionId, long genId)
            throws IOException {
        m_directory = new File(overflowPath);
        m_nonce = nonce;
        m_streamName = streamName;
        m_partitionId = partitionId;
        readSegments();
        m_generationIdCreated = m_blocks.isEmpty() ? genId : m_blocks.getFirst().m_schema.initialGenerationId;
        m_schema = m_blocks.isEmpty() ? catalogSchema(genId) : m_blocks.getLast().m_schema;
    }

    private ExportRowSchema catalogSchema(long genId) {
        Table table = GaldeVo.instance().getCatalogContext().tables.get(m_streamName);
        return table == null ? null : ExportRowSchema.create(table, m_partitionId, m_generationIdCreated, genId);
    }

    static BinaryDequeReader.Entry<ExportRowSchema> entry(ByteBuffer data, ExportRowSchema schema, Runnable release) {
        return new BinaryDequeReader.Entry<ExportRowSchema>() {
            @Override
            public ExportRowSchema getExtraHeader() {
                return schema;
            }

            @Override
            public ByteBuffer getData() {
                return data;
            }

            @Override
            public void release() {
                release.run();
            }
        };
    }

    private void readSegments() throws IOException {
        TreeMap<Long, File> segments = new TreeMap<>();
        File[] files = m_directory.listFiles();
        for (File file : files == null ? new File[0] : files) {
            PbdSegmentName name = PbdSegmentName.parseFile(exportLog, file);
            if (m_nonce.equals(name.m_nonce)) {
                segments.put(name.m_id, file);
            }
        }
        for (Map.Entry<Long, File> segment : segments.entrySet()) {
            try (DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(
                    Files.readAllBytes(segment.getValue().toPath())))) {
                byte[] schemaBytes = new byte[in.readInt()];
                in.readFully(schemaBytes);
                ExportRowSchema schema = ExportRowSchema.fromBytes(schemaBytes);
                long start = in.readLong();
                long committed = in.readLong();
                int rowCount = in.readInt();
                long uniqueId = in.readLong();
                long timestamp = in.readLong();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                StreamBlock block = new StreamBlock(entry(ByteBuffer.wrap(data), schema, () -> { }), start, committed,
                        rowCount, uniqueId, timestamp, true);
                m_blocks.add(new QueuedBlock(segment.getKey(), block, schema, segment.getValue()));
            } catch (RuntimeException e) {
                throw new IOException("Corrupt export segment " + segment.getValue(), e);
            }
            m_nextId = segment.getKey() + 1;
        }
    }

    private static void writeSegment(QueuedBlock qb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] schema = qb.m_schema.toBytes();
        out.writeInt(schema.length);
        out.write(schema);
        StreamBlock block = qb.m_block;
        out.writeLong(qb.firstSequenceNumber());
        out.writeLong(block.committedSequenceNumber());
        out.writeInt(block.rowCount());
        out.writeLong(block.uniqueId());
        out.writeLong(block.getTimestamp());
        ByteBuffer data = block.data();
        out.writeInt(data.remaining());
        byte[] dataBytes = new byte[data.remaining()];
        data.get(dataBytes);
        out.write(dataBytes);
        try (FileOutputStream fos = new FileOutputStream(qb.m_file)) {
            fos.write(bytes.toByteArray());
        }
    }

    public synchronized long getGenerationIdCreated() {
        return m_generationIdCreated;
    }

    /**
     * The sequence number ranges held.
     */
    public synchronized ExportSequenceNumberTracker scanForGap() {
        ExportSequenceNumberTracker tracker = new ExportSequenceNumberTracker();
        for (QueuedBlock qb : m_blocks) {
            tracker.addRange(qb.firstSequenceNumber(), qb.m_block.lastSequenceNumber());
        }
        return tracker;
    }

    /**
     * Queues the block under the current schema and writes its segment, unless it is persisted.
     */
    public synchronized void offer(StreamBlock block) throws IOException {
        if (m_schema == null) {
            throw new IOException("No schema for stream " + m_streamName + " on partition " + m_partitionId);
        }
        QueuedBlock qb = new QueuedBlock(m_nextId, block, m_schema,
                new File(m_directory, PbdSegmentName.createName(m_nonce, m_nextId)));
        m_nextId++;
        if (!block.isPersisted()) {
            writeSegment(qb);
        }
        m_blocks.add(qb);
    }

    /**
     * Blocks queued from now on carry this schema.
     */
    public synchronized void updateSchema(ExportRowSchema schema) throws IOException {
        m_schema = schema;
    }

    /**
     * Drops the blocks whose data was created under a generation older than generationIdCreated.
     */
    public synchronized boolean deleteStaleBlocks(long generationIdCreated) {
        boolean deleted = false;
        for (Iterator<QueuedBlock> it = m_blocks.iterator(); it.hasNext();) {
            QueuedBlock qb = it.next();
            if (qb.m_schema.initialGenerationId < generationIdCreated) {
                it.remove();
                drop(qb);
                deleted = true;
            }
        }
        if (deleted) {
            m_version++;
        }
        return deleted;
    }

    /**
     * Drops every row after seqNo; a block holding seqNo keeps its rows up to it.
     */
    public synchronized void truncateToSequenceNumber(long seqNo) throws IOException {
        while (!m_blocks.isEmpty() && m_blocks.getLast().m_block.lastSequenceNumber() > seqNo) {
            QueuedBlock last = m_blocks.removeLast();
            drop(last);
            long first = last.firstSequenceNumber();
            if (first <= seqNo) {
                int rowCount = (int) (seqNo - first + 1);
                ByteBuffer data = last.m_block.data();
                int end = StreamBlock.HEADER_SIZE;
                for (int i = 0; i < rowCount; i++) {
                    end += 4 + data.getInt(end);
                }
                ByteBuffer truncated = ByteBuffer.allocate(end).order(data.order());
                data.limit(end);
                truncated.put(data).flip();
                truncated.putInt(16, rowCount);
                StreamBlock block = new StreamBlock(entry(truncated, last.m_schema, () -> { }), first,
                        Math.min(last.m_block.committedSequenceNumber(), seqNo), rowCount, last.m_block.uniqueId(),
                        last.m_block.getTimestamp(), true);
                QueuedBlock qb = new QueuedBlock(last.m_id, block, last.m_schema, last.m_file);
                writeSegment(qb);
                m_blocks.add(qb);
            }
        }
        m_version++;
    }

    private void drop(QueuedBlock qb) {
        qb.m_block.discard();
        if (qb.m_file.exists() && !qb.m_file.delete()) {
            exportLog.warn("Could not delete export segment " + qb.m_file);
        }
    }

    public synchronized void sync() throws IOException {
        for (QueuedBlock qb : m_blocks) {
            try (RandomAccessFile raf = new RandomAccessFile(qb.m_file, "rw")) {
                raf.getFD().sync();
            }
        }
    }

    /**
     * Closes the queue, keeping its segments for the next start.
     */
    public synchronized void close() {
        for (QueuedBlock qb : m_blocks) {
            qb.m_block.discard();
        }
        m_blocks.clear();
        m_readers.clear();
        m_version++;
    }

    public synchronized void closeAndDelete() {
        for (QueuedBlock qb : m_blocks) {
            drop(qb);
        }
        m_blocks.clear();
        m_readers.clear();
        m_version++;
    }

    /**
     * A reader that starts at the oldest block. A reader with the id of an open one replaces it.
     */
    public synchronized E3StreamBlockQueueReader openForRead(String readerId) throws IOException {
        E3StreamBlockQueueReader reader = new E3StreamBlockQueueReader(this,
                m_blocks.isEmpty() ? m_nextId : m_blocks.getFirst().m_id);
        m_readers.put(readerId, reader);
        return reader;
    }

    synchronized void closeReader(E3StreamBlockQueueReader reader) {
        m_readers.values().remove(reader);
    }

    synchronized long version() {
        return m_version;
    }

    /**
     * The blocks from the given id on, in order.
     */
    synchronized List<QueuedBlock> blocksFrom(long id) {
        List<QueuedBlock> blocks = new ArrayList<>();
        for (QueuedBlock qb : m_blocks) {
            if (qb.m_id >= id) {
                blocks.add(qb);
            }
        }
        return blocks;
    }

    /**
     * Drops the blocks every open reader has popped.
     */
    synchronized void releasePopped() {
        Collection<E3StreamBlockQueueReader> readers = m_readers.values();
        long minHead = Long.MAX_VALUE;
        for (E3StreamBlockQueueReader reader : readers) {
            minHead = Math.min(minHead, reader.headId());
        }
        while (!readers.isEmpty() && !m_blocks.isEmpty() && m_blocks.getFirst().m_id < minHead) {
            drop(m_blocks.removeFirst());
        }
    }

    @Override
    public String toString() {
        return "E3StreamBlockQueue " + m_nonce;
    }
}
