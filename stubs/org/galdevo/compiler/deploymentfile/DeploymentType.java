/* Stand-in for the host server's deployment file model: the deployment. */
package org.galdevo.compiler.deploymentfile;

public class DeploymentType {
    private ExportType m_export;

    /** Null when the deployment has no export section. */
    public ExportType getExport() {
        return m_export;
    }

    public void setExport(ExportType export) {
        m_export = export;
    }
}
