/*
 * Base class for report generators: writeReport wraps a subclass's doWriteReport with cancellation
 * handling, and shared helpers cover FreeMarker templates, CSV and JSON output and value
 * formatting. While a report runs, the cancellation flag lives in a thread-local so checkCancelled
 * works anywhere on that thread. The Hibernate session tracker is kept in an instance field so
 * another thread can call cancelRunningReport and abort in-flight queries. A cancelled job ends as
 * cancelled rather than failed, even when cancelling makes the running code throw.
 */
package com.albenex.pss.manager.model.reports;

import com.albenex.pss.database.hibernate.HibernateSessionContext;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.reports.devices.DevicesReportHandler;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.rug.freemarker.FmLayout;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ReportDateFormatter;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.json.Transport;
import com.opencsv.CSVWriter;

import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import jakarta.persistence.PersistenceException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.hibernate.Session;

public abstract class ReportHandler {
	private static final Log LOG = Log.makeLog();
	/**
	 * Divisor that turns a length in ticks into whole seconds in getLengthAsString.
	 */
	private static final long TICK_TO_SECOND = 90000L;
	private final ReportType reportType;
	protected final EntityRepositoryFactory entityRepositoryFactory;
	protected final AuditRepositoryFactory auditRepositoryFactory;

	protected final UiBundle.Accessor uiBundle;

	/**
	 * Thread-local, so checkCancelled needs no parameter and sees only the flag of the report
	 * running on the calling thread.
	 */
	private static final ThreadLocal<AtomicBoolean> currentCancellationFlag = new ThreadLocal<>();
	/**
	 * Shared across threads: writeReport sets it and cancelRunningReport reads it from the
	 * requesting thread.
	 */
	private final AtomicReference<HibernateSessionContext.SessionTracker> activeTracker = new AtomicReference<>();

	protected ReportHandler(
			ReportType reportType,
			EntityRepositoryFactory entityRepositoryFactory,
			AuditRepositoryFactory auditRepositoryFactory,
			UiBundle.Accessor uiBundle) {
		this.reportType = reportType;
		this.entityRepositoryFactory = entityRepositoryFactory;
		this.auditRepositoryFactory = auditRepositoryFactory;
		this.uiBundle = uiBundle;
	}

	/** For handlers that read no audit repository. */
	protected ReportHandler(ReportType reportType, EntityRepositoryFactory entityRepositoryFactory, UiBundle.Accessor uiBundle) {
		this(reportType, entityRepositoryFactory, null, uiBundle);
	}

	public ReportType getReportType() {
		return reportType;
	}

	/**
	 * Generate a report, marking the job as cancelled or failed where needed.
	 */
	public ReportJob writeReport(
			ReportJob job,
			ReportFileStore reportDir,
			ReportSession session,
			AtomicBoolean isCancelled) throws IOException, Transport.TransportException {
		// The flag must be in place before any work so that checkCancelled calls made by
		// doWriteReport can see it.
		currentCancellationFlag.set(isCancelled);
		// The tracker records the Hibernate sessions this thread opens, which is what
		// cancelRunningReport walks to cancel queries.
		try (HibernateSessionContext.SessionTracker tracker = HibernateSessionContext.trackCurrentThread()) {
			activeTracker.set(tracker);
			if (isCancelled.get()) {
				// we could have been cancelled by a racing request thread
				// whilst this thread was coming along, so handle this
				// gracefully
				LOG.info("Report was cancelled");
				job.reportCancelled();
				return job;
			}
			return doWriteReport(job, reportDir, session);
		} catch (PersistenceException | IOException | Transport.TransportException | CancellationException e) {
			if (!isCancelled.get()) {
				LOG.error(e, "Error writing report");
				job.reportFailed(e.getMessage());
				throw e;
			} else {
				LOG.info("Report was cancelled");
				job.reportCancelled();
				return job;
			}
		} finally {
			// Both are cleared on every exit so a reused pool thread never sees a stale flag or
			// tracker.
			activeTracker.set(null);
			currentCancellationFlag.remove();
		}
	}

