package org.galdevo.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.voltcore.utils.InstanceId;
import org.galdevo.iv2.TxnEgo;

/**
 * Tracks, per partition, the last transaction a replay session initiated and the last one it
 * finished, in a tracker file beside the command log, so that a later safe recovery can tell how
 * far this session got. The file is a header line (the JSON object {"partitions": [...]}) then one
 * line per event, "I txnId" or "F txnId", written through as they happen.
 */
public class CommandLogTracker
{
    /** A transaction whose partition is not tracked, or a tracker file that cannot be used. */
    public static class TrackerException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public TrackerException(String msg, Throwable cause)
        {
            super(msg, cause);
        }
    }

    /** Tracker files are named {@code <instance coordinator>_<instance timestamp>_<session>.cltracker}. */
    public static class TrackerFile
    {
        private static final String SUFFIX = ".cltracker";

        private static String prefix(InstanceId instanceId)
        {
            return instanceId.getCoord() + "_" + instanceId.getTimestamp() + "_";
        }

        private static long session(File f, InstanceId instanceId)
        {
            String name = f.getName();
            return Long.parseLong(name.substring(prefix(instanceId).length(), name.length() - SUFFIX.length()));
        }

        /** The newest tracker file for this log and instance, null when there is none. */
        public static File existingFor(File logPath, InstanceId instanceId)
        {
            File[] files = logPath == null ? null : logPath.listFiles((d, n) ->
                    n.startsWith(prefix(instanceId)) && n.endsWith(SUFFIX));
            File newest = null;
            for (File f : files == null ? new File[0] : files) {
                if (newest == null || session(f, instanceId) > session(newest, instanceId)) {
                    newest = f;
                }
            }
            return newest;
        }

        static File next(File logPath, InstanceId instanceId)
        {
            File last = existingFor(logPath, instanceId);
            long session = last == null ? 1 : session(last, instanceId) + 1;
            return new File(logPath, prefix(instanceId) + session + SUFFIX);
        }
    }

    /** What a finished session had done, read back from its tracker file. */
    public static class Still
    {
        private final Set<Integer> m_partitions;
        private final Map<Integer, Long> m_lastFinished;
        private final JSONObject m_json;

        private Still(Set<Integer> partitions, Map<Integer, Long> lastFinished, JSONObject json)
        {
            m_partitions = partitions;
            m_lastFinished = lastFinished;
            m_json = json;
        }

        /** True when the txn lies past the last one its partition finished (or it finished none). */
        public boolean isItBeyondLastFinished(long txnId)
        {
            Long last = m_lastFinished.get(TxnEgo.getPartitionId(txnId));
            return last == null || txnId > last;
        }

        public boolean tracksPartitions(Set<Integer> partitions)
        {
            return m_partitions.containsAll(partitions);
        }

        public JSONObject asJSON()
        {
            return m_json;
        }
    }

    private final Set<Integer> m_partitions;
    private final Map<Integer, Long> m_lastInitiated = new HashMap<>();
    private final Map<Integer, Long> m_lastFinished = new HashMap<>();
    private volatile int m_availablePermits = -1;
    private BufferedWriter m_writer = null;

    /** Opens a previous session's tracker file, read only. */
    public CommandLogTracker(File existingTrackerFile)
    {
        try {
            List<String> lines = Files.readAllLines(existingTrackerFile.toPath(), StandardCharsets.UTF_8);
            JSONArray partitions = new JSONObject(lines.get(0)).getJSONArray("partitions");
            m_partitions = new TreeSet<>();
            for (int i = 0; i < partitions.length(); i++) {
                m_partitions.add(partitions.getInt(i));
            }
            for (String line : lines.subList(1, lines.size())) {
                String[] event = line.split(" ");
                // A line cut short when the session stopped is ignored.
                if (event.length == 2 && event[1].matches("-?\\d+")) {
                    record(event[0].equals("I") ? m_lastInitiated : m_lastFinished, Long.parseLong(event[1]));
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new TrackerException("Unable to read command log tracker " + existingTrackerFile, e);
        }
    }

    /**
     * A tracker for this session. With a log path it writes a new tracker file there; without one
     * it only tracks in memory.
     */
    public CommandLogTracker(File logPath, Set<Integer> trackedPartitions, InstanceId instanceId)
    {
        m_partitions = new TreeSet<>(trackedPartitions);
        if (logPath != null) {
            File file = TrackerFile.next(logPath, instanceId);
            try {
                m_writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
                m_writer.write(new JSONObject().put("partitions", new JSONArray(m_partitions)).toString());
                m_writer.newLine();
                m_writer.flush();
            } catch (IOException e) {
                throw new TrackerException("Unable to create command log tracker " + file, e);
            }
        }
    }

    private void record(Map<Integer, Long> last, long txnId)
    {
        int pid = TxnEgo.getPartitionId(txnId);
        if (!m_partitions.contains(pid)) {
            throw new TrackerException("Partition " + pid + " of txn " + TxnEgo.txnIdToString(txnId) +
                    " is not tracked", null);
        }
        last.merge(pid, txnId, Math::max);
    }

    private void write(String event, long txnId)
    {
        if (m_writer == null) {
            return;
        }
        try {
            m_writer.write(event + " " + txnId);
            m_writer.newLine();
            m_writer.flush();
        } catch (IOException e) {
            throw new TrackerException("Unable to write command log tracker", e);
        }
    }

    public synchronized void trackInitiated(long txnId)
    {
        record(m_lastInitiated, txnId);
        write("I", txnId);
    }

    public synchronized void trackFinished(long txnId)
    {
        record(m_lastFinished, txnId);
        write("F", txnId);
    }

    public void trackAvailablePermits(int permits)
    {
        m_availablePermits = permits;
    }

    private JSONObject partitionsAsJSON()
    {
        JSONObject partitions = new JSONObject();
        for (int pid : m_partitions) {
            partitions.put(String.valueOf(pid), new JSONObject()
                    .put("lastInitiated", m_lastInitiated.getOrDefault(pid, -1L))
                    .put("lastFinished", m_lastFinished.getOrDefault(pid, -1L)));
        }
        return new JSONObject().put("partitions", partitions);
    }

    public synchronized JSONObject asJSON()
    {
        return partitionsAsJSON().put("availablePermits", m_availablePermits);
    }

    public synchronized Still asStill()
    {
        return new Still(new TreeSet<>(m_partitions), new HashMap<>(m_lastFinished), partitionsAsJSON());
    }

    public synchronized void close()
    {
        if (m_writer != null) {
            try {
                m_writer.close();
            } catch (IOException e) {
                throw new TrackerException("Unable to close command log tracker", e);
            }
            m_writer = null;
        }
    }
}
