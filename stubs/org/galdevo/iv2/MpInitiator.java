/* Stand-in for the host server: the multi-partition initiator. */
package org.galdevo.iv2;

public class MpInitiator extends SpInitiator {
    public static final int MP_INIT_PID = TxnEgo.PARTITIONID_MAX_VALUE;

    public MpInitiator() {
        super(MP_INIT_PID);
    }
}
