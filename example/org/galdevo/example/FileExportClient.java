/*
 * Writes every exported row as one comma-joined text line to a single file, which configure
 * creates or truncates. Each advertised source gets its own decoder, and all of them share one
 * buffered writer through the synchronized write, flush and shutdown methods. Lines are buffered
 * and reach the file on block completion or when a source is no longer advertised. A process-wide
 * flag makes every decoder refuse rows with a RestartBlockException while it is cleared. configure
 * must run before any decoder writes, and shutdown closes the writer for all decoders.
 */
package org.galdevo.example;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.galdevo.export.AdvertisedDataSource;
import org.galdevo.exportclient.ExportClientBase;
import org.galdevo.exportclient.ExportDecoderBase;
import org.galdevo.exportclient.ExportRow;

/**
 * An export client plug-in: writes every row it receives to the file named by the connector
 * property {@code file}, one line per row: stream, partition, export sequence number, then the
 * row's own values.
 */
public class FileExportClient extends ExportClientBase {
    /**
     * Static, so one switch covers every client and decoder in the process. Volatile, so a change
     * made on one thread is seen by decoder threads without locking.
     */
    private static volatile boolean s_downstreamAvailable = true;
    private Writer m_out;

    /** While the downstream is unavailable every block is refused, to be handed over again later. */
    public static void setDownstreamAvailable(boolean available) {
        s_downstreamAvailable = available;
    }

    @Override
    public void configure(Properties config) throws Exception {
        File file = new File(config.getProperty("file"));
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Passing false truncates any existing file instead of appending to it. The parent
        // directories are created just above so the FileWriter can open the path.
        m_out = new BufferedWriter(new FileWriter(file, false));
    }

    @Override
    public ExportDecoderBase constructExportDecoder(AdvertisedDataSource source) {
        return new ExportDecoderBase(source) {
            @Override
            public boolean processRow(ExportRow row) throws RestartBlockException {
                if (!s_downstreamAvailable) {
                    // Thrown before anything is written, so a refused row leaves no partial line
                    // in the file.
                    throw new RestartBlockException("downstream unavailable", true);
                }
                // values[2] supplies the sequence field, and values 0 to 5 are left out on the
                // next line. For example, with 8 values only values[6] and values[7] follow the
                // three leading fields.
                List<Object> line = new ArrayList<>(Arrays.asList(row.tableName, row.partitionId, row.values[2]));
                line.addAll(Arrays.asList(row.values).subList(6, row.values.length));
                // List.toString gives "[a, b, c]". The regex strips the outer brackets and each ",
                // " becomes ",", giving "a,b,c". A ", " inside a value is rewritten the same way.
                write(line.toString().replaceAll("^\\[|\\]$", "").replace(", ", ",") + "\n");
                return true;
            }

            @Override
            public void onBlockCompletion(ExportRow row) {
                flush();
            }

            @Override
            public void sourceNoLongerAdvertised(AdvertisedDataSource source) {
                flush();
            }
        };
    }

    /**
     * Synchronized because decoders of different sources write to the same m_out. The IOException
     * is wrapped so it can leave processRow, which declares only RestartBlockException.
     */
    private synchronized void write(String line) {
        try {
            m_out.write(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized void flush() {
        try {
            m_out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void shutdown() {
        try {
            m_out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
