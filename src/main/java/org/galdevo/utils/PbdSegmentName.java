package org.galdevo.utils;

import java.io.File;

import org.voltcore.logging.VoltLogger;

/**
 * The name of a segment file of a persistent queue: {@code <nonce>.<segment id>.pbd}, where the
 * nonce names the queue.
 */
public class PbdSegmentName {
    public static final String EXTENSION = ".pbd";

    public enum Result {
        OK, NOT_PBD, INVALID_NAME
    }

    public final Result m_result;
    /** The queue's nonce; null unless the name is valid. */
    public final String m_nonce;
    public final long m_id;

    private PbdSegmentName(Result result, String nonce, long id) {
        m_result = result;
        m_nonce = nonce;
        m_id = id;
    }

    public static String createName(String nonce, long id) {
        return nonce + "." + id + EXTENSION;
    }

    public static PbdSegmentName parseFile(VoltLogger log, File file) {
        String name = file.getName();
        if (!name.endsWith(EXTENSION)) {
            return new PbdSegmentName(Result.NOT_PBD, null, -1);
        }
        String base = name.substring(0, name.length() - EXTENSION.length());
        int dot = base.lastIndexOf('.');
        try {
            if (dot > 0) {
                return new PbdSegmentName(Result.OK, base.substring(0, dot), Long.parseLong(base.substring(dot + 1)));
            }
        } catch (NumberFormatException e) {
            // falls through to the invalid name
        }
        if (log.isDebugEnabled()) {
            log.debug(file + " is not named <nonce>.<id>" + EXTENSION);
        }
        return new PbdSegmentName(Result.INVALID_NAME, null, -1);
    }
}
