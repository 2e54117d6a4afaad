package org.galdevo.example;

import java.io.File;
import java.util.Arrays;

import org.galdevo.CatalogContext;
import org.galdevo.GaldeVo;
import org.galdevo.RealGaldeVo;

/**
 * The host's part for the fragment: sets up the stand-in host, creates the real classes the way
 * the server would, feeds them the input named on the command line and prints what came back.
 */
public class ExampleHost {
    /** Installs a one-host server whose files live under dir, with the given partitions. */
    public static RealGaldeVo startHost(File dir, int partitionCount, CatalogContext catalog) {
        RealGaldeVo host = new RealGaldeVo(dir, partitionCount, catalog);
        GaldeVo.setInstance(host);
        return host;
    }

    public static void main(String[] args) throws Exception {
        String command = args.length == 0 ? "" : args[0];
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        switch (command) {
        case "export": ExportExample.run(rest); break;
        case "replay": ReplayExample.run(rest); break;
        case "dr-consumer": DrConsumerExample.run(rest); break;
        case "dr-producer": DrProducerExample.run(rest); break;
        default:
            System.err.println("usage: ExampleHost <subcommand> <arguments>");
            System.exit(2);
        }
    }
}
