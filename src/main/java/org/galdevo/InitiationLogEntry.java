package org.galdevo;

import java.util.Set;

/**
 * One logged invocation. A multi-partition transaction is logged once by each involved partition,
 * every copy with the same transaction id.
 */
public class InitiationLogEntry extends LogEntryImpl
{
    public final long txnId;
    public final long uniqueId;
    /** The partition whose log holds this copy. */
    public final int partitionId;
    public final Set<Integer> involvedPartitions;
    /** The procedure name. */
    public final String name;
    public final ParameterSet params;

    public InitiationLogEntry(long txnId, long uniqueId, int partitionId, Set<Integer> involvedPartitions,
            String name, ParameterSet params)
    {
        super(LogEntryType.INITIATION);
        this.txnId = txnId;
        this.uniqueId = uniqueId;
        this.partitionId = partitionId;
        this.involvedPartitions = involvedPartitions;
        this.name = name;
        this.params = params;
    }
}
