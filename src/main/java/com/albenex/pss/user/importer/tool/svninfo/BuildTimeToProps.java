/*
 * Command-line tool that takes two millisecond build timestamps and prints them on standard output
 * as two property lines, substituting defaults for zero values.
 */
package com.albenex.pss.user.importer.tool.svninfo;

import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BuildTimeToProps {

	private static final Logger LOG = LogManager.getLogger(BuildTimeToProps.class);

	private static class BuildTimeInfo {

		long buildTimeMillis;
		long swaeBuildTimeMillis;

	}

	private static final String PROPPREFIX = "user-import-tool.version";

	public static void main(String[] args) {

		try {
			if (args.length != 2) {
				LOG.error("Usage BuildTimeToProps <buildtime> <swaebuildtime> )");
				System.exit(1);
			}

			BuildTimeInfo buildTimeInfo = new BuildTimeInfo();

			buildTimeInfo.buildTimeMillis = Long.parseLong(args[0]);
			// Zero means no build time was supplied, so the current clock time is used.
			if (buildTimeInfo.buildTimeMillis == 0) {
				buildTimeInfo.buildTimeMillis = System.currentTimeMillis();
			}

			buildTimeInfo.swaeBuildTimeMillis = Long.parseLong(args[1]);
			if (buildTimeInfo.swaeBuildTimeMillis == 0) {
				// A zero second time copies the already resolved first value, so arguments 0 0
				// give both the current time.
				buildTimeInfo.swaeBuildTimeMillis = buildTimeInfo.buildTimeMillis;
			}

			outputProps(buildTimeInfo);

		}
		catch (Throwable e) {
			// Unparseable numbers end up here as well, printing the trace and exiting with status
			// 1.
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void outputProps(BuildTimeInfo buildTimeInfo) {

		PrintStream out = System.out;

		out.printf("%s.buildTimeMillis %s%n", PROPPREFIX, buildTimeInfo.buildTimeMillis);
		out.printf("%s.swaeBuildTimeMillis %s%n", PROPPREFIX, buildTimeInfo.swaeBuildTimeMillis);

	}

}
