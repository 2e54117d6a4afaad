/* Stand-in for the host server's catalog model: a stream a connector exports. */
package org.galdevo.catalog;

public class ConnectorTableInfo extends CatalogType {
    private final Table m_table;

    public ConnectorTableInfo(Table table) {
        super(table.getTypeName());
        m_table = table;
    }

    public Table getTable() {
        return m_table;
    }
}
