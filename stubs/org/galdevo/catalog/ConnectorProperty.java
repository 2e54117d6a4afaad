/* Stand-in for the host server's catalog model: one connector setting. */
package org.galdevo.catalog;

public class ConnectorProperty extends CatalogType {
    private final String m_value;

    public ConnectorProperty(String name, String value) {
        super(name);
        m_value = value;
    }

    public String getName() {
        return getTypeName();
    }

    public String getValue() {
        return m_value;
    }
}
