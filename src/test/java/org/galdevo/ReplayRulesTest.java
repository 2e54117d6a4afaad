/*
 * Unit checks of three replay building blocks. The permit bucket limits how many replayed
 * transactions are in flight. The MP queue gathers the copies of an MP transaction sent by each
 * involved partition. The tracker records initiated and finished transactions per partition and is
 * read back as a Still. Each test traces one scenario with small transaction ids made by
 * TxnEgo.makeTxnId.
 */
package org.galdevo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.TxnEgo;
import org.galdevo.messaging.MpReplayMessage;
import org.galdevo.utils.CommandLogTracker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.voltcore.utils.InstanceId;

public class ReplayRulesTest {
    private static final int MP = MpInitiator.MP_INIT_PID;

    @Test
    public void permitBucketHoldsOnePermitPerMpAndNoneForSpLetThroughBehindIt() throws Exception {
        // The bucket starts with two permits, and each step below is checked against
        // availablePermits.
        CommandLogReinitiatorImpl.TaskPermitBucket bucket = new CommandLogReinitiatorImpl.TaskPermitBucket(2);
        long mp = TxnEgo.makeTxnId(1, MP);
        // Two copies of one MP: the first takes the permit, the second passes.
        bucket.acquire(mp);
        bucket.noteSentinel(mp, 2);
        long sp = TxnEgo.makeTxnId(2, 0);
        bucket.acquire(sp); // let through while the MP waits for its other copy
        bucket.acquire(mp);
        bucket.noteSentinel(mp, 2);
        assertEquals(1, bucket.availablePermits());
        bucket.release(sp);
        assertEquals(1, bucket.availablePermits());
        bucket.release(mp);
        assertEquals(2, bucket.availablePermits());

        long sp2 = TxnEgo.makeTxnId(3, 1);
        // Two SPs now take both permits, so the third acquire must block until sp2 is released.
        bucket.acquire(sp2);
        bucket.acquire(TxnEgo.makeTxnId(4, 1));
        Thread blocked = new Thread(() -> {
            try {
                bucket.acquire(TxnEgo.makeTxnId(5, 1));
            } catch (InterruptedException e) {
            }
        });
        blocked.start();
        // The 200 ms join gives the thread time to reach the blocking acquire; the thread stays
        // alive while it waits there.
        blocked.join(200);
        assertTrue(blocked.isAlive(), "no permit left");
        bucket.release(sp2);
        blocked.join(2000);
        assertFalse(blocked.isAlive());
    }

    /**
     * Builds partition pid's copy of MP number seq, involving partitions 0 and 1; in these tests
     * only partition 0's copy carries the invocation.
     */
    private static MpReplayMessage copy(long seq, int pid, boolean withInvocation) {
        StoredProcedureInvocation inv = new StoredProcedureInvocation();
        inv.setProcName("Move");
        return new MpReplayMessage(TxnEgo.makeTxnId(seq, MP), seq, pid, Set.of(0, 1), withInvocation ? inv : null);
    }

    @Test
    public void mpQueueHandsOutAnMpOnceEveryInvolvedPartitionSentItsCopyInTxnOrder() {
        MpReplayQueue queue = new MpReplayQueue(Set.of(0, 1));
        queue.offer(copy(1, 0, true), 100);
        queue.offer(copy(2, 0, true), 100);
        queue.offer(copy(2, 1, false), 100);
        assertNull(queue.poll(), "MP 1 lacks partition 1's copy and holds back MP 2");
        queue.offer(copy(1, 1, false), 200);
        MpReplayQueue.MpReplayEntry first = queue.poll();
        assertEquals(TxnEgo.makeTxnId(1, MP), first.msg.getTxnId());
        assertEquals("Move", first.msg.getInvocation().getProcName());
        // The MP collects the ack HSIds of both its copies: 100 from partition 0 and 200 from
        // partition 1.
        assertEquals(Set.of(100L, 200L), first.ackHSIds);
        assertFalse(first.isPoisoned);
        MpReplayQueue.MpReplayEntry second = queue.poll();
        // Both copies of MP 2 came from HSId 100, so the set holds it once.
        assertEquals(List.of(100L), List.copyOf(second.ackHSIds));
        assertTrue(queue.hasMore(), "no end of log yet");
        // hasMore turns false once both partitions have ended, here after a repeated end for
        // partition 0.
        queue.endOfLog(0);
        queue.endOfLog(0);
        queue.endOfLog(1);
        assertFalse(queue.hasMore());
    }

    @Test
    public void mpQueuePoisonsAnMpWhosePartitionEndedWithoutItsCopy() {
        MpReplayQueue queue = new MpReplayQueue(Set.of(0, 1));
        queue.offer(copy(1, 0, true), 100);
        queue.endOfLog(0);
        // Partition 1 may still send its copy, so nothing is handed out yet. Once partition 1 ends
        // too, the MP comes out poisoned and is still acknowledged to partition 0's HSId.
        assertNull(queue.poll());
        queue.endOfLog(1);
        MpReplayQueue.MpReplayEntry entry = queue.poll();
        assertTrue(entry.isPoisoned);
        assertEquals(Set.of(100L), entry.ackHSIds);
        assertFalse(queue.hasMore());
    }

    @Test
    public void stillTellsWhatLiesBeyondTheLastFinishedTxnOfEachPartition(@TempDir Path dir) {
        InstanceId instance = new InstanceId(0, 3);
        File logPath = dir.toFile();
        CommandLogTracker tracker = new CommandLogTracker(logPath, Set.of(0, 1, MP), instance);
        tracker.trackInitiated(TxnEgo.makeTxnId(1, 0));
        tracker.trackInitiated(TxnEgo.makeTxnId(2, 0));
        tracker.trackFinished(TxnEgo.makeTxnId(1, 0));
        tracker.trackInitiated(TxnEgo.makeTxnId(3, MP));
        // Initiating the same MP a second time is accepted.
        tracker.trackInitiated(TxnEgo.makeTxnId(3, MP));
        tracker.trackFinished(TxnEgo.makeTxnId(3, MP));
        // Partition 2 is not among the tracked partitions, so initiating a transaction in it
        // throws.
        assertThrows(CommandLogTracker.TrackerException.class, () -> tracker.trackInitiated(TxnEgo.makeTxnId(4, 2)));
        tracker.close();

        File file = CommandLogTracker.TrackerFile.existingFor(logPath, instance);
        // The tracker file is found only under the instance that wrote it.
        assertNull(CommandLogTracker.TrackerFile.existingFor(logPath, new InstanceId(0, 4)));
        CommandLogTracker.Still still = new CommandLogTracker(file).asStill();
        assertTrue(still.tracksPartitions(Set.of(0, 1, MP)));
        // tracksPartitions is false for a set holding the untracked partition 2.
        assertFalse(still.tracksPartitions(Set.of(0, 2)));
        // Entry 1 of partition 0 is finished and entry 2 only initiated; partition 1 finished
        // nothing, so any id there is beyond; and the MP finished entry 3.
        assertFalse(still.isItBeyondLastFinished(TxnEgo.makeTxnId(1, 0)));
        assertTrue(still.isItBeyondLastFinished(TxnEgo.makeTxnId(2, 0)), "initiated but not finished");
        assertTrue(still.isItBeyondLastFinished(TxnEgo.makeTxnId(1, 1)), "partition 1 finished nothing");
        assertFalse(still.isItBeyondLastFinished(TxnEgo.makeTxnId(3, MP)));
    }
}
