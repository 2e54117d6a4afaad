package org.galdevo.utils;

import java.io.File;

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
}
