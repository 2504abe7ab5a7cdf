/*
 * Runs the svn command-line client on a working copy directory, scans its standard output for the
 * URL and revision lines, and prints them with the current time to standard output in one of three
 * formats chosen by the fourth argument. main checks the arguments, then loadSvnInfo fills an
 * SvnInfo holder, whose loadedOk flag decides whether a writer runs or the collected error text
 * goes to standard error. The process exits with 0 on success and 1 on bad usage, an unknown
 * format or any error from svn or parsing.
 */
package com.albenex.pss.user.importer.tool.svninfo;

import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs 'svn info &lt;wc dir&gt;' and outputs info as properties, NSI defines or bash exports.
 *
 */
public class SvnInfoToProps {

    private static final Logger LOG = LogManager.getLogger(SvnInfoToProps.class);

    private static final String OUT_PROPERTIES = "PROPERTIES";
    private static final String OUT_NSI = "NSI";
    private static final String OUT_BASH = "BASH";
    private static final String[] SUPPORTED_FORMATS = {OUT_PROPERTIES, OUT_NSI, OUT_BASH};

    public static void main(String[] args) {
        checkUsage(args);

        SvnInfoToProps me = new SvnInfoToProps();
        // A non-numeric third argument throws here, before svn is started; the format argument is
        // only checked after svn has run.
        SvnInfo info = me.loadSvnInfo(args[0], Integer.parseInt(args[2]));

        String propPrefix = args[1];
        String outputFormat = args[3];
        if (info.loadedOk) {
            PrintStream out = System.out;
            if (OUT_PROPERTIES.equalsIgnoreCase(outputFormat)) {
                me.writeAsProperties(info, out, propPrefix);
            } else if (OUT_NSI.equalsIgnoreCase(outputFormat)) {
                me.writeAsNsi(info, out, propPrefix);
            } else if (OUT_BASH.equalsIgnoreCase(outputFormat)) {
                me.writeAsBash(info, out, propPrefix);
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
        // Exactly four arguments are required; any other count logs the usage text and ends the
        // process.
        if (args.length != 4) {
            ok = false;
            LOG.error("Not enough args - " + args.length + ": [" + StringsUtil.join(args, ", ") + "]");
        }
        if (!ok) {
            LOG.error("Usage: SvnInfoToProps <wc path> <property prefix> <url tail index (from end)> <outputFormat>");
            LOG.error(" Supported Output Formats: [" + StringsUtil.join(SUPPORTED_FORMATS, ", ") + "]");
            System.exit(1);
        }
    }

    private SvnInfo loadSvnInfo(String wcDir, int urlTailIdx) {
        SvnInfo info = new SvnInfo();
        // Taken when loading starts, so every output format run in one call shares the same
        // timestamp.
        info.buildTimeMillis = System.currentTimeMillis();
        try {
            Runtime runtime = Runtime.getRuntime();
            Process proc = runtime.exec(new String[] {"svn", "info", wcDir});

            // Now retrieve output from the command
            String line = null;
            BufferedReader stdIn = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while ((line = stdIn.readLine()) != null) {
                if (line.startsWith("URL: ")) {
                    info.url = line.substring("URL: ".length());
                    String[] urlParts = info.url.split("/");
                    // The URL is split on slashes and counted from the end: for a/b/trunk/app, an
                    // index of 0 picks app and 1 picks trunk. An index past the start throws, and
                    // the catch below turns that into an error report.
                    info.urlTail = urlParts[urlParts.length - 1 - urlTailIdx];
                }
                if (line.startsWith("Revision: ")) {
                    // If svn prints no Revision line, revision stays 0.
                    info.revision = Integer.parseInt(line.substring("Revision: ".length()));
                }
            }

            // Command is treated as loaded ok if there is nothing from stderr
            info.loadedOk = true;
            BufferedReader stdErr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            while ((line = stdErr.readLine()) != null) {
                info.reportError(line);
            }

        } catch (Throwable t) {
            info.reportError("Exception loading Svn Info: " + t);
            t.printStackTrace();
        }

        return  info;
    }

    private void writeAsProperties(SvnInfo info, PrintStream out, String prefix) {
        String tmpFormat = "%s.buildTimeMillis %s%n";
        out.printf(tmpFormat, prefix, info.buildTimeMillis);

        out.printf("%s.svnURL %s%n", prefix, info.url);
        out.printf("%s.svnURLTail %s%n", prefix, info.urlTail);
        out.printf("%s.svnRevision %d%n", prefix, info.revision);
    }

    /**
     * Only the URL tail and revision are written; the build time and full URL are left out.
     */
    private void writeAsNsi(SvnInfo info, PrintStream out, String prefix) {
        out.printf("!define %s_SVN_URL_TAIL \"%s\"%n", prefix, info.urlTail);
        out.printf("!define %s_SVN_REVISION %d%n", prefix, info.revision);
    }

    private void writeAsBash(SvnInfo info, PrintStream out, String prefix) {
        out.printf("export %s_SVN_URL_TAIL=%s%n", prefix, info.urlTail);
        // %s prints the int revision the same way %d would.
        out.printf("export %s_SVN_REVISION=%s%n", prefix, info.revision);
    }

    /**
     * Fields keep their defaults (null, 0, false) until a matching svn line sets them, so a
     * missing URL line prints as null.
     */
    private class SvnInfo {

        long buildTimeMillis;
        String url;
        String urlTail;
        int revision;
        boolean loadedOk;
        StringBuilder errorReport = new StringBuilder();

        /**
         * Joins non-empty lines with newlines, each prefixed with ERR:, forming the text main
         * prints on failure.
         */
        private void reportError(String line) {
            this.loadedOk = false;
            if (!StringsUtil.isEmpty(line)) {
                if (this.errorReport.length() != 0)
                    this.errorReport.append("\n");
                this.errorReport.append("ERR: ").append(line);
            }
        }
    }
}
