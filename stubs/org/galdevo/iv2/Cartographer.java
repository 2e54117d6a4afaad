/* Stand-in for the host server: where partitions live. On one host every partition is local. */
package org.galdevo.iv2;

import java.util.ArrayList;
import java.util.List;

public class Cartographer {
    private final List<Integer> m_partitions;

    public Cartographer(List<Integer> partitions) {
        m_partitions = new ArrayList<>(partitions);
    }

    public List<Integer> getPartitionIdsForLocalhost() {
        return m_partitions;
    }
}
