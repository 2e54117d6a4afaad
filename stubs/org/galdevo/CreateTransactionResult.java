/* Stand-in for the host server: what ClientInterface.createTransaction did with a transaction. */
package org.galdevo;

public enum CreateTransactionResult {
    SUCCESS, PARTITION_REMOVED, NO_CLIENT_HANDLER
}
