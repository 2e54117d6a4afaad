/* Stand-in for the host server: the server's start-up configuration. */
package org.galdevo;

public class Configuration {
    /** Path of the deployment file the server was started with. */
    public String m_pathToDeployment = null;
}
