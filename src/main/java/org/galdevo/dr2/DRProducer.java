package org.galdevo.dr2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.galdevo.GaldeVo;
import org.galdevo.ProducerDRGateway;
import org.galdevo.catalog.Table;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;

/**
 * The node's DR producer: one outgoing stream per partition holding the buffers the partition's
 * gateway offered, in order, until a reader takes them. Streams overflow to files
 * {@code dr_<partition>.drlog} in the DR overflow directory, each buffer as a 4-byte length and
 * its serialized form.
 */
public class DRProducer implements ProducerDRGateway {
    private static final VoltLogger log = new VoltLogger("DR");

    /** One partition's stream and its bookkeeping. */
    private static class PartitionStream {
        final List<InvocationBuffer.InvocationBufferSerializer> m_buffers = new ArrayList<>();
        /** Buffers handed to the reader so far. */
        int m_read = 0;
        /** Buffers written to the overflow file so far. */
        int m_onDisk = 0;
        long m_truncationHandle = Long.MIN_VALUE;
        long m_durableSpUniqueId = -1;
        long m_durableMpUniqueId = -1;
    }

    private final File m_overflowDir;
    private final int m_clusterId;
    private final long m_targetRowCount;
    private final Map<Integer, PartitionStream> m_streams = new TreeMap<>();
    /** Runs per-site setup and reader control off the callers' threads. */
    private final ExecutorService m_es = Executors.newSingleThreadExecutor(CoreUtils.getThreadFactory("DR Producer", 0));
    private volatile boolean m_active = false;
    private volatile boolean m_started = false;
    private volatile boolean m_readersPaused = false;

    /**
     * @param targetRowCount the number of rows the engine should gather in a buffer before it
     *        hands the buffer over
     */
    public DRProducer(File overflowDir, int clusterId, long targetRowCount) {
        m_overflowDir = overflowDir;
        m_clusterId = clusterId;
        m_targetRowCount = targetRowCount;
    }

    /** Sets up the partition's stream; null if it already has one. */
    public synchronized FutureTask<Boolean> initForSite(int partitionId) {
        if (m_streams.containsKey(partitionId)) {
            return null;
        }
        FutureTask<Boolean> task = new FutureTask<>(() -> {
            if (!m_overflowDir.isDirectory() && !m_overflowDir.mkdirs()) {
                throw new IOException("Cannot create the DR overflow directory " + m_overflowDir);
            }
            synchronized (DRProducer.this) {
                m_streams.putIfAbsent(partitionId, new PartitionStream());
            }
            return true;
        });
        m_es.execute(task);
        return task;
    }

    public int getDRClusterId() {
        return m_clusterId;
    }

    /** Signatures of the catalog's DR tables, mapped to the table names. */
    public Map<String, String> getSignatureToTableNames() {
        Map<String, String> names = new HashMap<>();
        for (Table table : GaldeVo.instance().getCatalogContext().database.getTables()) {
            if (table.getIsdred()) {
                names.put(table.getSignature(), table.getTypeName());
            }
        }
        return names;
    }

    /** Switches replication from this node on or off; while off, partitions drop their buffers. */
    public void setActive(boolean active) {
        log.info("DR producer of cluster " + m_clusterId + " is now " + (active ? "active" : "passive"));
        m_active = active;
    }

    public boolean isActive() {
        return m_active;
    }

    /** Marks the streams as started: a consumer is replicating from them. */
    public void start() {
        m_started = true;
    }

    public boolean isStarted() {
        return m_started;
    }

    /** Queues the buffer at the end of its partition's stream; the stream owns it from here on. */
    public synchronized void offer(InvocationBuffer.InvocationBufferSerializer ds) {
        stream(ds.m_partitionId).m_buffers.add(ds);
    }

    /** The next buffer of the partition for its reader, or null if there is none or readers are paused. */
    public synchronized InvocationBuffer.InvocationBufferSerializer poll(int partitionId) {
        PartitionStream stream = stream(partitionId);
        if (m_readersPaused || stream.m_read == stream.m_buffers.size()) {
            return null;
        }
        return stream.m_buffers.get(stream.m_read++);
    }

    @Override
    public void pauseAllReadersAsync() {
        m_es.execute(() -> {
            synchronized (DRProducer.this) {
                m_readersPaused = true;
            }
            log.info("Paused all DR readers");
        });
    }

    public synchronized long getTargetRowCount(int partitionId) {
        stream(partitionId);
        return m_targetRowCount;
    }

    public synchronized void setCommandLoggedUniqueId(int partitionId, long spUniqueId, long mpUniqueId) {
        PartitionStream stream = stream(partitionId);
        stream.m_durableSpUniqueId = Math.max(stream.m_durableSpUniqueId, spUniqueId);
        stream.m_durableMpUniqueId = Math.max(stream.m_durableMpUniqueId, mpUniqueId);
    }

    /** The command-logged (durable) SP and MP unique ids of the partition. */
    public synchronized long[] getCommandLoggedUniqueIds(int partitionId) {
        PartitionStream stream = stream(partitionId);
        return new long[] { stream.m_durableSpUniqueId, stream.m_durableMpUniqueId };
    }

    /** Moves the partition's truncation handle forward; it never moves back. */
    public synchronized void advanceTruncationHandle(int partitionId, long truncationHandle) {
        PartitionStream stream = stream(partitionId);
        stream.m_truncationHandle = Math.max(stream.m_truncationHandle, truncationHandle);
    }

    public synchronized long getTruncationHandle(int partitionId) {
        return stream(partitionId).m_truncationHandle;
    }

    /** Appends every buffer not yet on disk to its partition's overflow file. */
    public synchronized void forceAllBuffersToDisk(boolean nofsync) {
        for (Map.Entry<Integer, PartitionStream> e : m_streams.entrySet()) {
            PartitionStream stream = e.getValue();
            if (stream.m_onDisk == stream.m_buffers.size()) {
                continue;
            }
            File file = new File(m_overflowDir, "dr_" + e.getKey() + ".drlog");
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                for (; stream.m_onDisk < stream.m_buffers.size(); stream.m_onDisk++) {
                    InvocationBuffer.InvocationBufferSerializer ds = stream.m_buffers.get(stream.m_onDisk);
                    ByteBuffer buf = ByteBuffer.allocate(4 + ds.getSerializedSize());
                    buf.putInt(ds.getSerializedSize());
                    ds.serialize(buf);
                    out.write(buf.array());
                }
                if (!nofsync) {
                    out.getFD().sync();
                }
            } catch (IOException ex) {
                log.error("Failed to write DR buffers of P" + e.getKey() + " to " + file, ex);
            }
        }
    }

    private PartitionStream stream(int partitionId) {
        PartitionStream stream = m_streams.get(partitionId);
        if (stream == null) {
            throw new IllegalStateException("No DR stream for partition " + partitionId);
        }
        return stream;
    }
}
