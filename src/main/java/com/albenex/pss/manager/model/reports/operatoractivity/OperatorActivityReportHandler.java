/*
 * Writes a CSV with one line per operator for the job's window. Each line counts recordings by
 * duration band, split into evidential and non-evidential, and adds totals. doWriteReport posts
 * progress, times doReport and then marks the job ready with CSV as its only format. doReport
 * opens a CSV writer and a read-only PssUserRepository together and writes the headers. It then
 * streams rows from operatorAssignmentReport through a callback that turns each row into 15 cells
 * and hands them, with a running row counter, to reportHandlerService. After streaming, it
 * flushes, reports the final count and calls saveChanges before both resources close.
 */
package com.albenex.pss.manager.model.reports.operatoractivity;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportHandlerService;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssUserRepository;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class OperatorActivityReportHandler extends ReportHandler {

	private static final Log LOG = Log.makeLog();
	
	/**
	 * Writing each row is delegated to this shared service, which receives the session, writer,
	 * running counter and cells.
	 */
	private final ReportHandlerService reportHandlerService;
	
	public OperatorActivityReportHandler(
			EntityRepositoryFactory entityRepositoryFactory,
			AuditRepositoryFactory auditRepositoryFactory,
			@Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
			ReportHandlerService reportHandlerService
	) {
		super(ReportType.OPERATOR_ACTIVITY, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
		this.reportHandlerService = reportHandlerService;
	}

	
	@Override
	public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
		
		// Two progress messages are sent back to back, so the first is replaced at once by the
		// second.
		session.progressChanged(null, "Initialising...");	
		
		session.progressChanged(null, "Writing out report...");
		// The elapsed time is logged in truncated whole seconds, for example 1999 ms logs as 1s.
		final long st = System.currentTimeMillis();
		doReport(job, reportDir, session);	
		LOG.info("Operator Activity report completed in %ss", ((System.currentTimeMillis() - st) / 1000));
		
		job.setAvailableFormats(ReportJob.ReportFormat.CSV);
		job.reportReady();
		
		return job;
	}

	
	public void doReport(ReportJob job, ReportFileStore reportDir, ReportSession session)  throws IOException {
		
		// Both resources close in reverse order of opening: the repository first, then the writer,
		// including when an exception is thrown.
		try (
				final CSVWriter csvWriter = createCsvWriter(reportDir, job);
				final PssUserRepository repo = entityRepositoryFactory.createReadOnly(PssUserRepository.class);
		) {
			checkCancelled();
			
			writeColumnHeaders(csvWriter);
			
			// A MutableInt is used because a lambda can only capture effectively final locals. It
			// is incremented before each row is handed on, so the service sees 1 for the first
			// row, 2 for the second, and so on.
			final MutableInt i = new MutableInt();
			checkCancelled();
			// Start and end are reduced to server-local dates, so any time of day in the job
			// window is dropped. The callback runs once per returned row.
			repo.operatorAssignmentReport(DateUtil.toServerLocalDate(job.getSystemStartDateTime()), DateUtil.toServerLocalDate(job.getSystemEndDateTime()), (row) -> {
				
				i.increment();
				
				final List<String> items = new ArrayList<>();
				items.add(row.username);
				// The cells follow the header order: username, five evidential bands, then five
				// non-evidential bands.
				items.add("" + row.evidential30sTo5);
				items.add("" + row.evidential5To15);
				items.add("" + row.evidential15To30);
				items.add("" + row.evidential30To40);
				items.add("" + row.evidential40Plus);
				items.add("" + row.nonEvidential30sTo5);
				items.add("" + row.nonEvidential5To15);
				items.add("" + row.nonEvidential15To30);
				items.add("" + row.nonEvidential30To40);
				items.add("" + row.nonEvidential40Plus);
				
				// Totals are summed here from the ten band counts. For example, evidential
				// 2,1,0,0,1 gives 4, and non-evidential 3,0,0,0,0 brings allRecordings to 7.
				int evidentialRecordings = row.evidential30sTo5 + row.evidential5To15 + row.evidential15To30 + row.evidential30To40 + row.evidential40Plus;
				int allRecordings = evidentialRecordings + row.nonEvidential30sTo5 + row.nonEvidential5To15 + row.nonEvidential15To30 + row.nonEvidential30To40 + row.nonEvidential40Plus;
				
				items.add("" + allRecordings);
				items.add("" + evidentialRecordings);
				items.add("" + row.totalDuration);
				items.add("" + row.bookedCount);
				
				reportHandlerService.writeProcessedRows(session, csvWriter, i, items);				
			});
			
			// Flushing after the last row pushes buffered output before the final progress message
			// is posted.
			csvWriter.flush();
			
			// The message shows the final counter value, for example "Processed 42 rows...", or 0
			// when the query returns nothing.
			session.progressChanged(null, "Processed " + i + " rows...");
			
			repo.saveChanges();
		}
	}


	@Override
	public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
		// A fixed 1000-byte estimate is returned whatever the number of operators.
		return 1000;
	}

	/**
	 * Fifteen labels are written: the operator id, ten band columns, then four totals. Their order
	 * must match the cells built in doReport.
	 */
	private void writeColumnHeaders(CSVWriter csvWriter) {
		final List<String> items = new ArrayList<>();
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityOperatorId));
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityEvidential30SecondsTo5Minutes));
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityEvidential5MinutesTo15Minutes));
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityEvidential15MinutesTo30Minutes));
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityEvidential30MinutesTo40Minutes));
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityEvidentialOver40Minutes));
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityNonEvidential30SecondsTo5Minutes));
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityNonEvidential5MinutesTo15Minutes));
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityNonEvidential15MinutesTo30Minutes));
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityNonEvidential30MinutesTo40Minutes));
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityNonEvidentialOver40Minutes));

		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityTotalNumberOfRecordings));
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityTotalNumberOfEvidentialRecordings));
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityTotalLengthOfRecordings));
		items.add(uiBundle.getString(UiBundle.Key.ReportOperatorActivityCountOfCamerasBookedOut));
		
		// Passing an empty array lets toArray allocate a String[] sized to the list.
		csvWriter.writeNext(items.toArray(new String[] {}));
	}
}
