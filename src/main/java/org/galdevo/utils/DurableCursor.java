package org.galdevo.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;

/**
 * The last committed sequence number per block (a stream) and partition, kept in memory and
 * written by a scheduled writer every sync interval, in rotation over a number of files
 * {@code <prefix>.<n>.cursor}. Each file holds: write counter (8 bytes), opaque (4-byte length and
 * bytes), block count (4), per block its name (modified UTF-8), its entry count (4) and per entry
 * partition (4) and sequence number (8); then the CRC32 of all that (8). The newest file whose CRC
 * matches is the one recovered.
 */
public class DurableCursor {
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");
    private static final String EXTENSION = ".cursor";

    // Slots are process-wide, so a (partition, block) pair keeps its slot in every cursor
    // instance and whatever blocks are added or removed.
    private static final Map<String, Integer> s_slots = new ConcurrentHashMap<>();
    private static final List<String[]> s_slotKeys = new ArrayList<>();

    private final int m_syncIntervalMillis;
    private final File m_directory;
    private final String m_prefix;
    private final int m_fileCount;
    private final NavigableSet<Integer> m_partitionIds;
    private final Map<String, Map<Integer, Long>> m_blocks = new ConcurrentHashMap<>();
    private volatile byte[] m_opaque;
    private long m_writeCounter;
    private volatile boolean m_dirty = true;
    private ScheduledExecutorService m_writer;

