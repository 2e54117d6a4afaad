/* Stand-in for the host server's client API: the response to a procedure call. */
package org.galdevo.client;

import org.galdevo.VoltTable;

public interface ClientResponse {
    byte SUCCESS = 1;
    byte USER_ABORT = -1;
    byte GRACEFUL_FAILURE = -2;
    byte UNEXPECTED_FAILURE = -3;
    byte CONNECTION_LOST = -4;
    byte SERVER_UNAVAILABLE = -5;
    byte CONNECTION_TIMEOUT = -6;
    /** The transaction was not run and may be retried. */
    byte TXN_RESTART = -7;
    byte OPERATIONAL_FAILURE = -9;
    /** The transaction reached the wrong partition; the response carries the current hashinator. */
    byte TXN_MISPARTITIONED = -10;

    byte getStatus();

    String getStatusString();

    byte getAppStatus();

    String getAppStatusString();

    VoltTable[] getResults();
}
