package org.galdevo.utils;

import org.apache.zookeeper.ZooKeeper;

/**
 * Catalog helpers.
 */
public class CatalogUtil
{
    /** The cluster's current catalog and deployment. */
    public static class CatalogAndDeployment
    {
        public byte[] deploymentBytes;
    }

    /**
     * Reads the current catalog and deployment that the cluster keeps in ZooKeeper. The build
     * carries the ZooKeeper client without its data classes, so no ensemble can be read here: a
     * one-host cluster has none (the messenger gives no ZooKeeper) and callers fall back to the
     * deployment file.
     */
    public static CatalogAndDeployment getCatalogFromZK(ZooKeeper zk)
    {
        throw new IllegalStateException(zk == null ? "No ZooKeeper ensemble to read the catalog from"
                : "Reading the catalog from ZooKeeper is not available in this build");
    }
}
