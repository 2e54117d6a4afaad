package org.galdevo.example;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.galdevo.CatalogContext;
import org.galdevo.PartitionDRGateway;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.VoltType;
import org.galdevo.catalog.Column;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.dr2.DRBufferParser;
import org.galdevo.dr2.DREvent;
import org.galdevo.dr2.DRProducer;
import org.galdevo.dr2.InvocationBuffer;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.TxnEgo;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.jni.ExecutionEngine.EventType;

/**
 * dr-producer: the engines of partitions 0, 1 and the MP partition write binary DR logs from an
 * input file; the host creates each partition's DR gateway through the factory with the node's DR
 * producer and the engines hand their buffers to it. Prints what each onBinaryDR returned, then
 * per partition the buffers the producer holds, read back from their serialized form.
 */
public class DrProducerExample {
    static final int CLUSTER_ID = 3;
    static final long TARGET_ROW_COUNT = 1000;

    /** The example's catalog: three DR tables. */
    public static CatalogContext catalog() {
        Database db = new Database("database");
        for (String name : new String[] { "ORDERS", "ORDERS_NEW", "ITEMS" }) {
            Table table = db.getTables().add(new Table(name));
            table.getColumns().add(new Column("ID", VoltType.INTEGER.getValue(), 4));
            table.getColumns().add(new Column("NAME", VoltType.STRING.getValue(), 64));
            table.getColumns().add(new Column("AMOUNT", VoltType.FLOAT.getValue(), 8));
            table.setIsdred(true);
        }
        return new CatalogContext(1, db);
    }

    public static void run(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: dr-producer <input file>");
            return;
        }
        File dir = Files.createTempDirectory("dr-producer").toFile();
        CatalogContext catalog = catalog();
        RealGaldeVo host = ExampleHost.startHost(dir, 2, catalog);
        DRProducer producer = new DRProducer(new File(dir, "dr_overflow"), CLUSTER_ID, TARGET_ROW_COUNT);
        host.setNodeDRGateway(producer);
        producer.setActive(true);
        producer.start();

        Map<Integer, PartitionDRGateway> gateways = new TreeMap<>();
        Map<Integer, ExecutionEngine.DRLogWriter> engines = new TreeMap<>();
        Map<Integer, UniqueIdGenerator> uniqueIds = new TreeMap<>();
        for (int pid : new int[] { 0, 1, MpInitiator.MP_INIT_PID }) {
            gateways.put(pid, PartitionDRGateway.getInstance(pid, producer, StartAction.CREATE));
            engines.put(pid, new ExecutionEngine.DRLogWriter(pid));
            uniqueIds.put(pid, new UniqueIdGenerator(pid));
        }

