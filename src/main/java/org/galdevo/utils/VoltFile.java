package org.galdevo.utils;

import java.io.File;
import java.io.IOException;

/**
 * A file of the server's.
 */
public class VoltFile extends File
{
    private static final long serialVersionUID = 1L;

    public VoltFile(String path)
    {
        super(path);
    }

    public VoltFile(String parent, String child)
    {
        super(parent, child);
    }

    /**
     * Deletes the directory's contents, and the directory itself when deleteRoot is set.
     */
    public static void recursivelyDelete(File file, boolean deleteRoot) throws IOException
    {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursivelyDelete(child, true);
            }
        }
        if (deleteRoot && file.exists() && !file.delete()) {
            throw new IOException("Could not delete " + file);
        }
    }
}
