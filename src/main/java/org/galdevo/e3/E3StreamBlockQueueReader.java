package org.galdevo.e3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.galdevo.export.StreamBlock;

/**
 * One reader's view of an E3StreamBlockQueue: the blocks it has not popped, oldest first. The
 * reader keeps its own StreamBlock for each queued block, so peek() and iterator() hand out the
 * same objects and a partial release stays on the block.
 */
public class E3StreamBlockQueueReader {
    private final E3StreamBlockQueue m_queue;
    private final LinkedList<StreamBlock> m_views = new LinkedList<>();
    private final LinkedList<Long> m_viewIds = new LinkedList<>();
    // id of the first block not popped, and of the first block not yet viewed
    private volatile long m_headId;
    private long m_nextId;
    private long m_version;
    private boolean m_closed = false;

    E3StreamBlockQueueReader(E3StreamBlockQueue queue, long headId) {
        m_queue = queue;
        m_headId = headId;
        m_nextId = headId;
        m_version = queue.version();
    }

    long headId() {
        return m_headId;
    }

    private void refresh() {
        if (m_closed) {
            throw new IllegalStateException("Reader of " + m_queue + " is closed");
        }
        long version = m_queue.version();
        if (version != m_version) {
            // blocks were truncated or purged: view them again from the head
            m_views.clear();
            m_viewIds.clear();
            m_nextId = m_headId;
            m_version = version;
        }
        for (E3StreamBlockQueue.QueuedBlock qb : m_queue.blocksFrom(m_nextId)) {
            m_views.add(qb.view());
            m_viewIds.add(qb.m_id);
            m_nextId = qb.m_id + 1;
        }
    }

    /**
     * The unpopped blocks in sequence order; it consumes nothing.
     */
    public synchronized Iterator<StreamBlock> iterator() {
        refresh();
        return new ArrayList<>(m_views).iterator();
    }

    public synchronized boolean isEmpty() throws IOException {
        refresh();
        return m_views.isEmpty();
    }

    public synchronized StreamBlock peek() {
        refresh();
        return m_views.peekFirst();
    }

    /**
     * Removes the head block for this reader; the queue drops it once every reader has.
     */
    public synchronized StreamBlock pop() throws IOException {
        refresh();
        if (m_views.isEmpty()) {
            return null;
        }
        m_headId = m_viewIds.removeFirst() + 1;
        StreamBlock block = m_views.removeFirst();
        m_queue.releasePopped();
        return block;
    }

    public long getInitialGenerationId() {
        return m_queue.getGenerationIdCreated();
    }

    public synchronized void close() throws IOException {
        m_closed = true;
        m_views.clear();
        m_viewIds.clear();
        m_queue.closeReader(this);
    }
}
