/*
 * Binds an export client, which it creates by reflection from the "__EXPORT_TO_TYPE__" property,
 * to a set of export data sources, and drives a repeating poll loop through a ConsumerProxy.
 * updateTarget sets up the thread pool, the proxy and the client. assignDataSources matches the
 * proxy's assignments to the given sources and builds an AdvertisedDataSource for each newly
 * assigned topic partition. startPolling creates decoders and schedules tasks on the proxy's
 * executor; each poll result is decoded block by block, then acked or rewound, and the loop
 * reschedules itself while the state is POLLING. stopPolling and exitPolling end the loop and
 * release a waiting latch; updateTarget, assignDataSources and shutdown assert that no loop is
 * running.
 */
package org.galdevo.e3;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.hsqldb.lib.StringUtil;
import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.EstTime;
import org.voltcore.utils.RateLimitedLogger;
import org.galdevo.ExportStatsBase;
import org.galdevo.GaldeVo;
import org.galdevo.VoltType;
import org.galdevo.e3.consumer.ConsumerProxy;
import org.galdevo.e3.consumer.PollBlock;
import org.galdevo.e3.consumer.PollCallback;
import org.galdevo.e3.consumer.PollPartitionResult;
import org.galdevo.e3.consumer.PollResult;
import org.galdevo.e3.consumer.PollStatus;
import org.galdevo.e3.consumer.TopicPartition;
import org.galdevo.export.AdvertisedDataSource;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.ExportManagerInterface;
import org.galdevo.exportclient.ExportClientBase;
import org.galdevo.exportclient.ExportDecoderBase;
import org.galdevo.exportclient.ExportRow;
import org.galdevo.exportclient.ExportRowSchema;

/***
 * A target represents an export processor.
 **/
