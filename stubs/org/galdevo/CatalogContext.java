/* Stand-in for the host server's catalog context: one version of the catalog. */
package org.galdevo;

import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;

public class CatalogContext {
    /** The catalog generation; grows with each catalog version. */
    public final long m_genId;
    public final Database database;
    public final CatalogMap<Table> tables;

    public CatalogContext(long genId, Database database) {
        m_genId = genId;
        this.database = database;
        this.tables = database.getTables();
    }
}
