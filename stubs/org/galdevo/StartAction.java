/* Stand-in for the host server: how the server was started. */
package org.galdevo;

public enum StartAction {
    CREATE, RECOVER, SAFE_RECOVER, REJOIN, JOIN
}
