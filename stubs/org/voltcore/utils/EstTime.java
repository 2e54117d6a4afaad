/* Stand-in for the host server's core library: the cheap wall clock. */
package org.voltcore.utils;

public class EstTime {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
