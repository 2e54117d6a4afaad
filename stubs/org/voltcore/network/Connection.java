/* Stand-in for the host server's core library: a client connection. */
package org.voltcore.network;

import java.net.InetSocketAddress;
import java.util.concurrent.Future;

public interface Connection {
    WriteStream writeStream();

    NIOReadStream readStream();

    void disableReadSelection();

    void enableReadSelection();

    void disableWriteSelection();

    void enableWriteSelection();

    String getHostnameAndIPAndPort();

    String getHostnameOrIP();

    String getHostnameOrIP(long clientHandle);

    int getRemotePort();

    InetSocketAddress getRemoteSocketAddress();

    long connectionId();

    long connectionId(long clientHandle);

    void queueTask(Runnable r);

    Future<?> unregister();
}