    public DurableCursor(int syncIntervalMillis, File directory, String filePrefix, int fileCount,
            NavigableSet<Integer> partitionIds, byte[] opaque) throws IOException {
        m_syncIntervalMillis = syncIntervalMillis;
        m_directory = directory;
        m_prefix = filePrefix;
        m_fileCount = fileCount;
        m_partitionIds = new TreeSet<>(partitionIds);
        m_opaque = opaque;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create cursor directory " + directory);
        }
        // numbering goes on after the files of an earlier start, so the newest file stays the best
        for (File file : cursorFiles(directory, filePrefix)) {
            m_writeCounter = Math.max(m_writeCounter, writeCounter(Files.readAllBytes(file.toPath())));
        }
    }

    /** The write counter of a complete cursor file's bytes, or -1 when incomplete. */
    private static long writeCounter(byte[] data) {
        if (data.length < 16) {
            return -1;
        }
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length - 8);
        if (crc.getValue() != ByteBuffer.wrap(data, data.length - 8, 8).getLong()) {
            return -1;
        }
        return ByteBuffer.wrap(data).getLong();
    }

    /**
     * Adds the block, keeping its values if it exists; the opaque becomes the latest one.
     */
    public void addCursorBlock(String blockId, byte[] opaque) {
        m_blocks.putIfAbsent(blockId, new ConcurrentHashMap<>());
        m_opaque = opaque;
        m_dirty = true;
    }

    public void removeCursorBlock(String blockId, byte[] opaque) {
        m_blocks.remove(blockId);
        m_opaque = opaque;
        m_dirty = true;
    }

    public byte[] getLatestOpaque() {
        return m_opaque;
    }

    /**
     * The committed sequence numbers of the block by partition; empty for an unknown block.
     */
    public Map<Integer, Long> getCursors(String blockId) {
        Map<Integer, Long> block = m_blocks.get(blockId);
        return block == null ? new TreeMap<>() : new TreeMap<>(block);
    }

    public Integer slotForBlockId(int partitionId, String blockId) {
        synchronized (s_slotKeys) {
            return s_slots.computeIfAbsent(partitionId + ":" + blockId, k -> {
                s_slotKeys.add(new String[] { blockId, Integer.toString(partitionId) });
                return s_slotKeys.size() - 1;
            });
        }
    }

    /**
     * Records seqNo in the slot; a slot whose block or partition is not in this cursor is ignored.
     */
    public void updateCursor(int slot, long seqNo) {
        String[] key;
        synchronized (s_slotKeys) {
            key = s_slotKeys.get(slot);
        }
        Map<Integer, Long> block = m_blocks.get(key[0]);
        int partition = Integer.parseInt(key[1]);
        if (block != null && m_partitionIds.contains(partition)) {
            block.put(partition, seqNo);
            m_dirty = true;
        }
    }

    public synchronized void startupScheduledWriter() {
        if (m_writer != null) {
            return;
        }
        m_writer = CoreUtils.getScheduledThreadPoolExecutor("Durable cursor " + m_prefix, 1, 0);
        m_writer.scheduleWithFixedDelay(() -> {
            try {
                write();
            } catch (IOException e) {
                exportLog.error("Failed to write the durable cursor " + m_prefix, e);
            }
        }, m_syncIntervalMillis, m_syncIntervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the writer after a last write of what changed.
     */
    public void shutdown() throws InterruptedException {
        ScheduledExecutorService writer;
        synchronized (this) {
            writer = m_writer;
            m_writer = null;
        }
        if (writer == null) {
            return;
        }
        writer.shutdown();
        writer.awaitTermination(1, TimeUnit.MINUTES);
        try {
            write();
        } catch (IOException e) {
            exportLog.error("Failed to write the durable cursor " + m_prefix, e);
        }
    }

    private synchronized void write() throws IOException {
        if (!m_dirty) {
            return;
        }
        m_dirty = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(++m_writeCounter);
        out.writeInt(m_opaque.length);
        out.write(m_opaque);
        Map<String, Map<Integer, Long>> blocks = new TreeMap<>(m_blocks);
        out.writeInt(blocks.size());
        for (Map.Entry<String, Map<Integer, Long>> block : blocks.entrySet()) {
            out.writeUTF(block.getKey());
            Map<Integer, Long> entries = new TreeMap<>(block.getValue());
            out.writeInt(entries.size());
            for (Map.Entry<Integer, Long> e : entries.entrySet()) {
                out.writeInt(e.getKey());
                out.writeLong(e.getValue());
            }
        }
        CRC32 crc = new CRC32();
        crc.update(bytes.toByteArray());
        out.writeLong(crc.getValue());
        File file = new File(m_directory, m_prefix + "." + (m_writeCounter % m_fileCount) + EXTENSION);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes.toByteArray());
            fos.getFD().sync();
        }
    }

    private static File[] cursorFiles(File directory, String filePrefix) {
        File[] files = directory.listFiles(
                f -> f.getName().startsWith(filePrefix + ".") && f.getName().endsWith(EXTENSION));
        return files == null ? new File[0] : files;
    }

    /**
     * The cursor of the newest complete file, or null when there is none. It has no writer.
     */
    public static DurableCursor recoverBestCursor(File directory, String filePrefix) throws IOException {
        DurableCursor best = null;
        for (File file : cursorFiles(directory, filePrefix)) {
            byte[] data = Files.readAllBytes(file.toPath());
            long counter = writeCounter(data);
            if (counter < 0) {
                exportLog.warn("Ignoring incomplete durable cursor file " + file);
                continue;
            }
            if (best != null && best.m_writeCounter >= counter) {
                continue;
            }
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data, 8, data.length - 8));
            byte[] opaque = new byte[in.readInt()];
            in.readFully(opaque);
            DurableCursor cursor = new DurableCursor(0, directory, filePrefix, 1, new TreeSet<>(), opaque);
            cursor.m_writeCounter = counter;
            for (int b = in.readInt(); b > 0; b--) {
                Map<Integer, Long> block = new ConcurrentHashMap<>();
                String blockId = in.readUTF();
                for (int e = in.readInt(); e > 0; e--) {
                    int partition = in.readInt();
                    block.put(partition, in.readLong());
                    cursor.m_partitionIds.add(partition);
                }
                cursor.m_blocks.put(blockId, block);
            }
            best = cursor;
        }
        return best;
    }

    public static void destroyCursorFile(File directory, String filePrefix) {
        for (File file : cursorFiles(directory, filePrefix)) {
            if (!file.delete()) {
                exportLog.warn("Could not delete durable cursor file " + file);
            }
        }
    }
}
