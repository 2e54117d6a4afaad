/*
 * Builds and stores the column layout of one stream partition. create() assembles it from a
 * catalog table, toBytes() writes it as a UTF-8 JSON object, and fromBytes() rebuilds an equal
 * schema from those bytes. The six fixed metadata columns always come first, so table columns
 * begin at position six. A schema holds no row values.
 */
package org.galdevo.exportclient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.galdevo.VoltType;
import org.galdevo.catalog.Column;
import org.galdevo.catalog.Table;
import org.galdevo.utils.CatalogUtil;

/**
 * The row layout of a stream for one catalog generation: the six metadata columns, then the
 * table's columns in index order. It travels with the blocks it describes and is stored with
 * them as JSON.
 */
public class ExportRowSchema extends ExportRow {
    /**
     * The metadata names and META_TYPES are paired by position. Both lists must keep the same
     * length and order, because create() copies them side by side and takes the metadata lengths
     * from META_TYPES alone.
     */
    private static final List<String> META_NAMES = Arrays.asList("VOLT_TRANSACTION_ID", "VOLT_EXPORT_TIMESTAMP",
            "VOLT_EXPORT_SEQUENCE_NUMBER", "VOLT_PARTITION_ID", "VOLT_SITE_ID", "VOLT_EXPORT_OPERATION");
    private static final List<VoltType> META_TYPES = Arrays.asList(VoltType.BIGINT, VoltType.BIGINT, VoltType.BIGINT,
            VoltType.BIGINT, VoltType.BIGINT, VoltType.TINYINT);

    /** The generation the stream's data was first created under. */
    public final long initialGenerationId;

    private ExportRowSchema(String tableName, List<String> names, List<VoltType> types, List<Integer> lengths,
            int partitionId, long initialGenerationId, long generation) {
        // The empty value array makes this row a layout only, carrying no column data.
        super(tableName, names, types, lengths, new Object[0], partitionId, generation);
        this.initialGenerationId = initialGenerationId;
    }

    /**
     * For a table with column A at index 0 and column B at index 1, the result lists the six
     * metadata names, then A and B, so B sits at position seven. Metadata lengths come from each
     * type's fixed size, and table column lengths from the column's declared size.
     */
    public static ExportRowSchema create(Table table, int partitionId, long initialGenerationId, long generationId) {
        List<String> names = new ArrayList<>(META_NAMES);
        List<VoltType> types = new ArrayList<>(META_TYPES);
        List<Integer> lengths = new ArrayList<>();
        for (VoltType type : META_TYPES) {
            lengths.add(type.getLengthInBytesForFixedTypes());
        }
        // Sorting by the index field puts columns in declared order, whatever order the catalog
        // map iterates in. Columns with equal indexes keep their catalog order.
        for (Column c : CatalogUtil.getSortedCatalogItems(table.getColumns(), "index")) {
            names.add(c.getName());
            types.add(VoltType.get((byte) c.getType()));
            lengths.add(c.getSize());
        }
        return new ExportRowSchema(table.getTypeName(), names, types, lengths, partitionId, initialGenerationId,
                generationId);
    }

    public byte[] toBytes() {
        JSONObject json = new JSONObject();
        json.put("tableName", tableName);
        json.put("partitionId", partitionId);
        json.put("initialGenerationId", initialGenerationId);
        json.put("generation", generation);
        // Types are written as their byte values so that fromBytes() can map them back through
        // VoltType.get. Names and lengths go in as plain JSON arrays.
        json.put("names", names);
        JSONArray types = new JSONArray();
        for (VoltType type : this.types) {
            types.put(type.getValue());
        }
        json.put("types", types);
        json.put("lengths", lengths);
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static ExportRowSchema fromBytes(byte[] bytes) {
        JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        List<String> names = new ArrayList<>();
        List<VoltType> types = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        JSONArray jsonNames = json.getJSONArray("names");
        // The names array drives the loop, so types and lengths need at least as many entries.
        // Extra entries are ignored, and a shorter array makes org.json throw during the read.
        for (int i = 0; i < jsonNames.length(); i++) {
            names.add(jsonNames.getString(i));
            types.add(VoltType.get((byte) json.getJSONArray("types").getInt(i)));
            lengths.add(json.getJSONArray("lengths").getInt(i));
        }
        return new ExportRowSchema(json.getString("tableName"), names, types, lengths, json.getInt("partitionId"),
                json.getLong("initialGenerationId"), json.getLong("generation"));
    }

    @Override
    public String toString() {
        return tableName + ":" + partitionId + " generation " + generation + " (initial " + initialGenerationId
                + ") " + names + " " + types;
    }
}
