/* Stand-in for the host server's core library: the read side of a network connection. */
package org.voltcore.network;

public interface NIOReadStream {
}
