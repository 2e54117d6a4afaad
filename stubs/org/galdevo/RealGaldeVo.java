/* Stand-in for the host server: one host (host id 0) of a one-host cluster, with a number of
 * partitions plus the multi-partition initiator, each with its stand-in site. */
package org.galdevo;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.galdevo.dr2.DRProducer;
import org.galdevo.iv2.Cartographer;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.SpInitiator;
import org.galdevo.settings.NodeSettings;
import org.voltcore.messaging.HostMessenger;

public class RealGaldeVo implements GaldeVoInterface {
    private final File m_root;
    private final HostMessenger m_messenger = new HostMessenger(0);
    private final Map<Integer, SpInitiator> m_initiators = new TreeMap<>();
    private final Cartographer m_cartographer;
    private final ClientInterface m_clientInterface;
    private volatile CatalogContext m_catalogContext;
    private volatile OperationMode m_mode = OperationMode.RUNNING;
    private final Configuration m_config = new Configuration();
    private final OpsAgent m_opsAgent = new OpsAgent(this);
    private volatile ProducerDRGateway m_nodeDRGateway;

    /** A host whose files live under root, with partitions 0 .. partitionCount-1. */
    public RealGaldeVo(File root, int partitionCount, CatalogContext catalogContext) {
        m_root = root;
        m_catalogContext = catalogContext;
        List<Integer> partitions = new ArrayList<>();
        for (int p = 0; p < partitionCount; p++) {
            partitions.add(p);
            m_initiators.put(p, new SpInitiator(p));
        }
        m_initiators.put(MpInitiator.MP_INIT_PID, new MpInitiator());
        m_cartographer = new Cartographer(partitions);
        m_clientInterface = new ClientInterface(this);
        if (catalogContext != null) {
            catalogContext.setNodeSettings(new NodeSettings(partitionCount));
        }
        m_config.m_pathToDeployment = new File(root, "deployment.xml").getPath();
        TheHashinator.updateHashinator(TheHashinator.class, TheHashinator.getCurrentVersionedConfig().getFirst() + 1,
                ByteBuffer.allocate(4).putInt(partitionCount).array(), false);
    }

    public HostMessenger getHostMessenger() {
        return m_messenger;
    }

    public SpInitiator getInitiator(int partitionId) {
        return m_initiators.get(partitionId);
    }

    @Override
    public CatalogContext getCatalogContext() {
        return m_catalogContext;
    }

    public void setCatalogContext(CatalogContext catalogContext) {
        m_catalogContext = catalogContext;
    }

    @Override
    public Cartographer getCartographer() {
        return m_cartographer;
    }

    @Override
    public ClientInterface getClientInterface() {
        return m_clientInterface;
    }

    @Override
    public String getExportOverflowPath() {
        return new File(m_root, "export_overflow").getPath();
    }

    @Override
    public String getExportCursorPath() {
        return new File(m_root, "export_cursor").getPath();
    }

    @Override
    public OperationMode getMode() {
        return m_mode;
    }

    public void setMode(OperationMode mode) {
        m_mode = mode;
    }

    @Override
    public Configuration getConfig() {
        return m_config;
    }

    @Override
    public OpsAgent getOpsAgent(OpsSelector selector) {
        return m_opsAgent;
    }

    @Override
    public ProducerDRGateway getNodeDRGateway() {
        return m_nodeDRGateway;
    }

    public void setNodeDRGateway(ProducerDRGateway gateway) {
        m_nodeDRGateway = gateway;
    }

    @Override
    public void setReplicationActive(boolean active) {
        if (m_nodeDRGateway instanceof DRProducer) {
            ((DRProducer) m_nodeDRGateway).setActive(active);
        }
    }
}
