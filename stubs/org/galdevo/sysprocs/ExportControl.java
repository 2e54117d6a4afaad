/* Stand-in for the host server's system procedure that controls export streams. */
package org.galdevo.sysprocs;

public class ExportControl {
    public enum OperationMode {
        RELEASE
    }
}
