/* Stand-in for the host server's catalog model: a table or stream. */
package org.galdevo.catalog;

public class Table extends CatalogType {
    private final CatalogMap<Column> m_columns = new CatalogMap<>();
    private int m_tabletype;
    private boolean m_isreplicated;
    private boolean m_isdred;
    private Column m_partitioncolumn;

    public Table(String name) {
        super(name);
    }

    public CatalogMap<Column> getColumns() {
        return m_columns;
    }

    public int getTabletype() {
        return m_tabletype;
    }

    public void setTabletype(int tabletype) {
        m_tabletype = tabletype;
    }

    public boolean getIsreplicated() {
        return m_isreplicated;
    }

    public void setIsreplicated(boolean isreplicated) {
        m_isreplicated = isreplicated;
    }

    public boolean getIsdred() {
        return m_isdred;
    }

    public void setIsdred(boolean isdred) {
        m_isdred = isdred;
    }

    /** The name and the column type codes, e.g. ORDERS|0307; the DR log names tables by it. */
    public String getSignature() {
        StringBuilder sb = new StringBuilder(getTypeName()).append('|');
        for (Column column : m_columns) {
            sb.append(String.format("%02x", column.getType()));
        }
        return sb.toString();
    }

    /** Null when the table is not partitioned. */
    public Column getPartitioncolumn() {
        return m_partitioncolumn;
    }

    public void setPartitioncolumn(Column partitioncolumn) {
        m_partitioncolumn = partitioncolumn;
    }
}