        // The last committed SP handle of each partition; every transaction and event commits one.
        Map<Integer, Long> spHandles = new TreeMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            if (w[0].equals("INACTIVE") || w[0].equals("ACTIVE")) {
                host.setReplicationActive(w[0].equals("ACTIVE"));
                System.out.println("node DR producer " + (producer.isActive() ? "active" : "inactive"));
                continue;
            }
            int pid = Integer.parseInt(w[0]);
            PartitionDRGateway gateway = gateways.get(pid);
            ExecutionEngine.DRLogWriter engine = engines.get(pid);
            long last = spHandles.getOrDefault(pid, TxnEgo.makeTxnId(0, pid));
            long handle = TxnEgo.makeTxnId(TxnEgo.getSequence(last) + 1, pid);
            switch (w[1]) {
            case "TXN":
                spHandles.put(pid, handle);
                Table table = catalog.tables.get(w[2]);
                engine.beginTxn(uniqueIds.get(pid).generateUniqueId());
                for (String row : Arrays.copyOfRange(w, 3, w.length)) {
                    engine.writeRow(row.startsWith("+"), table.getSignature(), row.substring(1));
                }
                engine.endTxn();
                gateway.transactionCommitted(handle);
                break;
            case "FLUSH":
                System.out.println("P" + pid + " transactions -> onBinaryDR returned " + engine.flush(gateway, last));
                break;
            case "SYSPROC":
                StoredProcedureInvocation spi = new StoredProcedureInvocation();
                spi.setProcName(w[2]);
                System.out.println("P" + pid + " host ran " + w[2]);
                if (pid == MpInitiator.MP_INIT_PID) {
                    gateway.onSuccessfulMPCall(spi);
                } else {
                    gateway.onSuccessfulProcedureCall(spi);
                }
                break;
            case "FAIL":
                String reason = String.join(" ", Arrays.copyOfRange(w, 2, w.length));
                System.out.println("P" + pid + " engine failed to serialize its buffer: " + reason);
                engine.failBuffer(gateway, reason);
                break;
            default:
                spHandles.put(pid, handle);
                EventType type = EventType.valueOf(w[1]);
                Object[] fields = eventFields(type, Arrays.copyOfRange(w, 2, w.length), catalog);
                long ret = engine.pushEvent(gateway, handle, uniqueIds.get(pid).generateUniqueId(), type, fields);
                System.out.println("P" + pid + " " + type + " -> onBinaryDR returned " + ret);
            }
        }

        // The command log made everything durable; DR buffers are forced to the overflow directory.
        for (Map.Entry<Integer, PartitionDRGateway> e : gateways.entrySet()) {
            ExecutionEngine.DRLogWriter engine = engines.get(e.getKey());
            e.getValue().lastUniqueIdsMadeDurable(engine.getLastSpUniqueId(), engine.getLastMpUniqueId());
        }
        gateways.get(0).forceAllDRNodeBuffersToDisk(false);

        Map<String, String> tableNames = producer.getSignatureToTableNames();
        for (int pid : gateways.keySet()) {
            System.out.println();
            long[] durable = producer.getCommandLoggedUniqueIds(pid);
            System.out.println("partition " + pid + ": truncation handle "
                    + TxnEgo.txnIdToString(producer.getTruncationHandle(pid)) + ", durable unique ids sp="
                    + UniqueIdGenerator.toShortString(durable[0]) + " mp=" + UniqueIdGenerator.toShortString(durable[1])
                    + ", overflow file " + new File(dir, "dr_overflow/dr_" + pid + ".drlog").length() + " bytes");
            int n = 0;
            for (InvocationBuffer.InvocationBufferSerializer ds; (ds = producer.poll(pid)) != null;) {
                printBuffer(++n, ds, tableNames);
            }
        }
    }

    private static Object[] eventFields(EventType type, String[] values, CatalogContext catalog) {
        switch (type) {
        case CATALOG_UPDATE:
        case DR_ELASTIC_REBALANCE:
            return new Object[] { Long.parseLong(values[0]) };
        case DR_STREAM_START:
        case DR_ELASTIC_CHANGE:
            return new Object[] { Integer.parseInt(values[0]) };
        case SWAP_TABLE:
            return new Object[] { catalog.tables.get(values[0]).getSignature(),
                    catalog.tables.get(values[1]).getSignature() };
        default:
            return new Object[0];
        }
    }

    /** Reads a buffer back from its serialized form, as a consumer would receive it. */
    private static void printBuffer(int n, InvocationBuffer.InvocationBufferSerializer ds,
            Map<String, String> tableNames) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(ds.getSerializedSize());
        ds.serialize(buf);
        buf.flip();
        byte kind = buf.get();
        if (kind != InvocationBuffer.INVOCATION) {
            buf.position(InvocationBuffer.HEADER_SIZE);
            DREvent.Type type = DREvent.Type.values()[buf.get()];
            System.out.println("  #" + n + (kind == InvocationBuffer.EVENT ? " event " : " in-band event ") + type
                    + ", " + buf.limit() + " bytes: " + ds.metadata());
            return;
        }
        buf.position(InvocationBuffer.HEADER_SIZE);
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.initFromBuffer(buf);
        Object[] p = spi.getParams().toArray();
        byte[] log = (byte[]) p[5];
        System.out.println("  #" + n + " invocation " + spi.getProcName() + "(partition=" + p[0] + ", drIds="
                + InvocationBuffer.drIdToString((Long) p[1]) + ".." + InvocationBuffer.drIdToString((Long) p[2])
                + ", spUniqueId=" + UniqueIdGenerator.toShortString((Long) p[3]) + ", mpUniqueId="
                + UniqueIdGenerator.toShortString((Long) p[4]) + ", log " + log.length + " bytes), "
                + buf.limit() + " bytes");
        DRBufferParser.writeLogBuffer(ByteBuffer.wrap(log), 0, tableNames, new DRBufferParser.LogWriter(null) {
            @Override
            public void writeLog(String logMsg) {
                System.out.println("      " + logMsg);
            }
        });
    }
}
