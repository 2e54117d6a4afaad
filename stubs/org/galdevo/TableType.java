/* Stand-in for the host server: the kinds of table (Table.getTabletype() values). */
package org.galdevo;

public class TableType {
    public static final int PERSISTENT = 0;
    /** A stream that only feeds views and is not exported. */
    public static final int STREAM_VIEW_ONLY = 1;
    public static final int STREAM = 2;
    /** A persistent table whose rows are exported and deleted once acked. */
    public static final int PERSISTENT_MIGRATE = 3;

    public static boolean isPersistentMigrate(int tableType) {
        return tableType == PERSISTENT_MIGRATE;
    }
}
