/* Stand-in for the host server's catalog model: the base of every named catalog item. */
package org.galdevo.catalog;

public abstract class CatalogType implements Comparable<CatalogType> {
    private final String m_typeName;

    protected CatalogType(String typeName) {
        m_typeName = typeName;
    }

    public String getTypeName() {
        return m_typeName;
    }

    @Override
    public int compareTo(CatalogType o) {
        return m_typeName.compareTo(o.m_typeName);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + m_typeName;
    }
}
