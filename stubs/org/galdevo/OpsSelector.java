/* Stand-in for the host server: the kinds of operator requests the OpsAgent answers. */
package org.galdevo;

public enum OpsSelector {
    STATISTICS
}
