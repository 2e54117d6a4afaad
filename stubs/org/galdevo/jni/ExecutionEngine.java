/* Stand-in for the host server's execution engine: the codes it shares with Java. */
package org.galdevo.jni;

public class ExecutionEngine {
    /** Tasks run through @ExecuteTask / @ExecuteTask_SP; the ordinal is the code on the wire. */
    public enum TaskType {
        RESET_DR_APPLIED_TRACKER,
        SET_MERGED_DRID_TRACKER,
        SP_JAVA_GET_DRID_TRACKER,
        RESET_DR_APPLIED_TRACKER_SINGLE
    }
}
