/*
 * Replays a small command log through CommandLogReinitiatorImpl and checks which entries each site
 * ran. Before each test, writeLog writes six entries for partitions 0, 1 and the MP initiator,
 * then starts a two-partition host. replay builds the reinitiator for one start action and
 * snapshot, runs it and blocks on its completion callback; ran then reads back each site's
 * invocations. Each invocation's first parameter is its log entry number, so the expected lists
 * are entry numbers in the order they ran.
 */
package org.galdevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.galdevo.catalog.Database;
import org.galdevo.catalog.Procedure;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.TxnEgo;
import org.galdevo.utils.CommandLogTracker;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.voltcore.utils.InstanceId;

public class CommandLogReplayTest {
    /**
     * The writer and the tracker file lookups get the same instance id, so the tracker that replay
     * leaves behind can be found again.
     */
    private static final InstanceId INSTANCE = new InstanceId(0, 7);
    private static final int MP = MpInitiator.MP_INIT_PID;

    @TempDir
    Path m_dir;
    private File m_clDir;
    private RealGaldeVo m_host;

    /** Log: 1 P0 Put(1), 2 P1 Put(2), 3 MP{0,1} Move(3), 4 P0 Nope(4), 5 P1 Put(5), 6 P0 Put(6). */
    @BeforeEach
    public void writeLog() throws Exception {
        m_clDir = new File(m_dir.toFile(), "cl");
        try (CommandLogWriter writer = new CommandLogWriter(m_clDir, INSTANCE, new int[] { 0, 1 }, 2)) {
            // pids and procs are read in step: entry i+1 goes to pids[i] with procs[i], and entry
            // 3 is the MP.
            int[] pids = { 0, 1, MP, 0, 1, 0 };
            String[] procs = { "Put", "Put", "Move", "Nope", "Put", "Put" };
            for (int i = 0; i < pids.length; i++) {
                StoredProcedureInvocation inv = new StoredProcedureInvocation();
                inv.setProcName(procs[i]);
                inv.setParams((long) i + 1);
                // Transaction ids come from the entry number and partition. For example, entry 3
                // logs txn(3, MP) involving partitions 0 and 1, while a single-partition entry
                // involves only its own partition.
                writer.log(txn(i + 1, pids[i]), i + 1, pids[i] == MP ? Set.of(0, 1) : Set.of(pids[i]), inv);
            }
        }
        Database db = new Database("db");
        // Nope is left out of the catalog, so entry 4 names an unknown procedure and no site runs
        // it.
        db.getProcedures().add(new Procedure("Put"));
        db.getProcedures().add(new Procedure("Move"));
        m_host = new RealGaldeVo(m_dir.toFile(), 2, new CatalogContext(1, db));
        GaldeVo.setInstance(m_host);
    }

    private static long txn(long entry, int pid) {
        return TxnEgo.makeTxnId(entry, pid);
    }

    private CommandLogReinitiatorImpl replay(StartAction action, Map<Integer, Long> snapshot) throws Exception {
        CountDownLatch completed = new CountDownLatch(1);
        CommandLogReinitiatorImpl r = new CommandLogReinitiatorImpl(0, action, m_host.getHostMessenger(),
                m_clDir.getPath(), Set.of(0));
        r.generateReplayPlan(0, 0, 2, true, null);
        r.setInitiator(m_host.getClientInterface());
        // The snapshot map gives, per partition, the last transaction id already in the snapshot;
        // a partition without a key has no snapshot point.
        r.setSnapshotTxnId(new RestoreAgent.SnapshotInfo(snapshot));
        r.setCallback(completed::countDown);
        r.replay();
        // Replay must call back within 20 seconds or the test fails, so the assertions below
        // always see a finished replay.
        assertTrue(completed.await(20, TimeUnit.SECONDS), "replay completed");
        return r;
    }

    /** Each site's run invocations, as their first parameter (the log entry number). */
    private List<Long> ran(int pid) {
        List<Long> entries = new ArrayList<>();
        for (StoredProcedureInvocation inv : m_host.getInitiator(pid).getSite().getInvocations()) {
            entries.add((Long) inv.getParams().toArray()[0]);
        }
        return entries;
    }

    @Test
    public void replaysEachEntryAfterTheSnapshotOnceInLogOrder() throws Exception {
        CommandLogReinitiatorImpl r = replay(StartAction.RECOVER, Map.of(0, txn(1, 0)));
        assertEquals(List.of(6L), ran(0)); // 1 is in the snapshot, 4 names an unknown procedure
        assertEquals(List.of(2L, 5L), ran(1));
        assertEquals(List.of(3L), ran(MP));
        assertTrue(r.hasReplayedTxns());
        // Partition 0's last seen txn is entry 6, the last one replayed there, and the MP's is
        // entry 3.
        assertEquals(txn(6, 0), r.getMaxLastSeenTxnByPartition().get(0));
        assertEquals(txn(3, MP), r.getMaxLastSeenTxnByPartition().get(MP));
    }

    @Test
    public void snapshotTruncatesPerPartitionIncludingMultiPartition() throws Exception {
        Map<Integer, Long> snapshot = new HashMap<>();
        snapshot.put(1, txn(2, 1));
        snapshot.put(MP, txn(3, MP));
        // Partition 1 skips entry 2 and the MP skips entry 3, both being at their snapshot points,
        // so the MP runs nothing.
        replay(StartAction.RECOVER, snapshot);
        assertEquals(List.of(1L, 6L), ran(0)); // no snapshot point for partition 0: nothing truncated
        assertEquals(List.of(5L), ran(1));
        assertEquals(List.of(), ran(MP));
        // The snapshot point is tracked as finished, also where nothing after it was replayed.
        CommandLogTracker tracker = new CommandLogTracker(CommandLogTracker.TrackerFile.existingFor(m_clDir, INSTANCE));
        assertEquals(txn(3, MP), tracker.asStill().asJSON().getJSONObject("partitions")
                .getJSONObject(String.valueOf(MP)).getLong("lastFinished"));
    }

    @Test
    public void safeRecoveryReplaysNoFurtherThanThePreviousRunFinished() throws Exception {
        // A previous run initiated entries up to 5 but finished only 1, 2 and the MP before stopping.
        CommandLogTracker previous = new CommandLogTracker(m_clDir, Set.of(0, 1, MP), INSTANCE);
        // Entries 4 and 5 are initiated but never finished, and entry 6 is not tracked at all.
        for (long t : new long[] { txn(1, 0), txn(2, 1), txn(3, MP), txn(4, 0), txn(5, 1) }) {
            previous.trackInitiated(t);
        }
        previous.trackFinished(txn(1, 0));
        previous.trackFinished(txn(2, 1));
        previous.trackFinished(txn(3, MP));
        previous.close();
        // With no snapshot, SAFE_RECOVER stops each partition at its last finished transaction:
        // partition 0 replays 1 but not 4 or 6, and partition 1 replays 2 but not 5.
        replay(StartAction.SAFE_RECOVER, Map.of());
        assertEquals(List.of(1L), ran(0));
        assertEquals(List.of(2L), ran(1));
        assertEquals(List.of(3L), ran(MP));
    }
}
