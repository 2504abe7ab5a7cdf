/*
 * Optionally records the SQL statements issued during a device field trip report and logs a
 * summary of them. startRecordingIfEnabled starts the shared SqlQueryRecorder, and
 * stopRecordingAndLogSummaryIfEnabled stops it and formats the statement-to-count map it returns.
 * Both check the same InitSettings flag, so they are meant to be called as a pair with the setting
 * unchanged between them. Each statement is whitespace-normalised and keyed by a seven-hex-digit
 * SHA-1 prefix into a fixed description table. It is then printed with a compact shorthand and its
 * full text, with the most frequent statements first.
 */
package com.albenex.pss.manager.model.reports.devicefieldtrip;

import com.albenex.pss.database.hibernate.SqlQueryRecorder;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;

/**
 * Records and logs SQL query statistics for the device field trip report.
 */
public class DeviceFieldTripReportSqlStatsLogger {
	private static final Log LOG = Log.makeLog();

	/** Map of {@code SHA-1_hash_first7chars} to descriptions */
	private static final Map<String, String> SQL_DESCRIPTIONS = Map.ofEntries(
			Map.entry("e5d66cb", "FETCH AUDIT FOR MISSING EVENT ENTRIES BEFORE REPORT WINDOWS (BATCH)"),
			Map.entry("bb96e53", "FETCH AUDIT ENTRIES FOR REPORT WINDOW (AND LOOKBACK)"),
			Map.entry("5e6e352", "PREFETCH FROM BASESTATION (BASESTATION CACHE)")
	);

	/**
	 * Word boundaries keep keywords inside identifiers from matching; for example, "ordered" or
	 * "cascade" are left alone, while a standalone "or" becomes "OR".
	 */
	private static final Pattern KEYWORDS_PATTERN = Pattern.compile("(?i)\\b(SELECT|FROM|LEFT JOIN|RIGHT JOIN|INNER JOIN|JOIN|WHERE|AND|OR|IN|ORDER BY|GROUP BY|HAVING|ASC|DESC|LIMIT)\\b");
	private static final String NEW_LINE_INDENTED = System.lineSeparator() + "          ";

	private final InitSettings initSettings;

	public DeviceFieldTripReportSqlStatsLogger(InitSettings initSettings) {
		this.initSettings = initSettings;
	}

	public void startRecordingIfEnabled(ReportJob reportJob) {
		if (initSettings.showDeviceFieldTripReportQueryStatsInLogs()) {
			SqlQueryRecorder.INSTANCE.start("DeviceFieldTripReport report=" + reportJob.getName());
		}
	}

	public void stopRecordingAndLogSummaryIfEnabled(ReportJob reportJob) {
		if (!initSettings.showDeviceFieldTripReportQueryStatsInLogs())  {
			return;
		}
		logSqlQuerySummary(reportJob, SqlQueryRecorder.INSTANCE.stopAndGet());
	}

	private void logSqlQuerySummary(ReportJob reportJob, Map<String, Integer> statementCounts) {
		int distinctStatements = statementCounts.size();
		int totalStatements = statementCounts.values().stream().mapToInt(Integer::intValue).sum();
		Date generationStart = reportJob.getGenerationStartTime();
		// Without a generation start time the processing time prints as 0.000s; a start 2500 ms
		// ago prints as 2.500s.
		long processingTimeMs = generationStart == null ? 0 : System.currentTimeMillis() - generationStart.getTime();

		StringBuilder summary = new StringBuilder();

		String signature = " [" + reportJob.getSignature() + " ]";

		summary.append(System.lineSeparator()).append("===== Device Field Trip Report SQL summary =====")
				.append(System.lineSeparator())
				.append("Report: ").append(reportJob.getName()).append(signature)
				.append(System.lineSeparator())
				.append(String.format("Total processing time: %.3fs", processingTimeMs / 1000d))
				.append(System.lineSeparator())
				.append(String.format("Total statements: %d (%d distinct)", totalStatements, distinctStatements))
				.append(System.lineSeparator());

		statementCounts.entrySet().stream()
				.sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
				.forEach(printSqlStats(summary));

		summary.append("================================================");

		LOG.info("%s", summary.toString());
	}

	private static @NonNull Consumer<Map.Entry<String, Integer>> printSqlStats(StringBuilder summary) {
		return entry -> {
			// Collapsing whitespace runs before hashing makes the same statement hash identically
			// whatever its line breaks or indentation.
			String fullSql = entry.getKey().replaceAll("\\s+", " ").trim();
			String sqlHash = hash(fullSql);
			String label = SQL_DESCRIPTIONS.getOrDefault(sqlHash, "--no-description--");
			summary.append(String.format("%6d x  %s  %s", entry.getValue(), sqlHash, label))
					.append(NEW_LINE_INDENTED).append("shorthand: ").append(toShorthand(fullSql))
					.append(NEW_LINE_INDENTED).append("fullSql  : ").append(capitalizeKeywords(fullSql))
					.append(System.lineSeparator()).append("----")
					.append(System.lineSeparator());
		};
	}

	public static String toShorthand(String sql) {
		// Null or blank input is returned unchanged, so the regex steps never see it.
		if (sql == null || sql.isBlank()) return sql;
		sql = replaceSelectClause(sql);
		sql = simplifyFromClause(sql);
		sql = simplifyLeftJoins(sql);
		sql = capitalizeKeywords(sql);
		return sql;
	}

	public static String replaceSelectClause(String sql) {
		// The lazy match stops at the first "from" surrounded by whitespace, so "select a, b from
		// t x where ..." becomes "SELECT [*] FROM t x where ...".
		return sql.replaceFirst("(?i)^\\s*select\\s+.*?\\s+from\\s+", "SELECT [*] FROM ");
	}

	public static String simplifyFromClause(String sql) {
		// Keeps the table name and drops the following word, so "FROM t x where" becomes "FROM t
		// where".
		String regex = "(?i)\\bfrom\\s+(\\w+)\\s+\\w+";
		return sql.replaceAll(regex, "FROM $1");
	}

	public static String simplifyLeftJoins(String sql) {
		// Removes each LEFT JOIN's alias and ON condition up to the next join, WHERE, GROUP, ORDER
		// or end of text; "left join b y on y.id = x.b_id where" becomes "LEFT JOIN b where".
		String regex = "(?i)\\bleft\\s+join\\s+(\\w+)(?:\\s+\\w+)?\\s+on\\s+.*?(?=\\s+(?:left|right|inner|cross|full|join|where|group|order)\\b|$)";
		return sql.replaceAll(regex, "LEFT JOIN $1");
	}

	public static String capitalizeKeywords(String sql) {
		Matcher matcher = KEYWORDS_PATTERN.matcher(sql);
		return matcher.replaceAll(matchResult -> matchResult.group().toUpperCase());
	}

	private static String hash(String sql) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] bytes = digest.digest(sql.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				hex.append(String.format("%02x", b));
				// Each byte adds two hex digits, so the loop stops after four bytes (eight
				// digits), and the substring keeps seven of them.
				if (hex.length() >= 7) {
					break;
				}
			}
			return hex.substring(0, 7);
		} catch (NoSuchAlgorithmException e) {
			// Used when SHA-1 is unavailable: masking to 28 bits leaves at most seven hex digits,
			// and %07x zero-pads, so the result is exactly seven characters; a masked value of
			// 0xabc gives "0000abc".
			return String.format("%07x", sql.hashCode() & 0x0FFFFFFF);
		}
	}
}
