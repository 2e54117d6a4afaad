/* Stand-in for the host server's core library: a message endpoint registered with the HostMessenger. */
package org.voltcore.messaging;

public interface Mailbox {
    void send(long destHSId, VoltMessage message);

    void deliver(VoltMessage message);

    long getHSId();
}
