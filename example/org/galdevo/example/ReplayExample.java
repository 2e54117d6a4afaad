/*
 * Reads a text list of partitions, procedures and log entries, writes those entries to a command
 * log in a fresh temporary directory, then starts a host and recovers it by replaying that log.
 * Each entry's txn id combines its position in the list with its partition, or with MP_INIT_PID
 * for a multi-partition entry. The snapshot map keeps, per partition, the txn id of the last entry
 * among the first inSnapshot. recover places a CountingCreator between the replay and the host's
 * ClientInterface to count responses and refuse entries past stopAt, then prints what each site
 * ran.
 */
package org.galdevo.example;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.CommandLogReinitiatorImpl;
import org.galdevo.CommandLogWriter;
import org.galdevo.RealGaldeVo;
import org.galdevo.RestoreAgent;
import org.galdevo.StartAction;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Procedure;
import org.galdevo.client.ClientResponse;
import org.galdevo.dtxn.TransactionCreator;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.Site;
import org.galdevo.iv2.TxnEgo;
import org.voltcore.messaging.Mailbox;
import org.voltcore.messaging.VoltMessage;
import org.voltcore.network.Connection;
import org.voltcore.network.WriteStream;
import org.voltcore.utils.InstanceId;

/**
 * The {@code replay} subcommand: the host writes the command log listed in a text file, as it
 * would have before stopping, then recovers from it: it restores the snapshot point given on the
 * command line (the first entries of the list) and replays the log through
 * CommandLogReinitiatorImpl. With {@code --stop-at N} a first recovery stops before log entry N+1
 * (the host goes down) and a safe recovery follows on the same log.
 */
public class ReplayExample {
    /** One line of the list: the log entry number is its txn sequence. */
    private static class Logged {
        /**
         * The entry's sequence is carried inside this id and read back with TxnEgo.getSequence
         * when the log is written and when stopAt is checked.
         */
        final long txnId;
        /**
         * Ordered set: for an MP entry, the partitions listed after "MP:"; for any other entry,
         * its single partition.
         */
        final Set<Integer> involved;
        final StoredProcedureInvocation invocation = new StoredProcedureInvocation();

        Logged(long txnId, Set<Integer> involved) {
            this.txnId = txnId;
            this.involved = involved;
        }
    }

    /**
     * Accepted list lines are "partitions N", "procedures name...", or an entry "<partition or
     * MP:p,q> <procedure> <params...>". Blank lines and lines whose first word starts with # are
     * skipped.
     */
    public static void run(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: replay <log list file> <entries in the snapshot> [--stop-at <entry>]");
            System.exit(2);
        }
        int partitions = 0;
        Database db = new Database("database");
        List<Logged> log = new ArrayList<>();
        for (String line : Files.readAllLines(new File(args[0]).toPath())) {
            String[] words = line.trim().split("\\s+");
            if (line.isBlank() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("partitions")) {
                partitions = Integer.parseInt(words[1]);
            } else if (words[0].equals("procedures")) {
                for (String name : Arrays.copyOfRange(words, 1, words.length)) {
                    db.getProcedures().add(new Procedure(name));
                }
            } else {
                // Counts only entry lines, starting at 1, so "partitions", "procedures" and
                // comment lines don't shift it. The third entry line gets sequence 3.
                long sequence = log.size() + 1;
                Set<Integer> involved = new TreeSet<>();
                Logged entry;
                if (words[0].startsWith("MP:")) {
                    for (String p : words[0].substring(3).split(",")) {
                        involved.add(Integer.parseInt(p));
                    }
                    // Every MP entry uses MP_INIT_PID as its partition in the txn id, so the
                    // snapshot map below stores MP entries under that key.
                    entry = new Logged(TxnEgo.makeTxnId(sequence, MpInitiator.MP_INIT_PID), involved);
                } else {
                    involved.add(Integer.parseInt(words[0]));
                    entry = new Logged(TxnEgo.makeTxnId(sequence, Integer.parseInt(words[0])), involved);
                }
                entry.invocation.setProcName(words[1]);
                Object[] params = new Object[words.length - 2];
                for (int i = 0; i < params.length; i++) {
                    String w = words[i + 2];
                    // A word of optional minus and digits becomes a Long, so "-42" gives -42L.
                    // Anything else, such as "3.5", stays a String. A digit string beyond the long
                    // range makes parseLong throw NumberFormatException.
                    params[i] = w.matches("-?\\d+") ? (Object) Long.parseLong(w) : w;
                }
                entry.invocation.setParams(params);
                log.add(entry);
            }
        }
        int inSnapshot = Integer.parseInt(args[1]);
        // --stop-at is recognised only as the third argument with its value as the fourth.
        // Otherwise stopAt is -1, meaning no stop. --stop-at 0 stops before entry 1.
        int stopAt = args.length > 3 && args[2].equals("--stop-at") ? Integer.parseInt(args[3]) : -1;