	public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session)
			throws IOException, Transport.TransportException {
		return writeReport(job, reportDir, session);
	}

	/** Handlers override either this or doWriteReport; it runs inside the cancellation handling of writeReport. */
	public ReportJob writeReport(ReportJob job, ReportFileStore reportDir, ReportSession session)
			throws IOException, Transport.TransportException {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " writes no report");
	}

	/**
	 * Subclasses call this between steps of long work; it does nothing outside writeReport because
	 * the thread-local is then null.
	 */
	public static void checkCancelled() {
		AtomicBoolean isCancelled = currentCancellationFlag.get();
		if (isCancelled != null && isCancelled.get()) {
			throw new CancellationException("Report writing cancelled");
		}
	}

	public void cancelRunningReport(AtomicBoolean isCancelled) {
		// The flag is set before queries are cancelled, so the exception the cancelled query
		// raises in writeReport is already treated as a cancellation.
		isCancelled.set(true);
		HibernateSessionContext.SessionTracker tracker = activeTracker.get();
		if (tracker != null) {
			LOG.info("Cancelling database query for report");
			for (Session activeSession : tracker.getActiveSessions()) {
				try {
					if (activeSession.isOpen()) {
						activeSession.cancelQuery();
					}
				} catch (Throwable t) {
					LOG.warn("Failed to cancel running report query");
				}
			}
		}
	}

	public abstract long getMaxBytesUsedEstimate(ReportJob job, ReportSession session);

	protected static Configuration config;

	static {
		// One shared configuration: templates load from the classpath root, use [#...]
		// square-bracket tags and HTML output with auto-escaping on.
		config = new Configuration(FmLayout.FREEMARKER_VERSION);

		config.setClassForTemplateLoading(DevicesReportHandler.class, "/");
		config.setTagSyntax(Configuration.SQUARE_BRACKET_TAG_SYNTAX);
		config.setOutputFormat(HTMLOutputFormat.INSTANCE);
		config.setAutoEscapingPolicy(Configuration.ENABLE_IF_DEFAULT_AUTO_ESCAPING_POLICY);
		config.setURLEscapingCharset("UTF-8");
	}

	protected Template getTemplate(Class<?> clazz, String name) throws IOException {
		// Templates sit beside the class's package, e.g. package com.a.b with name "summary" gives
		// "/com/a/b/summary.ftl".
		String templateName = "/" + clazz.getPackage().getName().replace('.', '/') + "/" + name + ".ftl";
		try {
			return TemplateUtil.createTemplate(config, templateName);
		} catch (IOException iox) {
			LOG.error("Cannot load template '%s': %s", templateName, iox.getMessage());
			throw iox;
		}
	}

	protected void renderTemplate(Template template, Map<String, Object> map, Writer writer) throws IOException {
		// This writes the brand entries into the caller's map, so the map must be mutable.
		map.put("brandCompanyShort", Brand.getCompanyShort());
		map.put("brandCompanyUrl", Brand.getCompanyUrl());
		// The writer is always closed here, even if processing fails; template errors reach
		// callers as IOException.
		try (Writer toClose = writer) {
			template.process(map, writer);
		} catch (TemplateException e) {
			LOG.error(e, "Error processing template.");
			throw new IOException(e);
		}
	}

	protected String getReportBaseFileName(ReportJob job) {
		return job.getFileBaseName();
	}

	public CSVWriter createCsvWriter(ReportFileStore reportDir, ReportJob job) throws IOException {
		return createCsvWriter(reportDir, getReportBaseFileName(job) + ".csv");
	}

	public CSVWriter createCsvDataWriter(ReportFileStore reportDir, ReportJob job) throws IOException {
		// The metadata file shares the CSV base name, e.g. "job" gives "job-metadata.txt".
		return createCsvWriter(reportDir, getReportBaseFileName(job) + "-metadata.txt");
	}

	protected CSVWriter createCsvWriter(ReportFileStore reportDir, String fileName) throws IOException {
		BufferedWriter writer = new BufferedWriter(reportDir.getUtf8Writer(fileName));
		if (reportDir.getUseUtf8Bom()) {
			// Written before any CSV data so it is the first character in the file; the UTF-8
			// writer encodes it as the byte order mark.
			writer.write(0xFEFF); // BOM
		}
		// Comma separator, double-quote quoting and doubled quotes as escape, with CRLF line
		// endings; the caller must close the writer.
		return new CSVWriter(writer, ',', '"', '"', "\r\n");
	}

	/**
	 * This and the other formatCsv methods below turn null into an empty cell rather than failing.
	 */
	protected String formatCsvDate(LocalDate date) {
		if (date == null) {
			return "";
		} else {
			return ReportDateFormatter.formatDate(date);
		}
	}

	protected String formatCsvTime(Date dateTime) {
		if (dateTime == null) {
			return "";
		}
		return ReportDateFormatter.formatTime(dateTime);
	}

	protected String formatCsvDateTime(Date dateTime) {
		if (dateTime == null) {
			return "";
		} else {
			return ReportDateFormatter.formatDateTime(dateTime);
		}
	}

	protected String formatCsvDateTime(Instant instant) {
		if (instant == null) {
			return "";
		} else {
			return ReportDateFormatter.formatDateTime(instant);
		}
	}

	/**
	 * Example: 3725 seconds' worth of ticks gives hours 1, leaving 125 s, then mins 2, leaving 5
	 * s, so the result is "1:02:05".
	 */
	public String getLengthAsString(long length) {
		if (length == 0) {
			return "0";
		}

		StringBuilder sb = new StringBuilder();

		long diff = length / TICK_TO_SECOND;
		long hours = TimeUnit.SECONDS.toHours(diff);
		sb.append(hours).append(":");
		diff -= TimeUnit.HOURS.toSeconds(hours);

		long mins = TimeUnit.SECONDS.toMinutes(diff);
		sb.append(String.format("%02d", mins)).append(":");
		diff -= TimeUnit.MINUTES.toSeconds(mins);

		long secs = TimeUnit.SECONDS.toSeconds(diff);
		sb.append(String.format("%02d", secs));

		return sb.toString().trim();
	}

	/**
	 * Divides by the caller's unit and keeps two decimals, e.g. 1536 bytes with unit 1024 gives
	 * "1.50".
	 */
	public String getBytesAsString(long bytes, double unit) {
		return String.format("%.2f", bytes / unit);
	}

	/**
	 * Stateless helper for templates; its functions are shared through the single FM_HELPER
	 * instance.
	 */
	public static class FmHelper {
		public double min(double v1, double v2) {
			return Math.min(v1, v2);
		}

		public double max(double v1, double v2) {
			return Math.max(v1, v2);
		}

		public String hourPeriod(double numHours) {
			String sgn = numHours < 0.0 ? "-" : "";
			numHours = Math.abs(numHours);

			long hours = (long) numHours;
			numHours -= hours;
			// Minutes are truncated, not rounded: 1.75 gives "01:45" and -0.5 gives "-00:30".
			int mins = (int) (numHours * 60.0);
			return String.format("%s%02d:%02d", sgn, hours, mins);
		}

		public String minPeriod(double numMins) {
			return hourPeriod(numMins / 60.0);
		}
	}

	public static final FmHelper FM_HELPER = new FmHelper();

	protected void writeReportJson(Report report, ReportFileStore reportDir) throws Transport.TransportException, IOException {
		// Always written to the fixed name "report.json" in the report directory, and closed when
		// done.
		try (BufferedWriter writer = new BufferedWriter(reportDir.getUtf8Writer("report.json"))) {
			new Transport().pack(writer, report, null, true, Transport.VERSION);
		}
	}

	protected String formatDecimal2dp(double number) {
		return String.format("%.2f", number);
	}

	/**
	 * The first populated value wins, in the order text, date, timestamp, boolean; a Variant with
	 * none of these gives an empty string.
	 */
	protected String variantToString(Variant value) {
		if (value == null) {
			return "";
		}
		if (StringUtil.isNotEmpty(value.getText())) {
			return value.getText();
		}
		if (value.getDate() != null) {
			return formatCsvDate(value.getDate());
		}
		if (value.getTimestamp() != null) {
			return formatCsvDateTime(value.getTimestamp());
		}
		if (value.getBool() != null) {
			return value.getBool().toString();
		}
		return "";
	}

	protected String resolveCustomFieldColumnName(CustomField customField) {
		// Falls back to the internal name when the display name is null or only whitespace.
		if (customField.getDisplayName() != null && !customField.getDisplayName().isBlank()) {
			return customField.getDisplayName();
		}
		return customField.getName();
	}

}
