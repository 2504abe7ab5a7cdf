/*
 * Builds the device field trip CSV report. doWriteReport clamps the requested end to the current
 * time and then calls doReport. doReport opens audit repositories that share one read-only
 * context, plus two CSV writers. It writes a title and date header to the data writer and column
 * headers through ReportHandlerService, then streams each trip from DeviceFieldTripReport through
 * site and location lookups into detail rows. Basestation details are prefetched once into a
 * BasestationCache, and per-run maps memoise site and location strings by id. SQL statistics
 * recording surrounds the whole run, and a finally block stops it even when writing throws.
 */
package com.albenex.pss.manager.model.reports.devicefieldtrip;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportHandlerService;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DeviceFieldTripReportHandler extends ReportHandler {
	private static final Log LOG = Log.makeLog();

	private final ReportHandlerService reportHandlerService;
	private final InitSettings initSettings;
	private final DeviceFieldTripReportSqlStatsLogger sqlStatsLogger;

	public DeviceFieldTripReportHandler(EntityRepositoryFactory entityRepositoryFactory,
			AuditRepositoryFactory auditRepositoryFactory, @Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
			ReportHandlerService reportHandlerService, InitSettings initSettings) {
		super(ReportType.DEVICE_FIELD_TRIP, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
		this.reportHandlerService = reportHandlerService;
		this.initSettings = initSettings;
		// The stats logger belongs to this handler and records only when the InitSettings flag it
		// checks is on.
		this.sqlStatsLogger = new DeviceFieldTripReportSqlStatsLogger(initSettings);
	}

	@Override
	public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session)
			throws IOException {
		Instant dataRangeStart = job.getDataRangeStart();
		// A future end is clamped to now, so a job whose range ends tomorrow covers data up to the
		// current instant; an end already in the past is kept as given.
		Instant dataRangeEnd = job.getDataRangeEnd().isAfter(DateUtil.getInstant())
				? DateUtil.getInstant()
				: job.getDataRangeEnd();

		session.progressChanged(null, "Initialising...");

		session.progressChanged(null, "Writing out report...");
		long start = System.currentTimeMillis();
		// Elapsed time is logged in whole seconds because the long division truncates, so a 1999
		// ms run logs as 1s.
		doReport(job, dataRangeStart, dataRangeEnd, reportDir, session);
		LOG.info("Report %s completed in %ss. Start date: %s, end date: %s.", job.getSignature(),
				(System.currentTimeMillis() - start) / 1000, dataRangeStart, dataRangeEnd);

		// CSV is the only format set, matching the CSV writers doReport fills; reportReady is
		// reached only when doReport returns normally, so an IOException leaves the job not ready.
		job.setAvailableFormats(ReportJob.ReportFormat.CSV);
		job.reportReady();
		return job;
	}

	public void doReport(ReportJob reportJob,
						 Instant dataRangeStart, Instant dataRangeEnd,
						 ReportFileStore reportDir, ReportSession session)
			throws IOException {

		// Recording starts before any repository is opened, so every query of the run is counted,
		// including the basestation prefetch; the finally below stops it if any exception escapes.
		sqlStatsLogger.startRecordingIfEnabled(reportJob);
		try {
			// Try-with-resources closes the writers and repositories before the outer finally
			// runs, so the statistics summary is logged after all resources are released.
			try (var sharedAuditFactory = auditRepositoryFactory.toFactoryWithSharedReadOnlyContext();
				 var auditReadRepository = sharedAuditFactory.auditRead();
				 var auditBaseStationRepository = sharedAuditFactory.auditBaseStationRead();
				 var dataWriter = createCsvDataWriter(reportDir, reportJob);
				 var writer = createCsvWriter(reportDir, reportJob)) {

				checkCancelled();

				dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportDeviceFieldTripTitle)});
				dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportStartDate) + ":",
						formatCsvDateTime(dataRangeStart)});
				dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportEndDate) + ":",
						formatCsvDateTime(dataRangeEnd)});
				// The day-start line is written only when the job carries a report time.
				if (reportJob.getReportTime() != null) {
					dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportDayStartsAt) + ":",
							uiBundle.formatTime(reportJob.getReportTime())});
				}
				// A row with one empty cell separates the header block from the data that follows.
				dataWriter.writeNext(new String[]{""});

				reportHandlerService.writeColumnHeadersForRelatedReports(writer);

				// The trip report takes java.util.Date bounds, so the Instants are converted; it
				// reads through the shared read-only audit repository.
				var tripReport = new DeviceFieldTripReport(initSettings, auditReadRepository, Date.from(dataRangeStart), Date.from(dataRangeEnd));

				// MutableInt lets the lambda below count trips, because a captured local int could
				// not be reassigned.
				var processed = new MutableInt();
				HashMap<Long, String> siteMapping = new HashMap<>();
				HashMap<Long, String> locationMapping = new HashMap<>();

				checkCancelled();
				// The cancellation checks on either side of the prefetch mean that a cancel
				// arriving during it stops the report before any trip is streamed.
				var basestationCache = BasestationCache.prefetch(auditBaseStationRepository);
				checkCancelled();
				tripReport.runReport(trip -> {
					processed.increment();

					String startSiteString = getSiteString(siteMapping, basestationCache, trip.startBasestation);
					String endSiteString = getSiteString(siteMapping, basestationCache, trip.endBasestation);
					String startLocation = getLocationString(locationMapping, basestationCache, trip.startLocation);
					String endLocation = getLocationString(locationMapping, basestationCache, trip.endLocation);
					String startDateString = formatCsvDateTime(trip.startDate);
					// A null end date is written as the localised in-field text instead of a
					// timestamp, and a null duration becomes an empty cell.
					String endDateString = trip.endDate == null
							? uiBundle.getString(UiBundle.Key.ReportDeviceFieldTripInField)
							: formatCsvDateTime(trip.endDate);
					String duration = trip.duration == null ? "" : trip.duration;

					reportHandlerService.writeColumnDetailsForRelatedReports(
							writer,
							trip.username, startSiteString, endSiteString,
							startLocation, endLocation,
							trip.badgeId,
							startDateString, endDateString, duration
					);
				});

				// Both writers are flushed before the progress message, so the reported count
				// matches rows already handed to the writers.
				dataWriter.flush();
				writer.flush();
				// MutableInt's toString prints the plain number, e.g. "Processed 42 rows".
				session.progressChanged(null, "Processed " + processed + " rows");
			}
		} finally {
			sqlStatsLogger.stopRecordingAndLogSummaryIfEnabled(reportJob);
		}
	}

	@Override
	public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
		return 1000;
	}

	/**
	 * Returns an empty string for a null location; otherwise it builds, once per location id, the
	 * AuditLocation text from a placeholder Basestation that carries only the cached display name,
	 * or null when the basestation id is not cached. Later trips with the same location id reuse
	 * that first string.
	 */
	private String getLocationString(HashMap<Long, String> locationMapping, BasestationCache basestationCache, DeviceFieldTripReport.LocationInfo location) {
		if (location == null) {
			return "";
		}

		return locationMapping.computeIfAbsent(location.id, l -> {
			BasestationSiteInfo info = basestationCache.get(location.basestationId);
			String basestationDisplayName = info == null ? null : info.displayName();
			Basestation locationBasestation = new Basestation(0, "", false, false,
					basestationDisplayName);
			AuditLocation auditLocation = new AuditLocation(locationBasestation,
					location.type, location.identifier, location.displayName);

			return auditLocation.toString();
		});
	}

	/**
	 * Returns an empty string for a null basestation; a local basestation gets a null display
	 * name, a remote one its cached name, and an uncached id passes a null Basestation, leaving
	 * naming to getBestBasestationName with the id and the shared siteMapping.
	 */
	private String getSiteString(HashMap<Long, String> siteMapping, BasestationCache basestationCache, DeviceFieldTripReport.BasestationInfo basestation) {
		if (basestation == null) {
			return "";
		}
		BasestationSiteInfo info = basestationCache.get(basestation.id);
		Basestation transientBasestation = info == null ? null : new Basestation(0,
				"", info.local(), false,
				info.local() ? null : info.displayName());
		return reportHandlerService.getBestBasestationName(siteMapping, transientBasestation, basestation.id);
	}
}
