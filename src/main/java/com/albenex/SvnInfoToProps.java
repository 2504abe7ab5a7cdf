/*
 * Runs `svn info` on a working copy path, takes the URL, one chosen URL segment and the revision
 * from its output, and prints them to standard output under a caller-given prefix as properties,
 * !define lines or bash exports. main checks the four arguments and has loadSvnInfo fill an
 * SvnInfo holder. It then picks one writer by a case-insensitive match on the format name. The
 * exit code is 0 only when loading succeeded and the format was recognised, and any stderr output
 * from svn counts as a failure.
 */
package com.albenex;

import com.albenex.pss.util.StringUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Utility class.
 * Loads information from subversion and writes to various formats.
 */
public class SvnInfoToProps {

    private static final String OUT_PROPERTIES = "PROPERTIES";

    private static final String OUT_NSI = "NSI";

    private static final String OUT_BASH = "BASH";

    /**
     * Used only to list the accepted names in the usage message; main matches against the three
     * constants directly.
     */
    private static final String[] SUPPORTED_FORMATS = {OUT_PROPERTIES, OUT_NSI, OUT_BASH};

    public static void main(String[] args) {
        checkUsage(args);

        SvnInfoToProps propper = new SvnInfoToProps();
        // Arguments are positional: path, prefix, tail index, format. A non-numeric tail index
        // makes parseInt throw here, before svn is run.
        SvnInfo info = propper.loadSvnInfo(args[0], Integer.parseInt(args[2]));
        String prefix = args[1];
        String outputFormat = args[3];
        if (info.loadedOk) {
            PrintStream out = System.out;
            // The format is checked only after svn info has loaded, so an unknown format still
            // runs svn first.
            if (OUT_PROPERTIES.equalsIgnoreCase(outputFormat)) {
                propper.writeAsProperties(info, out, prefix);
            } else if (OUT_NSI.equalsIgnoreCase(outputFormat)) {
                propper.writeAsNsi(info, out, prefix);
            } else if (OUT_BASH.equalsIgnoreCase(outputFormat)) {
                propper.writeAsBash(info, out, prefix);
            } else {
                System.err.println("ERR: Unsupported output format '" + outputFormat + "'");
                System.exit(1);
            }
            out.flush();
            System.exit(0);
        } else {
            System.err.println(info.errorReport);
            System.exit(1);
        }
    }

    private static void checkUsage(String[] args) {
        boolean ok = true;
        // Any count other than four, too many included, prints usage and ends the process with
        // status 1.
        if (args.length != 4) {
            ok = false;
            System.err.println("Not enough args - " + args.length + ": [" + StringUtil.join(args, ", ") + "]");
        }
        if (!ok) {
            System.err.println("Usage: SvnInfoToProps <wc path> <property prefix> <url tail index (from end)> <outputFormat>");
            System.err.println(" Supported Output Formats: [" + StringUtil.join(SUPPORTED_FORMATS, ", ") + "]");
            System.exit(1);
        }
    }

    private SvnInfo loadSvnInfo(String path, int urlTailIndex) {
        SvnInfo info = new SvnInfo();
        // Captured before svn runs, so it records when the tool ran, not anything taken from the
        // repository.
        info.buildTimeMillis = System.currentTimeMillis();
        try {
            Process svnInfo = Runtime.getRuntime().exec(new String[]{"svn", "info", path});
            BufferedReader reader = new BufferedReader(new InputStreamReader(svnInfo.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                // "URL: " is five characters, so substring(5) keeps the rest. The index counts
                // back from the last segment: for a URL ending ".../repo/branches/rel", index 0
                // gives "rel" and 1 gives "branches". An index past the first segment throws, and
                // the catch below turns that into an error report.
                if (line.startsWith("URL: ")) {
                    info.url = line.substring(5);
                    String[] urlBits = info.url.split("/");
                    info.urlTail = urlBits[urlBits.length - 1 - urlTailIndex];
                }
                if (line.startsWith("Revision: ")) {
                    // "Revision: " is ten characters; a non-numeric remainder throws and is
                    // reported the same way.
                    info.revision = Integer.parseInt(line.substring(10));
                }
            }

            // Set before stderr is read because any stderr line passed to reportError clears it
            // again, so the result is OK only when svn wrote nothing to stderr.
            info.loadedOk = true;

            reader = new BufferedReader(new InputStreamReader(svnInfo.getErrorStream()));
            while ((line = reader.readLine()) != null) {
                info.reportError(line);
            }
        } catch (Throwable x) {
            info.reportError("Exception loading Svn Info: " + x);
            x.printStackTrace();
        }
        return info;
    }

    private void writeAsProperties(SvnInfo info, PrintStream out, String prefix) {
        // Key and value are separated by a space, which Java properties files accept as a
        // separator.
        out.printf("%s.buildTimeMillis %s\n", prefix, info.buildTimeMillis);
        out.printf("%s.svnURL %s\n", prefix, info.url);
        out.printf("%s.svnURLTail %s\n", prefix, info.urlTail);
        out.printf("%s.svnRevision %d\n", prefix, info.revision);
    }

    private void writeAsNsi(SvnInfo info, PrintStream out, String prefix) {
        // This format and the bash one write only the URL tail and the revision; the tail is
        // quoted here but not in the bash output.
        out.printf("!define %s_SVN_URL_TAIL \"%s\"\n", prefix, info.urlTail);
        out.printf("!define %s_SVN_REVISION %d\n", prefix, info.revision);
    }

    private void writeAsBash(SvnInfo info, PrintStream out, String prefix) {
        out.printf("export %s_SVN_URL_TAIL=%s\n", prefix, info.urlTail);
        out.printf("export %s_SVN_REVISION=%s\n", prefix, info.revision);
    }

    /**
     * Data loaded from svn info
     */
    private class SvnInfo {

        long buildTimeMillis;

        String url;

        String urlTail;

        int revision;

        boolean loadedOk;

        /**
         * Holds "ERR: "-prefixed messages joined by newlines; main prints it when loading failed.
         */
        StringBuilder errorReport = new StringBuilder();

        /**
         * Clears loadedOk even for an empty message, but only non-empty messages are added to the
         * report.
         */
        private void reportError(String errorMessage) {
            loadedOk = false;
            if (StringUtil.isNotEmpty(errorMessage)) {
                if (errorReport.length() != 0) {
                    errorReport.append("\n");
                }
                errorReport.append("ERR: ").append(errorMessage);
            }
        }
    }
}
