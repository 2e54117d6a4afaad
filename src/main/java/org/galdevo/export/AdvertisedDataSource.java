/*
 * Value object that describes one stream partition to an export client when the client builds its
 * decoder. It carries the partition's identity, its generation and its column layout, and every
 * field is set once in the constructor.
 */
package org.galdevo.export;

import java.util.ArrayList;
import java.util.List;

import org.galdevo.VoltType;

/**
 * Describes one stream partition to the export decoder: partition, stream, its columns (the
 * metadata columns first) and their format.
 */
public class AdvertisedDataSource {
    public enum ExportFormat {
        SEVENDOTX
    }

    public final int partitionId;
    public final String tableName;
    public final String partitionColumnName;
    public final long systemStartTimestamp;
    public final long generation;
    public final List<String> columnNames;
    public final List<VoltType> columnTypes;
    public final List<Integer> columnLengths;
    public final ExportFormat exportFormat;

    public AdvertisedDataSource(int partitionId, String tableName, String partitionColumnName,
            long systemStartTimestamp, long generation, List<String> columnNames, List<VoltType> columnTypes,
            List<Integer> columnLengths, ExportFormat exportFormat) {
        this.partitionId = partitionId;
        this.tableName = tableName;
        this.partitionColumnName = partitionColumnName;
        this.systemStartTimestamp = systemStartTimestamp;
        this.generation = generation;
        // The three column lists are copied, so later changes to the caller's lists do not reach
        // this source. Index i of each list describes the same column.
        this.columnNames = new ArrayList<>(columnNames);
        this.columnTypes = new ArrayList<>(columnTypes);
        this.columnLengths = new ArrayList<>(columnLengths);
        this.exportFormat = exportFormat;
    }

    @Override
    public String toString() {
        // Names only the table, partition and generation, for example Source T:3 (generation 5).
        return "Source " + tableName + ":" + partitionId + " (generation " + generation + ")";
    }
}
