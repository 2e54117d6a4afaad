/* Stand-in for the host server's catalog model: a table column (name, VoltType code, byte size). */
package org.galdevo.catalog;

public class Column extends CatalogType {
    private final int m_type;
    private final int m_size;
    private int m_index;

    public Column(String name, int type, int size) {
        super(name);
        m_type = type;
        m_size = size;
    }

    public String getName() {
        return getTypeName();
    }

    public int getType() {
        return m_type;
    }

    public int getSize() {
        return m_size;
    }

    /** Position of the column in its table. */
    public int getIndex() {
        return m_index;
    }

    public void setIndex(int index) {
        m_index = index;
    }
}
