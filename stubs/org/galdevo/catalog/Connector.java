/* Stand-in for the host server's catalog model: an export connector (target) with its streams,
 * properties, thread pool name ("" for the default pool) and enabled flag. */
package org.galdevo.catalog;

public class Connector extends CatalogType {
    private final CatalogMap<ConnectorTableInfo> m_tableinfo = new CatalogMap<>();
    private final CatalogMap<ConnectorProperty> m_config = new CatalogMap<>();
    private String m_threadpoolname = "";
    private boolean m_enabled = true;

    public Connector(String name) {
        super(name);
    }

    public CatalogMap<ConnectorTableInfo> getTableinfo() {
        return m_tableinfo;
    }

    public CatalogMap<ConnectorProperty> getConfig() {
        return m_config;
    }

    public String getThreadpoolname() {
        return m_threadpoolname;
    }

    public void setThreadpoolname(String threadpoolname) {
        m_threadpoolname = threadpoolname;
    }

    public boolean getEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }
}
