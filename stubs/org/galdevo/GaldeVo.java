/* Stand-in for the host server: the process-wide server instance and its crash calls. A crash logs
 * the message and throws an Error, so no caller goes on as if it had returned. */
package org.galdevo;

import org.voltcore.logging.VoltLogger;

public class GaldeVo {
    private static final VoltLogger LOG = new VoltLogger("HOST");

    private static volatile GaldeVoInterface s_instance;

    public static GaldeVoInterface instance() {
        return s_instance;
    }

    public static void setInstance(GaldeVoInterface instance) {
        s_instance = instance;
    }

    public static void crashLocalGaldeVo(String msg) {
        crashLocalGaldeVo(msg, false, null);
    }

    public static void crashLocalGaldeVo(String msg, boolean stackTrace, Throwable cause) {
        LOG.fatal(msg, cause);
        throw new Error("Local node crashed: " + msg, cause);
    }

    public static void crashGlobalGaldeVo(String msg, boolean stackTrace, Throwable cause) {
        LOG.fatal(msg, cause);
        throw new Error("Cluster crashed: " + msg, cause);
    }
}
