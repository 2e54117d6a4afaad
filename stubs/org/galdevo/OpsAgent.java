/* Stand-in for the host server's statistics agent. It answers STATISTICS TABLE (one row per
 * partition and catalog table, from the stand-in sites' row counts) on its own thread, through
 * the requesting connection's WriteStream under the request's client handle. */
package org.galdevo;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.galdevo.catalog.Table;
import org.galdevo.client.ClientResponse;
import org.voltcore.network.Connection;
import org.voltcore.utils.CoreUtils;

public class OpsAgent {
    private final RealGaldeVo m_host;
    private final ExecutorService m_executor = Executors.newSingleThreadExecutor(CoreUtils.getThreadFactory("OpsAgent", 0));

    public OpsAgent(RealGaldeVo host) {
        m_host = host;
    }

    public void performOpsAction(Connection c, long clientHandle, OpsSelector selector, ParameterSet params) {
        m_executor.execute(() -> {
            ClientResponseImpl response = collect(selector, params.toArray());
            response.setClientHandle(clientHandle);
            c.writeStream().enqueue(new ClientInterface.ClientResponseWork(response));
        });
    }

    private ClientResponseImpl collect(OpsSelector selector, Object[] params) {
        if (selector != OpsSelector.STATISTICS || params.length == 0 || !"TABLE".equalsIgnoreCase(String.valueOf(params[0]))) {
            return new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, new VoltTable[0],
                    "Unsupported request " + selector + " " + (params.length == 0 ? "" : params[0]));
        }
        VoltTable table = new VoltTable(new VoltTable.ColumnInfo("PARTITION_ID", VoltType.INTEGER),
                new VoltTable.ColumnInfo("TABLE_NAME", VoltType.STRING),
                new VoltTable.ColumnInfo("TUPLE_COUNT", VoltType.BIGINT));
        for (int partition : m_host.getCartographer().getPartitionIdsForLocalhost()) {
            for (Table t : m_host.getCatalogContext().database.getTables()) {
                Long rows = m_host.getInitiator(partition).getSite().getTableRowCounts()
                        .get(t.getTypeName().toUpperCase(Locale.ROOT));
                table.addRow(partition, t.getTypeName(), rows == null ? 0L : rows);
            }
        }
        return ClientInterface.success(table);
    }
}
