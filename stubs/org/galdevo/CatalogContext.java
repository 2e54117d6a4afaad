/* Stand-in for the host server's catalog context: one version of the catalog. */
package org.galdevo;

import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.settings.NodeSettings;

public class CatalogContext {
    /** The catalog generation; grows with each catalog version. */
    public final long m_genId;
    public final Database database;
    public final CatalogMap<Table> tables;
    private final DeploymentType m_deployment = new DeploymentType();
    private volatile NodeSettings m_nodeSettings;

    public CatalogContext(long genId, Database database) {
        m_genId = genId;
        this.database = database;
        this.tables = database.getTables();
    }

    public DeploymentType getDeployment() {
        return m_deployment;
    }

    /** Null until the host sets them. */
    public NodeSettings getNodeSettings() {
        return m_nodeSettings;
    }

    public void setNodeSettings(NodeSettings nodeSettings) {
        m_nodeSettings = nodeSettings;
    }
}
