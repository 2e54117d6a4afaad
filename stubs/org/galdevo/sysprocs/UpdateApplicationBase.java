/* Stand-in for the host server's catalog update procedures. prepareApplicationCatalogDiff is the
 * catalog compiler's place: it fills the result from its arguments and the running catalog, without
 * compiling anything. */
package org.galdevo.sysprocs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.galdevo.CatalogContext;
import org.galdevo.GaldeVo;
import org.galdevo.compiler.CatalogChangeResult;

public abstract class UpdateApplicationBase {
    private static final AtomicLong s_lastGenerationId = new AtomicLong();

    /** A generation id above every one handed out and above the running catalog's. */
    public static long getNextGenerationId() {
        long running = GaldeVo.instance().getCatalogContext().m_genId;
        return s_lastGenerationId.updateAndGet(last -> Math.max(last, running) + 1);
    }

    public static CatalogChangeResult prepareApplicationCatalogDiff(String invocationName, byte[] catalogBytes,
            String deploymentXml, Object ddlStatements, List<?> removedClasses, byte[] catalogHash,
            boolean fromAdmin, Object user) {
        CatalogChangeResult ccr = new CatalogChangeResult();
        if (catalogBytes == null || deploymentXml == null) {
            ccr.errorMsg = invocationName + " needs a catalog and a deployment";
            return ccr;
        }
        byte[] hash = sha1(catalogBytes);
        if (catalogHash != null && !Arrays.equals(hash, catalogHash)) {
            ccr.errorMsg = invocationName + ": the catalog does not match its hash";
            return ccr;
        }
        CatalogContext running = GaldeVo.instance().getCatalogContext();
        ccr.catalogBytes = catalogBytes;
        ccr.catalogHash = hash;
        ccr.deploymentBytes = deploymentXml.getBytes(StandardCharsets.UTF_8);
        ccr.deploymentHash = sha1(ccr.deploymentBytes);
        ccr.expectedCatalogVersion = running.m_genId;
        // Here the diff commands are always empty and elastic support always true, whereas the
        // host server's procedure works both out by comparing the new catalog with the running
        // one.
        ccr.encodedDiffCommands = "";
        ccr.worksWithElastic = true;
        return ccr;
    }

    private static byte[] sha1(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
