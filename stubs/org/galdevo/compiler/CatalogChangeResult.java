/* Stand-in for the host server's catalog compiler: the result of diffing a new catalog and
 * deployment against the running ones. */
package org.galdevo.compiler;

import org.galdevo.ProcedureInvocationType;

public class CatalogChangeResult {
    /** Set when the change cannot be made. */
    public String errorMsg = null;
    public String encodedDiffCommands;
    public long expectedCatalogVersion;
    public byte[] catalogBytes;
    public byte[] catalogHash;
    public byte[] deploymentBytes;
    public byte[] deploymentHash;
    public boolean worksWithElastic;
    public String[] tablesThatMustBeEmpty = new String[0];
    public String[] reasonsForEmptyTables = new String[0];
    public boolean requiresSnapshotIsolation;
    public boolean requireCatalogDiffCmdsApplyToEE;
    public boolean hasSchemaChange;
    public boolean requiresNewExportGeneration;
    public boolean hasSecurityUserChange;
    public ProcedureInvocationType invocationType = ProcedureInvocationType.ORIGINAL;
}
