package org.galdevo.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.apache.zookeeper.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.galdevo.CatalogContext;
import org.galdevo.TableType;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.CatalogType;
import org.galdevo.catalog.Connector;
import org.galdevo.catalog.ConnectorProperty;
import org.galdevo.catalog.ConnectorTableInfo;
import org.galdevo.catalog.Table;
import org.galdevo.catalog.ThreadPool;

/**
 * Catalog helpers.
 */
public class CatalogUtil {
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

    /** Every connector, disabled ones included. */
    public static CatalogMap<Connector> getConnectors(CatalogContext catalogContext) {
        return catalogContext.database.getConnectors();
    }

    public static CatalogMap<ThreadPool> getThreadPools(CatalogContext catalogContext) {
        return catalogContext.database.getThreadpools();
    }

    public static boolean hasEnabledConnectors(CatalogMap<Connector> connectors) {
        for (Connector conn : connectors) {
            if (conn.getEnabled()) {
                return true;
            }
        }
        return false;
    }

    /** True if any connector lists a table. */
    public static boolean hasExportedTables(CatalogMap<Connector> connectors) {
        for (Connector conn : connectors) {
            if (conn.getTableinfo().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The streams the connectors list, without the streams that only feed views. */
    public static NavigableSet<Table> getExportTablesExcludeViewOnly(CatalogMap<Connector> connectors) {
        NavigableSet<Table> tables = new TreeSet<>();
        for (Connector conn : connectors) {
            for (ConnectorTableInfo ti : conn.getTableinfo()) {
                if (ti.getTable().getTabletype() != TableType.STREAM_VIEW_ONLY) {
                    tables.add(ti.getTable());
                }
            }
        }
        return tables;
    }

    public static void dumpConnectors(VoltLogger log, CatalogMap<Connector> connectors) {
        for (Connector conn : connectors) {
            List<String> tables = new ArrayList<>();
            for (ConnectorTableInfo ti : conn.getTableinfo()) {
                tables.add(ti.getTable().getTypeName());
            }
            List<String> props = new ArrayList<>();
            for (ConnectorProperty prop : conn.getConfig()) {
                props.add(prop.getName());
            }
            log.debug("Connector " + conn.getTypeName() + (conn.getEnabled() ? "" : " (disabled)") + " tables "
                    + tables + " properties " + props + " thread pool '" + conn.getThreadpoolname() + "'");
        }
    }

    /**
     * The items sorted by the named integer field (read through its getter), equal values keeping
     * their catalog order.
     */
    public static <T extends CatalogType> List<T> getSortedCatalogItems(CatalogMap<T> items, String sortFieldName) {
        List<T> sorted = new ArrayList<>();
        items.forEach(sorted::add);
        String getter = "get" + Character.toUpperCase(sortFieldName.charAt(0)) + sortFieldName.substring(1);
        sorted.sort(Comparator.comparingInt(item -> {
            try {
                Method m = item.getClass().getMethod(getter);
                return ((Number) m.invoke(item)).intValue();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(item + " has no field " + sortFieldName, e);
            }
        }));
        return sorted;
    }
}
