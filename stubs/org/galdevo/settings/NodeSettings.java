/* Stand-in for the host server: the settings of this node. */
package org.galdevo.settings;

public class NodeSettings {
    private final int m_localSitesCount;

    public NodeSettings(int localSitesCount) {
        m_localSitesCount = localSitesCount;
    }

    public int getLocalSitesCount() {
        return m_localSitesCount;
    }
}
