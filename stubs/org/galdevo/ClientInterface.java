/* Stand-in for the host server's transaction entry. It runs each invocation on the stand-in site of
 * its partition (or of the MP initiator), one at a time per site in creation order, and hands the
 * response, carrying the invocation's client handle, to the adapter bound under the connection id. */
package org.galdevo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.dtxn.TransactionCreator;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.Site;
import org.galdevo.iv2.SpInitiator;
import org.galdevo.sysprocs.ExecuteTask;
import org.voltcore.logging.VoltLogger;
import org.voltcore.network.Connection;
import org.voltcore.utils.DeferredSerialization;

public class ClientInterface implements TransactionCreator {
    private static final VoltLogger LOG = new VoltLogger("HOST");

    /** Connection ids of the command log replay adapters are this base plus the partition id. */
    public static final long CL_REPLAY_BASE_CID = Long.MIN_VALUE + 1000;

    /** A system procedure as the stand-in site runs it. */
    public interface SystemProcedure {
        ClientResponseImpl run(Site site, Object[] params) throws Exception;
    }

    /** The response on its way to a bound adapter. */
    public static class ClientResponseWork implements DeferredSerialization {
        private final ClientResponseImpl m_response;
        private boolean m_restartMispartitionedTxn = true;

        public ClientResponseWork(ClientResponseImpl response) {
            m_response = response;
        }

        public ClientResponseImpl getClientResponse() {
            return m_response;
        }

        public void setRestartMispartitionedTxn(boolean restart) {
            m_restartMispartitionedTxn = restart;
        }

        public boolean getRestartMispartitionedTxn() {
            return m_restartMispartitionedTxn;
        }

        @Override
        public int getSerializedSize() {
            return m_response.getSerializedSize();
        }

        @Override
        public void serialize(ByteBuffer buf) throws IOException {
            m_response.flattenToBuffer(buf);
        }
    }

    /** The user internal work runs as. */
    public static final class InternalUser {
    }

    /** Hands invocations to the host; internal callers reach NT procedures through it. */
    public class Dispatcher {
        public InternalAdapterNT getInternelAdapterNT() {
            return m_internalAdapterNT;
        }
    }

    /** Runs NT procedures for internal callers on the MP site and answers their callback. */
    public class InternalAdapterNT {
        public boolean callProcedure(InternalUser user, boolean isAdmin, int timeout, ProcedureCallback cb,
                String procName, Object... params) {
            StoredProcedureInvocation invocation = new StoredProcedureInvocation();
            invocation.setProcName(procName);
            invocation.setParams(params);
            Site site = m_host.getInitiator(MpInitiator.MP_INIT_PID).getSite();
            site.submit(() -> {
                try {
                    cb.clientCallback(execute(site, invocation));
                } catch (Exception e) {
                    LOG.warn("Callback of " + procName + " failed", e);
                }
            });
            return true;
        }
    }

    private final InternalUser m_internalUser = new InternalUser();
    private final Dispatcher m_dispatcher = new Dispatcher();
    private final InternalAdapterNT m_internalAdapterNT = new InternalAdapterNT();
    private final RealGaldeVo m_host;
    private final Map<Long, Connection> m_adapters = new ConcurrentHashMap<>();
    private final Map<String, SystemProcedure> m_sysprocs = new ConcurrentHashMap<>();
    /** Where the responses of callExecuteTask(Async) come back. */
    private final SimpleClientResponseAdapter m_executeTaskAdapter =
            new SimpleClientResponseAdapter(Long.MIN_VALUE + 13, "ExecuteTaskAdapter");