        // The host logs what it initiates; then it stops.
        File dir = Files.createTempDirectory("replay-example").toFile();
        File clDir = new File(dir, "command_log");
        // The writer logs for partitions 0 to partitions-1. With no "partitions" line this array
        // is empty.
        int[] local = new int[partitions];
        for (int p = 0; p < partitions; p++) {
            local[p] = p;
        }
        // try-with-resources closes the writer, so the whole log is written before any recovery
        // starts.
        try (CommandLogWriter writer = new CommandLogWriter(clDir, new InstanceId(0, 1), local, 4)) {
            for (Logged entry : log) {
                writer.log(entry.txnId, TxnEgo.getSequence(entry.txnId), entry.involved, entry.invocation);
            }
        }
        // The snapshot holds the first entries: per partition, the last of them it reflects.
        Map<Integer, Long> snapshot = new TreeMap<>();
        // Math.min keeps an inSnapshot larger than the list in range. Entries come in sequence
        // order, so each put overwrites the previous one for that partition. For example, with
        // entry 1 on P0, entry 2 MP, entry 3 on P0 and inSnapshot 3, P0 maps to entry 3's txn id
        // and MP to entry 2's. A partition with no entry in that range is absent.
        for (Logged entry : log.subList(0, Math.min(inSnapshot, log.size()))) {
            snapshot.put(TxnEgo.getPartitionId(entry.txnId), entry.txnId);
        }
        System.out.println(log.size() + " entries logged in " + clDir + "; the snapshot holds entries 1.." +
                inSnapshot + " " + describe(snapshot));

