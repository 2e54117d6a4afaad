/* Stand-in for the host server's catalog model: the database and what it holds. */
package org.galdevo.catalog;

public class Database extends CatalogType {
    private final CatalogMap<Table> m_tables = new CatalogMap<>();
    private final CatalogMap<Procedure> m_procedures = new CatalogMap<>();
    private final CatalogMap<Connector> m_connectors = new CatalogMap<>();
    private final CatalogMap<ThreadPool> m_threadpools = new CatalogMap<>();

    public Database(String name) {
        super(name);
    }

    public CatalogMap<Table> getTables() {
        return m_tables;
    }

    public CatalogMap<Procedure> getProcedures() {
        return m_procedures;
    }

    public CatalogMap<Connector> getConnectors() {
        return m_connectors;
    }

    public CatalogMap<ThreadPool> getThreadpools() {
        return m_threadpools;
    }
}
