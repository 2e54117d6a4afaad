/* Stand-in for the host server's core library: the supertype of messages between mailboxes. */
package org.voltcore.messaging;

public abstract class VoltMessage {
    /** HSId of the mailbox that sent the message, set on send. */
    public long m_sourceHSId = -1;
}