    public ClientInterface(RealGaldeVo host) {
        m_host = host;
        m_sysprocs.put("@Pause", (site, params) -> {
            m_host.setMode(OperationMode.PAUSED);
            return success();
        });
        m_sysprocs.put("@Resume", (site, params) -> {
            m_host.setMode(OperationMode.RUNNING);
            return success();
        });
        // Parameters: diff commands, expected catalog version, new generation id, then the catalog.
        m_sysprocs.put("@UpdateCore", (site, params) -> {
            CatalogContext running = m_host.getCatalogContext();
            if (((Number) params[1]).longValue() != running.m_genId) {
                return new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, new VoltTable[0],
                        "Catalog version " + running.m_genId + " is not the expected " + params[1]);
            }
            m_host.setCatalogContext(new CatalogContext(((Number) params[2]).longValue(), running.database));
            return success();
        });
        // Parameters: partition, table, transaction id; on that partition's site the table's
        // migrating rows up to that transaction are deleted.
        m_sysprocs.put("@MigrateRowsDeleterNT", (site, params) -> {
            Site tableSite = m_host.getInitiator(((Number) params[0]).intValue()).getSite();
            String table = ((String) params[1]).toUpperCase();
            NavigableMap<Long, Long> migrating = tableSite.getMigratingRows().get(table);
            long deleted = 0;
            if (migrating != null) {
                Map<Long, Long> deletable = migrating.headMap(((Number) params[2]).longValue(), true);
                for (Long rows : deletable.values()) {
                    deleted += rows;
                }
                deletable.clear();
            }
            tableSite.getTableRowCounts().merge(table, -deleted, Long::sum);
            return success();
        });
        m_sysprocs.put("@ExecuteTask_SP", ExecuteTask::runSp);
        m_sysprocs.put("@ExecuteTask", (site, params) -> ExecuteTask.runEverywhere(m_host, params));
        bindAdapter(m_executeTaskAdapter);
    }

    public Dispatcher getDispatcher() {
        return m_dispatcher;
    }

    public InternalUser getInternalUser() {
        return m_internalUser;
    }

    public static ClientResponseImpl success(VoltTable... results) {
        return new ClientResponseImpl(ClientResponse.SUCCESS, results, null);
    }

    @Override
    public void bindAdapter(Connection adapter) {
        bindAdapter(adapter, null);
    }

    /** Routes responses of transactions created under the adapter's connection id to it. */
    public void bindAdapter(Connection adapter, Object gateway) {
        m_adapters.put(adapter.connectionId(), adapter);
    }

    public void unbindAdapter(Connection adapter) {
        m_adapters.remove(adapter.connectionId());
    }

    public CreateTransactionResult createTransaction(long connectionId, StoredProcedureInvocation invocation,
            boolean isReadOnly, boolean isSinglePartition, boolean isEveryPartition, int partition, int messageSize,
            long nowNanos) {
        SpInitiator initiator = m_host.getInitiator(isSinglePartition ? partition : MpInitiator.MP_INIT_PID);
        if (initiator == null) {
            return CreateTransactionResult.PARTITION_REMOVED;
        }
        Connection adapter = m_adapters.get(connectionId);
        if (adapter == null) {
            return CreateTransactionResult.NO_CLIENT_HANDLER;
        }
        Site site = initiator.getSite();
        site.submit(() -> respond(adapter, invocation.clientHandle, execute(site, invocation)));
        return CreateTransactionResult.SUCCESS;
    }

    @Override
    public boolean createTransaction(long connectionId, long txnId, long uniqueId,
            StoredProcedureInvocation invocation, boolean isReadOnly, boolean isSinglePartition,
            boolean isEveryPartition, int partition, int messageSize, long nowMillis) {
        return createTransaction(connectionId, invocation, isReadOnly, isSinglePartition, isEveryPartition,
                partition, messageSize, nowMillis) == CreateTransactionResult.SUCCESS;
    }

    /** Runs @ExecuteTask (task ordinal, then payload) on every partition; the callback gets the response. */
    public void callExecuteTaskAsync(SimpleClientResponseAdapter.Callback cb, byte[] params) throws IOException {
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName("@ExecuteTask");
        spi.setParams(params);
        spi.setClientHandle(m_executeTaskAdapter.registerCallback(cb));
        if (createTransaction(m_executeTaskAdapter.connectionId(), spi, false, false, true, MpInitiator.MP_INIT_PID,
                spi.getSerializedSize(), System.nanoTime()) != CreateTransactionResult.SUCCESS) {
            throw new IOException("Could not create the @ExecuteTask transaction");
        }
    }

    /** Runs @ExecuteTask and waits for its response; null on timeout. */
    public ClientResponse callExecuteTask(int timeoutMillis, byte[] params) throws IOException, InterruptedException {
        CompletableFuture<ClientResponse> response = new CompletableFuture<>();
        callExecuteTaskAsync(response::complete, params);
        try {
            return response.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return null;
        } catch (ExecutionException e) {
            throw new IOException(e.getCause());
        }
    }

    @Override
    public void sendSentinel(long uniqueId, int partitionId) {
        // A stand-in site runs an MP transaction on the MP site alone; it needs no sentinel.
    }

    @Override
    public void sendEOLMessage(int partitionId) {
        // The stand-in MP site keeps no replay state to end.
    }

    /** Runs the invocation on the site: a system procedure, a catalog procedure, or an error. */
    public ClientResponseImpl execute(Site site, StoredProcedureInvocation invocation) {
        String name = invocation.getProcName();
        SystemProcedure sysproc = m_sysprocs.get(name);
        try {
            if (sysproc != null) {
                site.recordInvocation(invocation);
                return sysproc.run(site, invocation.getParams().toArray());
            }
            if (m_host.getCatalogContext().database.getProcedures().get(name) != null) {
                site.recordInvocation(invocation);
                return success();
            }
            return new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, new VoltTable[0],
                    "Procedure " + name + " was not found");
        } catch (Exception e) {
            LOG.warn("Procedure " + name + " failed", e);
            return new ClientResponseImpl(ClientResponse.UNEXPECTED_FAILURE, new VoltTable[0], e.toString());
        }
    }

    private void respond(Connection adapter, long clientHandle, ClientResponseImpl response) {
        response.setClientHandle(clientHandle);
        adapter.writeStream().enqueue(new ClientResponseWork(response));
    }
}
