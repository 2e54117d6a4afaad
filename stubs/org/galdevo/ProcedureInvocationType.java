/* Stand-in for the host server: whether an invocation is original or replicated from another cluster. */
package org.galdevo;

public enum ProcedureInvocationType {
    ORIGINAL, REPLICATED
}
