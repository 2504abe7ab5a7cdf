/*
 * Builds a one-row CSV summary of system-wide management figures for the job's start-to-end
 * window. doWriteReport asks the injected factory for a generator bound to that window and calls
 * generate(). It then passes the result to doReport, which opens a CSV writer through the
 * inherited createCsvWriter and writes a localized header row followed by a single data row. Only
 * after the file is written does the job get CSV as its format and get marked ready. The column
 * order in writeColumnHeaders and the value order in doReport must stay in step.
 */
package com.albenex.pss.manager.model.reports.managementhighlevelsummary;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.util.Log;
import com.opencsv.CSVWriter;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ManagementHighLevelSummaryReportHandler extends ReportHandler {

	private static final Log LOG = Log.makeLog();

	/**
	 * A new generator is created for each run with that run's time window, so no per-report state
	 * is kept in this handler's fields.
	 */
	private final ManagementHighLevelSummaryReportGeneratorFactory managementHighLevelSummaryReportGeneratorFactory;
	
	public ManagementHighLevelSummaryReportHandler(
			EntityRepositoryFactory entityRepositoryFactory,
			AuditRepositoryFactory auditRepositoryFactory,
			@Qualifier("ServerBundle") UiBundle.Accessor uiBundle,			
			ManagementHighLevelSummaryReportGeneratorFactory managementHighLevelSummaryReportGeneratorFactory) {
		// The report type passed to the base class ties this handler to
		// MANAGEMENT_HIGH_LEVEL_SUMMARY.
		super(ReportType.MANAGEMENT_HIGH_LEVEL_SUMMARY, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
		this.managementHighLevelSummaryReportGeneratorFactory = managementHighLevelSummaryReportGeneratorFactory;
	}

	@Override
	public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {

		session.progressChanged(null, "Initialising...");
	
		// Cancellation is checked just before and just after generate(), so a cancellation during
		// generation is seen before the CSV is opened.
		checkCancelled();
		final ManagementHighLevelSummaryReport report = this.managementHighLevelSummaryReportGeneratorFactory.create(job.getSystemStartDateTime(), job.getSystemEndDateTime()).generate();
		checkCancelled();
		
		// Elapsed milliseconds are integer-divided by 1000, so the log shows truncated whole
		// seconds: 2999 ms logs as 0s and 3500 ms as 3s.
		final long st = System.currentTimeMillis();
		doReport(report, job, reportDir);
		LOG.info("Management report completed in %ss", (System.currentTimeMillis() - st) / 1000);
		
		// The formats are set before reportReady(), so the job is never marked ready without its
		// CSV format recorded.
		job.setAvailableFormats(ReportJob.ReportFormat.CSV);
		job.reportReady();
		
		return job;
	}

	@Override
	public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
		// The estimate is a fixed 1000 bytes whatever the job, since the output is always one
		// header row and one data row.
		return 1000;
	}

	private void doReport(ManagementHighLevelSummaryReport report, ReportJob job, ReportFileStore reportDir) throws IOException {
		
		// Try-with-resources closes the writer even when building or writing the row throws.
		try (final CSVWriter csvWriter  = createCsvWriter(reportDir, job)) {
			writeColumnHeaders(csvWriter);
			
			// The order here mirrors the 21 headers. The two counts are written with
			// String.valueOf and every other figure goes through the inherited formatDecimal2dp.
			// The trailing comma in the initializer adds no element.
			final String[] values = new String[] { 
				String.valueOf(report.getNumberOfCameras()),
				formatDecimal2dp(report.getPercentageActiveCameras()),
				String.valueOf(report.getNumberOfAgents()),
				formatDecimal2dp(report.getPercentageActiveAgents()),
				formatDecimal2dp(report.getTotalDurationOfRecordings()),
				formatDecimal2dp(report.getAverageVideoRecordingTime()),
				formatDecimal2dp(report.getAverageVideoSizeMb()),
				formatDecimal2dp(report.getTotalVideoSizeMonthMb()),
				formatDecimal2dp(report.getTotalVideoDeletedSizeMonthMb()),
				formatDecimal2dp(report.getChangeInStorageOccupancyMonthMb()),
				formatDecimal2dp(report.getPercentageChangeInStorageOccupancy()),
				formatDecimal2dp(report.getDiskSaturationPercentage()),
				formatDecimal2dp(report.getPercentageVideosExportedForLegal()),
				formatDecimal2dp(report.getPercentageVideosExportedForAdmin()),
				formatDecimal2dp(report.getPercentageVideosExportedForEducation()),
				formatDecimal2dp(report.getPercentageVideosExportedAfter1Month()),
				formatDecimal2dp(report.getPercentageVideosExportedAfter2Months()),
				formatDecimal2dp(report.getPercentageVideosExportedAfter3Months()),
				formatDecimal2dp(report.getPercentageVideosExportedAfter4Months()),
				formatDecimal2dp(report.getPercentageVideosExportedAfter5Months()),
				formatDecimal2dp(report.getPercentageVideosExportedAfter6Months()),
			};			
			// Only one data row is written, so the file always has exactly two lines of records.
			csvWriter.writeNext(values);
		}		
	}

	private void writeColumnHeaders(CSVWriter csvWriter) {
		// Labels come from the server-qualified bundle. Adding a metric means adding its key here
		// and its value at the same position in doReport.
		final String[] headers = new String[] { 
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryNumberOfCameras),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryPercentageActiveCameras),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryNumberOfAgents),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryPercentageActiveAgents),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryTotalDurationOfRecordings),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryAverageRecordingTimePerCamera),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryAverageSizeRecordingPerCamera),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryTotalSizeRecordingsInMonth),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryTotalSizeAutoDeletedFootageInMonth),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryChangeInDiskOccupancyInMonth),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryPercentageChangeInDiskOccupancyInMonth),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryDiskSpaceSaturationPercentage),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedLegal),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedAdministrative),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedEducational),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedMonth1),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedMonth2),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedMonth3),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedMonth4),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedMonth5),
				uiBundle.getString(UiBundle.Key.ReportManagementHighLevelSummaryVideosExportedMonth6)
		};
		
		csvWriter.writeNext(headers);
	}
	
}