public class E3Target
{
    /**
     * Shared "EXPORT" category logger used by every target.
     */
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");
    /**
     * Wraps exportLog at DEBUG with a one-minute period; only gap reports use it, since a gap can
     * come back on every poll.
     */
    private final RateLimitedLogger exportLogLimitedDebug = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1), exportLog,
            Level.DEBUG);

    private final String m_name;
    private String m_exportClientName;
    private ExportClientBase m_exportClient;
    /**
     * Starts empty so the first updateTarget compares against an empty set; any later change to
     * the properties causes the export client to be rebuilt.
     */
    private Properties m_properties = new Properties();
    /**
     * Tables this target exports; assignDataSources skips sources for other tables, so
     * updateTarget must set this first.
     */
    private Set<String> m_tableNames;

    /**
     * Never changed in place: assignDataSources and unassign build a new map and publish it with
     * one volatile write, so the pool thread reading it in processBlock always sees a whole
     * snapshot.
     */
    private volatile ImmutableMap<TopicPartition, E3ExportDataSource> m_dataSources = ImmutableMap.of();
    /**
     * One decoder per topic, built on demand by createDecoders when polling starts, removed by
     * unassign and cleared when the client shuts down.
     */
    private Map<TopicPartition, ExportDecoderBase> m_decoders = new HashMap<TopicPartition, ExportDecoderBase>();
    /**
     * Filled at assignment time; createDecoders needs an entry to build a decoder, and
     * finalizeDecoder passes the same entry back when unadvertising.
     */
    private Map<TopicPartition, AdvertisedDataSource> m_ads = new HashMap<>();

    /**
     * Created by the first updateTarget and reused afterwards; assignment, polling, acks, rewinds
     * and stats all go through it.
     */
    private ConsumerProxy m_proxy;
    /**
     * Null means the registry's default pool is used.
     */
    private String m_threadPoolName;

    /**
     * Volatile because stopPolling may run on any thread while the pool thread reads the state and
     * writes it back in exitPolling.
     */
    private volatile State m_state;

    /**
     * Transitions: updateTarget sets DISABLED or ENABLED, startPolling moves ENABLED to POLLING,
     * stopPolling moves POLLING to STOPPING, and exitPolling returns POLLING or STOPPING to
     * ENABLED.
     */
    private enum State
    {
        DISABLED,
        ENABLED,
        POLLING,
        STOPPING
    }

    /**
     * Checked before each poll, each block, each row and each retry, so a move to STOPPING halts
     * work at the next check.
     */
    private boolean canPoll()
    {
        return m_state == State.POLLING;
    }

    /**
     * STOPPING counts as running because a poll task or callback may still be in flight until
     * exitPolling resets the state.
     */
    public boolean isRunning()
    {
        return m_state ==State.POLLING || m_state == State.STOPPING;
    }

    private boolean isDisabled()
    {
        return m_state == State.DISABLED;
    }

    private boolean hasClient()
    {
        return m_exportClient != null;
    }

    /**
     * Set by stopPolling and counted down once, then cleared, by exitPolling when the loop
     * actually ends.
     */
    private volatile CountDownLatch m_stopLatch = null;

    public E3Target(String name)
    {
        // A new target polls nothing until updateTarget enables it and startPolling is called.
        m_state = State.DISABLED;
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public String getUniqueExportTargetName()
    {
        return new StringBuilder("Export:").append(m_name).toString();
    }

    @Override
    public String toString()
    {
        String exportClientName = m_exportClientName != null ? m_exportClientName : "undefined export client";
        return "Target " + m_name + " for " + exportClientName + "(" + m_state + ")";
    }

    /**
     * Applies a configuration while the loop is stopped: resolves the pool and proxy, records the
     * client name, properties and tables, shuts the old client down when it is disabled or
     * anything relevant changed, and builds a new client when enabled and none exists. Example:
     * with the same pool and changed properties, the old client is shut down and a new one is
     * created from the new properties.
     */
    public synchronized void updateTarget(boolean enabled, String threadPoolName, int threadPoolSize, Properties properties, Set<String> tableNames)
            throws ClassNotFoundException, Exception
    {
        assert !isRunning() : this + " cannot update target while running";

        // A name that is blank after trimming becomes null before comparing, so going from no name
        // to "  " does not count as a pool change; the argument itself must not be null.
        threadPoolName = threadPoolName.trim().equals("") ? null : threadPoolName;
        boolean isThreadPoolChanged = !Objects.equals(threadPoolName, m_threadPoolName);
        m_threadPoolName = StringUtils.isBlank(threadPoolName) ? null : threadPoolName;

        // The pool is resolved only for the first call or a new pool name; otherwise the proxy
        // keeps its executor.
        if (m_proxy == null || isThreadPoolChanged) {

            ThreadPoolExecutor thPool;

            if (StringUtil.isEmpty(m_threadPoolName)) {
                // no thread pool name was defined; use the default pool
                thPool = E3ThreadPoolRegistry.instance().getDefaultThreadPool();
            } else {
                // a thread pool name was defined
                thPool = E3ThreadPoolRegistry.instance().getThreadPool(m_threadPoolName);
                // threadPoolSize is used only when this call creates the named pool; an existing
                // pool keeps its own size.
                if (thPool == null) { // no pool with this name exists yet; create one
                    thPool = E3ThreadPoolRegistry.instance().addThreadPool(m_threadPoolName, threadPoolSize);
                }
            }

            // An existing proxy is moved to the new executor rather than rebuilt, so its
            // assignments are kept.
            if (m_proxy != null) {
                m_proxy.setExecutor(thPool, this);
            } else {
                String uniqueName = getUniqueExportTargetName();
                m_proxy = new ConsumerProxy(uniqueName, thPool, true);
                exportLog.debug(this + " created proxy using thread pool " + m_threadPoolName);
            }
        }

        // Compared before m_properties is replaced; a true result forces the client rebuild below.
        boolean propsChanged = !m_properties.equals(properties);
        if (propsChanged && exportLog.isDebugEnabled()) {
            exportLog.debug(this + " changed properties");
            exportLog.debug("    Old: " + m_properties);
            exportLog.debug("    New: " + properties);
        }

        // The simple name after the last dot is used as the client name; for "a.b.FileClient" that
        // is "FileClient", and a name without a dot is kept whole because lastIndexOf gives -1.
        String exportClientClassName = properties.getProperty("__EXPORT_TO_TYPE__");
        String exportClientName = null;
        if (exportClientClassName == null) {
            // A disabled target may have no client class at all.
            if (enabled) { // Note: don't throw exeption on disabled null class
                throw new IllegalArgumentException("Invalid target " + m_name +
                    ": export to type is undefined or custom export plugin class missing.");
            }
        } else {
            exportClientName = exportClientClassName.substring(exportClientClassName.lastIndexOf(".") + 1);
        }
        // A missing class never counts as a new client; only a differing simple name does.
        boolean newClient = exportClientName != null && !exportClientName.equals(m_exportClientName);
        m_exportClientName = exportClientName;
        m_properties = properties != null ? properties : new Properties();
        m_tableNames = tableNames;

        m_state = enabled ? State.ENABLED : State.DISABLED;

        // Shutdown must come first because the creation step below runs only when m_exportClient
        // is null; shutting down also finalizes every decoder.
        if( (m_state == State.DISABLED || newClient || propsChanged || isThreadPoolChanged)
                 && m_exportClient != null) {
            shutdownExportClient();
        }

        // Reached on first enable or right after the shutdown above. The state is already ENABLED,
        // so if creation throws the target stays enabled without a client and startPolling skips
        // it.
        if( m_state == State.ENABLED && m_exportClient == null) {

            assert exportClientClassName != null;

            m_exportClient = createExportClient(exportClientClassName, properties);

            // if client is not coordinated and isCoordinated => change it
            // if client is coordinated and !isCoordinated => change it
            // if client is regular, keep as it is
            boolean isCoordinated = !m_exportClient.isRunEverywhere();
            // The proxy's coordination is made to match the client: run-everywhere clients are
            // uncoordinated and all others are coordinated.
            if(m_proxy != null && (m_proxy.isCoordinated() != isCoordinated)) {
                exportLog.info(this + "changing coordination to " + isCoordinated);
                m_proxy.setCoordinated(isCoordinated);
            }
        }

    }

    /**
     * Loads the class by name and uses its no-argument constructor; configure runs before the
     * target name is set. Any loading or configure exception goes back to updateTarget's caller.
     */
    private ExportClientBase createExportClient(String exportClientClassName, Properties properties)
            throws ClassNotFoundException, Exception
    {
        Class<?> clientClass = Class.forName(exportClientClassName);
        ExportClientBase client = (ExportClientBase) clientClass.newInstance();
        client.configure(properties);
        client.setTargetName(m_name);

        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Created export client " + client.getClass().getSimpleName() + " for target" + this);
        }
        return client;
    }

    /**
     * Needs the proxy, so updateTarget must have run.
     */
    public boolean isAssigned(E3ExportDataSource source)
    {
        return m_proxy.isAssigned(source);
    }

    /**
     * Reconciles the proxy's assignments with the given sources. Example: the proxy holds A and B,
     * and B and C arrive for exported tables; B is kept, C gets an ADS and is assigned, and A is
     * unassigned as dropped.
     */
    public void assignDataSources(Map<TopicPartition, E3ExportDataSource> dataSources) throws IOException
    {
        assert m_proxy != null;
        assert !isRunning() : this + " cannot assign sources while running";

        // With no sources, every topic is unassigned at the proxy and the method returns early.
        if (dataSources.isEmpty()) {
            exportLog.info(this + "has no data sources for client " + m_exportClientName);
            m_proxy.unassignAll();
            return;
        }

        ImmutableMap.Builder<TopicPartition, E3ExportDataSource> builder = new ImmutableMap.Builder<>();

        // Topics are removed from this set as they are matched, so those left after the loop are
        // the dropped ones.
        Set<TopicPartition> topics = m_proxy.getAssigned();

        for (Map.Entry<TopicPartition, E3ExportDataSource> entry : dataSources.entrySet()) {
            E3ExportDataSource source = entry.getValue();
            TopicPartition topic = entry.getKey();

            // An assigned source whose table is no longer exported is skipped without being
            // removed from topics, so it is unassigned below.
            if (m_proxy.isAssigned(source)) {
                if( !m_tableNames.contains(source.getTableName())) {
                    continue;
                }

                if (exportLog.isDebugEnabled()) {
                    exportLog.debug("Topic " + topic + " is already assigned to target " + this);
                }

                // Kept topics reuse their existing ADS and decoder.
                topics.remove(topic);
                builder.put(topic, source);
                continue;
            }

            // New sources for tables this target does not export are not assigned at all.
            if( !m_tableNames.contains(source.getTableName())) {
                continue;
            }

            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Assign " + topic + " to target " + this);
            }

            // create a new ADS here
            ArrayList<VoltType> types = new ArrayList<>();
            // Column types are held as ints and narrowed to a byte for the VoltType lookup.
            for (int type : source.m_columnTypes) {
                types.add(VoltType.get((byte)type));
            }

            AdvertisedDataSource ads = new AdvertisedDataSource(
                    source.getPartitionId(),
                    source.getTableName(),
                    source.getPartitionColumnName(),
                    System.currentTimeMillis(),
                    source.getGeneration(),
                    source.m_columnNames,
                    types,
                    source.m_columnLengths,
                    source.getExportFormat());
            // The ADS must be stored before polling, because createDecoders throws for any source
            // topic that has none.
            m_ads.put(topic, ads);

            builder.put(topic, source);
            m_proxy.assign(source);
        }

        // sources not in the assignment must be unassigned, they have been dropped
        for (TopicPartition topic : topics) {
            unassign(topic);
        }

        // One volatile write replaces the whole map.
        m_dataSources = builder.build();
    }

    // has to be idempotent
    private void unassign(TopicPartition topic) throws IOException
    {
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Unassign " + topic + " from target " + this);
        }

        // Removing from both maps first makes a repeat call find no decoder and skip finalization.
        ExportDecoderBase edb = m_decoders.remove(topic);
        AdvertisedDataSource ads = m_ads.remove(topic);
        if (edb != null) {
            finalizeDecoder(ads, topic, edb);
        }

        m_proxy.unassign(topic);

        // The map is immutable, so a copy without this topic is built and published.
        ImmutableMap.Builder<TopicPartition, E3ExportDataSource> builder = new ImmutableMap.Builder<>();
        for (Iterator<Map.Entry<TopicPartition, E3ExportDataSource>> iterator = m_dataSources.entrySet().iterator(); iterator.hasNext();) {

            Map.Entry<TopicPartition, E3ExportDataSource> source = iterator.next();
            if (topic.equals(source.getKey())) {
                continue;
            }
            builder.put(source);
        }
        m_dataSources = builder.build();
    }

    /**
     * The proxy shuts down before the client; the client shutdown also finalizes decoders.
     */
    public void shutdown()
    {
        assert !isRunning() : this + " cannot shutdown while active";

        exportLog.info(this + " shutting down ");

        m_proxy.shutdown();

        if( m_exportClient != null) {
            shutdownExportClient();
        }
    }

    private void shutdownExportClient()
    {
        assert m_exportClient != null;

        exportLog.info(this + " shutting down export client " + m_exportClient.getClass().getSimpleName());

        // Decoders are unadvertised while their client still exists; nulling the client afterwards
        // lets the next enabled updateTarget build a new one.
        finalizeDecoders();

        m_exportClient.shutdown();
        m_exportClient = null;
    }

    public void startPolling()
    {
        // Only an enabled target with a client starts; otherwise the call is only logged.
        if( !isDisabled() && hasClient()) {
            assert m_state == State.ENABLED : this + " cannot start polling, already running";

            // With no sources the state stays ENABLED and no decoders are built.
            if (m_dataSources.isEmpty()) {
                exportLog.info(this + " has no data sources to poll");
                return;
            }

            // Decoders must exist before POLLING, because processBlock asserts one for every topic
            // in m_dataSources.
            createDecoders();

            // Set before scheduling so the first task passes canPoll.
            m_state = State.POLLING ;

            runPoll();
        } else {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Will not start polling "+ this);
            }
        }
    }

    //can be called from any thread
    public void stopPolling(CountDownLatch stopLatch)
    {
        assert m_state != State.STOPPING : this + " cannot stop target, already stopping";

        // If not polling, the latch is released at once so a caller waiting on it does not block.
        if ( !canPoll()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("No need to stop polling " + this);
            }
            if (stopLatch != null) {
                stopLatch.countDown();
            }
            return;
        }

        // The latch is stored before the state changes; otherwise the pool thread could see
        // STOPPING, run exitPolling and find no latch to count down.
        m_stopLatch = stopLatch;
        m_state = State.STOPPING;

        // The proxy is asked to cancel the outstanding poll; the loop then ends through the
        // callback or the check in runPoll.
        cancelPoll();
    }

    /**
     * Builds decoders only for topics that lack one, so decoders survive a stop and restart; a
     * topic with no ADS throws IllegalStateException.
     */
    private void createDecoders()
    {
        for (TopicPartition topic : m_dataSources.keySet()) {
            if (m_decoders.containsKey(topic)) {
                // decoder already created
                continue;
            }

            AdvertisedDataSource ads = m_ads.get(topic);
            if (ads == null) {
                throw new IllegalStateException(this + " has no ads for " + topic);
            }

            ExportDecoderBase edb = createDecoder(ads, topic);
            m_decoders.put(topic, edb);
        }
    }

    private ExportDecoderBase createDecoder(AdvertisedDataSource ads, TopicPartition topic)
    {
        ExportDecoderBase edb = m_exportClient.constructExportDecoder(ads);

        detectDecoder(m_exportClient, edb, topic);
        return edb;
    }

    /**
     * A decoder counts as legacy when its own class declares processRow(int, byte[]).
     * getDeclaredMethod throws NoSuchMethodException rather than returning null and does not
     * search superclasses, so the catch is the modern path.
     */
    private void detectDecoder(ExportClientBase client, ExportDecoderBase edb, TopicPartition topic)
    {
        try {
            Method m = edb.getClass().getDeclaredMethod("processRow", new Class[]{int.class, byte[].class});
            if (m != null) {
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug(this + " found Legacy ExportClient: "
                            + client.getClass().getCanonicalName() + " for " + topic);
                }
                edb.setLegacy(true);
                return;
            }
        } catch (Exception ex) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " found Modern export client: "
                        + client.getClass().getCanonicalName() + " for " + topic);
            }
            return;
        }
    }

    /**
     * Each decoder is unadvertised with its stored ADS, then the map is cleared; the ADS entries
     * are kept so createDecoders can rebuild later.
     */
    private void finalizeDecoders()
    {
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Finalizing " + m_decoders.size() + " export decoders");
        }
        for (Map.Entry<TopicPartition, ExportDecoderBase> entry: m_decoders.entrySet()) {
            TopicPartition topic = entry.getKey();
            AdvertisedDataSource ads = m_ads.get(topic);
            if (ads == null) {
                throw new IllegalStateException(this + " has no ads for " + topic);
            }
            finalizeDecoder(ads, topic, entry.getValue());
        }
        m_decoders.clear();
    }

    /**
     * Only RejectedExecutionException is swallowed, with a debug log; any other exception reaches
     * the caller.
     */
    private void finalizeDecoder(AdvertisedDataSource ads, TopicPartition topic, ExportDecoderBase edb)
    {
        try {
            edb.sourceNoLongerAdvertised(ads);
        } catch (RejectedExecutionException e) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Failed to unadvertise " + topic + " in target " + m_name + ":" + e);
            }
        }
    }

    /**
     * Each iteration is a new task on the proxy's executor; the state is checked again on the pool
     * thread because stopPolling may have run after scheduling.
     */
    private void runPoll()
    {
        m_proxy.getExecutor().execute(new Runnable(){
            @Override
            public void run()
            {
                if (canPoll()) {
                    pollImpl();
                } else {
                    exitPolling();
                }
            }});
    }

    private void pollImpl()
    {
        // After a successful poll the result is handled first, then the loop reschedules only if
        // still POLLING.
        m_proxy.poll(new PollCallback(){
            @Override
            public void onPollCompleted(PollResult result, Exception ex) {
                if (ex == null) {
                    handlePollResult(result);
                    if (canPoll()) {
                        runPoll();
                    } else {
                        exitPolling();
                    }
                } else {
                    // A failed poll ends the poll loop, as a stop does, so a stop latch is
                    // released; the next startPolling polls again.
                    exportLog.error(this + " stopped polling after a failed poll", ex);
                    exitPolling();
                }
            }});
    }

    private void cancelPoll()
    {
        m_proxy.cancelPoll();
    }

    /**
     * Returning to ENABLED lets startPolling run again; the latch is counted down once and then
     * cleared.
     */
    private void exitPolling()
    {
        m_state = State.ENABLED;

        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Finished polling " + this);
        }

        if( m_stopLatch != null) {
            m_stopLatch.countDown();
            m_stopLatch = null;
        }
    }

    private void handlePollResult(PollResult result)
    {
        for (Map.Entry<TopicPartition, PollPartitionResult> e : result.entrySet()) {
            TopicPartition topic = e.getKey();
            handlePollPartitionResult(topic, e.getValue());
        }
    }

    private void handlePollPartitionResult(TopicPartition topic, PollPartitionResult ppResult)
    {
        try {

            // Long.MAX_VALUE means no rewind is needed.
            long rewindPos = Long.MAX_VALUE;

            // Non-OK results carry no blocks: DRAINED unassigns the topic and reports it to the
            // export manager, GAP is only logged, and other statuses are ignored.
            if ( !ppResult.getStatus().equals(PollStatus.OK)) {
                assert !ppResult.hasBlocks();

                if( ppResult.getStatus().equals(PollStatus.DRAINED)) {
                    unassign(topic);
                    ExportManagerInterface.instance().onDrainedSource(topic.topic(), topic.partition());
                } else if (ppResult.getStatus().equals(PollStatus.GAP)) {
                    if (exportLog.isDebugEnabled()) {
                        exportLogLimitedDebug.log(this + " hits gap " + ppResult.getGap() + " on topic " + topic,
                                EstTime.currentTimeMillis());
                    }
                }

                return;
            }

            if ( !ppResult.hasBlocks()) return;

            // Blocks are handled in order. Example: blocks starting at 1, 11 and 21 where the
            // second fails; the first is acked, the proxy rewinds to 11, and the third stays in
            // the list for the finally step to discard.
            for (Iterator<PollBlock> it = ppResult.getBlocks().iterator(); it.hasNext();) {
                PollBlock block = it.next();

                if( canPoll() && processBlock(topic, block)) {
                    // Removed so the finally step does not discard it a second time.
                    it.remove();
                    block.discard();
                    m_proxy.ack(topic, block.lastSequenceNumber(),
                            block.committedSequenceNumber(),
                            block.committedSpHandle(),
                            block.getStartTime());
                } else {
                    rewindPos = block.startSeqNo();
                    // remember the lowest failed block and don't process further blocks
                    // until the failed block is processed; this is to avoid gaps in acks
                    break;
                }
            }

            if ( rewindPos < Long.MAX_VALUE) {
                m_proxy.rewind(topic, rewindPos);
            }

        }
        catch (Exception e) {
            // Any exception here is passed to GaldeVo.crashLocalGaldeVo.
            GaldeVo.crashLocalGaldeVo(this + " got an unexpected error processing export block", true, e);
        }
         finally
         {
             // Discards blocks left after a failure or an early stop; errors here are only logged.
             try {
                 if (ppResult.hasBlocks()) {

                     if (exportLog.isDebugEnabled()) {
                         exportLog.debug("Discarding " + ppResult.getBlocks().size()
                                 + " unprocessed blocks");
                     }

                     for (PollBlock block : ppResult.getBlocks()) {
                         block.discard();
                     }
                 }
             } catch (Exception e) {
                 exportLog.error(this + "failed to discard export blocks", e);
             }
        }

    }

    // returns true if block has been processed in its entirety
    private boolean processBlock(TopicPartition topic, PollBlock block)
    {
        long committedSpHandle;
        E3ExportDataSource source = m_dataSources.get(topic);
        assert source !=null : this + " has no data source for " + topic;
        ExportDecoderBase edb = m_decoders.get(topic);
        assert edb != null : this + " has no decoder for " +topic;

        // Each retry rereads the block from this offset.
        final int startPosition = block.b().position();
        // Starts between 10 and 19 and is passed to Thread.sleep, which takes milliseconds.
        int backoffQuantity = 10 + (int)(10 * ThreadLocalRandom.current().nextDouble());

        // Declared outside the retry loop, so a handle already found survives a restart.
        committedSpHandle = 0;

        while(canPoll()) {
            try {
                long tupleCount = 0;

                ByteBuffer buf = block.b();
                buf.position(startPosition);
                // Each row is a little-endian 4-byte length followed by that many bytes.
                buf.order(ByteOrder.LITTLE_ENDIAN);
                ExportRow row = null;
                boolean firstRowOfBlock = true;

                while (buf.hasRemaining() && canPoll()) {
                    final int length = buf.getInt();
                    byte rowdata[] = new byte[length];
                    buf.get(rowdata, 0, length);
                    block.updateStartTime();
                   if (edb.isLegacy()) {
                        if (firstRowOfBlock == true) {
                            edb.onBlockStart();
                            firstRowOfBlock = false;
                        }
                        edb.processRow(length, rowdata);
                    } else {
                        try {
                            // The decoder's schema is replaced when it has none or its generation
                            // differs from the block's; the assert holds that this happens only on
                            // a block's first row.
                            ExportRow schema = edb.getExportRowSchema();
                            if (schema == null || schema.generation != block.getSchema().generation) {
                                assert (firstRowOfBlock == true);
                                ExportRowSchema newSchema = block.getSchema();
                                if (exportLog.isDebugEnabled()) {
                                    exportLog.debug(this + " sets topic " + topic
                                            + " schema to: " + newSchema);
                                }
                                edb.setExportRowSchema(newSchema);
                            }
                            row = ExportRow.decodeRow(edb.getExportRowSchema(),
                                    source.getPartitionId(), System.currentTimeMillis(), rowdata);
                        } catch (IOException ioe) {
                            exportLog.warn(this + " failed decoding row for " + topic
                                    + ". " + ioe.getMessage());
                            // A decode failure returns false, so the block is rewound and polled
                            // again.
                            return false;
                        }
                        if (firstRowOfBlock == true) {
                            edb.onBlockStart(row);
                            firstRowOfBlock = false;
                        }
                        edb.processRow(row);
                        // Rows are checked until one yields a nonzero handle;
                        // extractCommittedSpHandle returns 0 unless the row's sequence number
                        // equals the committed one.
                        if (committedSpHandle == 0) {
                            committedSpHandle =
                                    extractCommittedSpHandle(row, block.committedSequenceNumber());
                        }
                    }
                    tupleCount++;
                }

                if (edb.isLegacy()) {
                    edb.onBlockCompletion();
                } else {
                    // A modern decoder gets onBlockCompletion only if at least one row was
                    // decoded.
                    if (row != null) {
                        edb.onBlockCompletion(row);
                    }
                }

                // Without a match the block's own committed SP handle is left unchanged.
                if ( committedSpHandle != 0) {
                    block.setCommittedSpHandle(committedSpHandle);
                }

                // the block is complete only if every row in it was processed
                return (tupleCount == block.getTupleCount());
            } catch (ExportDecoderBase.RestartBlockException e) {
                // A restart during a stop gives up and returns false.
                if (!canPoll()) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + " ignores block restart exception when stopping polling.");
                    }
                    return false;
                }
                // Without a backoff request the block is retried at once; an interrupted sleep is
                // ignored.
                if (e.requestBackoff) {
                    try {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug("Target " + m_name + " sleeping "
                                    + backoffQuantity + " seconds on " + topic);
                        }
                        Thread.sleep(backoffQuantity);
                    } catch (InterruptedException e1) {
                    }

                    // exponential increase with an 8 second cap and minor variance
                    if (backoffQuantity < (4 * 2 * 1000)) {
                        // Example: 10 grows to 15, then gains between 0 and 7, giving 15 to 22.
                        // Growth stops once the value reaches 8000, so the last step can
                        // overshoot; from 7999 it reaches between 11998 and 17997.
                        backoffQuantity += (int)(backoffQuantity * 0.5);
                        backoffQuantity += (int)((backoffQuantity * 0.5) * ThreadLocalRandom.current().nextDouble());
                    }
                }
            } catch (Exception e) {
                // Other exceptions return false, so the block is rewound; only non-Exception
                // throwables go to crashLocalGaldeVo.
                exportLog.warn(this + " failed processing block for " + topic, e);
                return false;
            } catch (Throwable t) {
                GaldeVo.crashLocalGaldeVo(this + " got an unexpected error processing export block", true, t);
                return false;
            }
        }

        // Reached only when polling stopped before or between retries.
        return false;
    }

    /**
     * Example: with committed sequence 42, a row whose column 2 holds 42 returns its column 0
     * value, while a row holding 41 returns 0. The casts require both columns to hold Long values.
     */
    private long extractCommittedSpHandle(ExportRow row, long committedSeqNo)
    {
        long ret = 0;
        if( committedSeqNo == ExportDataSource.NULL_COMMITTED_SEQNO) {
            return ret;
        }

        // column 2 holds the row's sequence number
        long seqNo = (long) row.values[2];
        if( seqNo != committedSeqNo) {
            // not updating SP handle if the seqo nos don't have the same value
            // because this means either a gap in ad-hoc sequence number or
            // a discontinuity (skipped blocks and unwritten spi), which in turn
            // means this sp handle is not 'committed'
            //
            // next ack will handle acking of skipped blocks or continuity
            return ret;
        }

        // column 0 holds the row's SP handle
        ret = (long) row.values[0];

        return ret;
    }

    /**
     * A disabled target passes an empty name to the proxy's stats.
     */
    public List<ExportStatsBase.ExportStatsRow> getStats(boolean interval)
    {
        return m_proxy.getStats(interval, isDisabled() ? "" : m_name);
    }

}
