/* Stand-in for the host server: the database's operation mode. */
package org.galdevo;

public enum OperationMode {
    INITIALIZING, RUNNING, PAUSED, SHUTTINGDOWN
}
