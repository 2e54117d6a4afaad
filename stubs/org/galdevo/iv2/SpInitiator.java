/* Stand-in for the host server: the initiator of one partition on this host, with its site. */
package org.galdevo.iv2;

public class SpInitiator {
    private final Site m_site;
    private volatile boolean m_leader = true;

    public SpInitiator(int partitionId) {
        m_site = new Site(partitionId);
    }

    public boolean isLeader() {
        return m_leader;
    }

    public void setLeader(boolean leader) {
        m_leader = leader;
    }

    public Site getSite() {
        return m_site;
    }
}
