/* Stand-in for the host server: the supertype of transactions queued in order. */
package org.galdevo.dtxn;

public abstract class OrderableTransaction {
}
