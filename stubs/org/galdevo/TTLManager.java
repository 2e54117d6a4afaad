/* Stand-in for the host server: the manager of rows that expire; export uses its NT timeout. */
package org.galdevo;

public class TTLManager {
    /** Timeout of the NT procedures it calls, in milliseconds. */
    public static final int NT_PROC_TIMEOUT = 60_000;
}
