/* Stand-in for the host server's deployment file model: the export settings. */
package org.galdevo.compiler.deploymentfile;

public class ExportType {
    private Integer m_defaultpoolsize;

    /** The default export thread pool size, or null when not set. */
    public Integer getDefaultpoolsize() {
        return m_defaultpoolsize;
    }

    public void setDefaultpoolsize(Integer defaultpoolsize) {
        m_defaultpoolsize = defaultpoolsize;
    }
}
