package org.galdevo.export;

/**
 * The export statistics source the manager hands to the server's statistics agent; the rows
 * themselves come from E3ExportManager.getStats.
 */
public class ExportStats {
}
