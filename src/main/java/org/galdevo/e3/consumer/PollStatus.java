/*
 * Reader poll outcome per partition; DRAINED completes a ConsumerProxy poll early.
 */
package org.galdevo.e3.consumer;

public enum PollStatus {
    OK, CLOSED, NOT_MASTER, GAP, DRAINED;
}