        CatalogContext catalog = new CatalogContext(1, db);
        // With --stop-at, a fresh host is started on the same directory for each of the two
        // recoveries.
        if (stopAt >= 0) {
            System.out.println("\nRecovery, the host stops before log entry " + (stopAt + 1) + ":");
            recover(ExampleHost.startHost(dir, partitions, catalog), StartAction.RECOVER, clDir, partitions,
                    snapshot, stopAt, log);
            System.out.println("\nSafe recovery of the same log:");
            recover(ExampleHost.startHost(dir, partitions, catalog), StartAction.SAFE_RECOVER, clDir, partitions,
                    snapshot, Long.MAX_VALUE, log);
        } else {
            recover(ExampleHost.startHost(dir, partitions, catalog), StartAction.RECOVER, clDir, partitions,
                    snapshot, Long.MAX_VALUE, log);
        }
    }

    /** Recovers the host from the log as the server does, running log entries up to stopAt. */
    private static void recover(RealGaldeVo host, StartAction action, File clDir, int partitions,
            Map<Integer, Long> snapshot, long stopAt, List<Logged> log) throws Exception {
        CountingCreator creator = new CountingCreator(host.getClientInterface(), stopAt);
        CountDownLatch completed = new CountDownLatch(1);
        CommandLogReinitiatorImpl replay = new CommandLogReinitiatorImpl(0, action, host.getHostMessenger(),
                clDir.getPath(), Set.of(0));
        // The MP snapshot txn id is taken from the map, or -1 when no MP entry falls within the
        // snapshot.
        replay.generateReplayPlan(0, snapshot.getOrDefault(MpInitiator.MP_INIT_PID, -1L), partitions, true, null);
        replay.setInitiator(creator);
        replay.setSnapshotTxnId(new RestoreAgent.SnapshotInfo(snapshot));
        // The replay's completion callback counts the latch down to zero.
        replay.setCallback(completed::countDown);
        replay.replay();
        if (stopAt == Long.MAX_VALUE) {
            // With no stop, the run fails unless the replay reports completion within 60 seconds.
            if (!completed.await(60, TimeUnit.SECONDS)) {
                throw new IllegalStateException("The replay did not complete");
            }
        } else {
            // The entries after the snapshot up to stopAt run; the host stops once they are done and
            // their MP acks are delivered.
            long expected = log.stream().filter(e -> TxnEgo.getSequence(e.txnId) <= stopAt
                    && e.txnId > snapshot.getOrDefault(TxnEgo.getPartitionId(e.txnId), -1L)).count();
            // expected counts entries with sequence up to stopAt whose txn id is above their
            // partition's snapshot txn id. An entry of a partition missing from the snapshot is
            // compared against -1. The wait lasts until that many responses have been counted.
            creator.awaitResponses(expected);
            CountDownLatch delivered = new CountDownLatch(1);
            long hsId = host.getHostMessenger().generateMailboxId(null);
            host.getHostMessenger().registerMailbox(new Mailbox() {
                public void send(long dest, VoltMessage message) { }
                public void deliver(VoltMessage message) { delivered.countDown(); }
                public long getHSId() { return hsId; }
            });
            // Sends an empty message from the new mailbox to itself and waits up to 10 seconds for
            // its delivery. Execution continues after that either way.
            host.getHostMessenger().send(hsId, hsId, new VoltMessage() { });
            delivered.await(10, TimeUnit.SECONDS);
        }
        List<Integer> sites = new ArrayList<>();
        for (int p = 0; p < partitions; p++) {
            sites.add(p);
        }
        // The MP site is listed after partitions 0 to partitions-1.
        sites.add(MpInitiator.MP_INIT_PID);
        for (int p : sites) {
            Site site = host.getInitiator(p).getSite();
            System.out.println((p == MpInitiator.MP_INIT_PID ? "MP site" : "partition " + p) + " ran:");
            for (StoredProcedureInvocation inv : site.getInvocations()) {
                System.out.println("  " + inv.getProcName() + " " + Arrays.toString(inv.getParams().toArray()));
            }
        }
        // replayed counts every response, including the aborted and failed ones.
        System.out.println("replayed " + creator.m_replayed + ", aborted " + creator.m_aborted + ", failed " +
                creator.m_failed + (stopAt == Long.MAX_VALUE ? "; replay complete" : "; the host stopped"));
    }

    /**
     * Builds, for example, "(last txn per partition: P0<txn> MP<txn>)", with each txn written by
     * TxnEgo.txnIdToString. Keys come in TreeMap order.
     */
    private static String describe(Map<Integer, Long> snapshot) {
        StringBuilder sb = new StringBuilder("(last txn per partition:");
        snapshot.forEach((p, txn) -> sb.append(' ').append(p == MpInitiator.MP_INIT_PID ? "MP" : "P" + p)
                .append(TxnEgo.txnIdToString(txn)));
        return sb.append(')').toString();
    }

    /**
     * The host's ClientInterface as the replay sees it, counting the responses it answers; a host
     * that stops refuses every log entry after stopAt.
     */
    private static class CountingCreator implements TransactionCreator {
        private final ClientInterface m_ci;
        private final long m_stopAt;
        long m_replayed, m_aborted, m_failed;

        CountingCreator(ClientInterface ci, long stopAt) {
            m_ci = ci;
            m_stopAt = stopAt;
        }

        @Override
        public void bindAdapter(Connection adapter) {
            // The proxy implements both Connection and WriteStream. writeStream() returns the
            // proxy itself, so stream writes also pass through this handler. Every other call is
            // forwarded to the real adapter, and a call whose first argument is a
            // ClientResponseWork is counted after the forward. Unwrapping
            // InvocationTargetException hands the caller the adapter's own exception.
            m_ci.bindAdapter((Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { Connection.class, WriteStream.class }, (proxy, method, args) -> {
                        if (method.getName().equals("writeStream")) {
                            return proxy;
                        }
                        Object result;
                        try {
                            result = method.invoke(adapter, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                        // args is null for calls without arguments, hence the check before
                        // args[0].
                        if (args != null && args[0] instanceof ClientInterface.ClientResponseWork) {
                            count(((ClientInterface.ClientResponseWork) args[0]).getClientResponse().getStatus());
                        }
                        return result;
                    }));
        }

        /**
         * Every response counts as replayed. USER_ABORT also counts as aborted, and any status
         * other than SUCCESS or TXN_RESTART counts as failed. notifyAll wakes awaitResponses.
         */
        private synchronized void count(byte status) {
            m_replayed++;
            if (status == ClientResponse.USER_ABORT) {
                m_aborted++;
            } else if (status != ClientResponse.SUCCESS && status != ClientResponse.TXN_RESTART) {
                m_failed++;
            }
            notifyAll();
        }

        synchronized void awaitResponses(long count) throws InterruptedException {
            // The loop rechecks after each wake-up. A count already reached, such as 0, returns at
            // once.
            while (m_replayed < count) {
                wait();
            }
        }

        @Override
        public boolean createTransaction(long connectionId, long txnId, long uniqueId,
                StoredProcedureInvocation invocation, boolean isReadOnly, boolean isSinglePartition,
                boolean isEveryPartition, int partition, int messageSize, long nowMillis) {
            // The && short-circuits: an entry past m_stopAt never reaches the ClientInterface and
            // false goes back to the replay. With Long.MAX_VALUE every entry passes.
            return TxnEgo.getSequence(txnId) <= m_stopAt && m_ci.createTransaction(connectionId, txnId, uniqueId,
                    invocation, isReadOnly, isSinglePartition, isEveryPartition, partition, messageSize, nowMillis);
        }

        @Override
        public void sendSentinel(long uniqueId, int partitionId) {
            m_ci.sendSentinel(uniqueId, partitionId);
        }

        @Override
        public void sendEOLMessage(int partitionId) {
            m_ci.sendEOLMessage(partitionId);
        }
    }
}
