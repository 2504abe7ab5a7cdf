/*
 * Produces the all-devices report for a job. It first estimates disk use from days times devices.
 * It then builds one `DeviceReport` per configured device with `DeviceReportParser` and gathers
 * them into a `DevicesReport`. That report is written as JSON, then analysed and rendered as HTML
 * pages in an "html" subdirectory. The pages are a summary page, a page and a log page for each
 * device, and a page for each operator, each with a breadcrumb trail extended from the summary's.
 * Cancellation is checked between devices, between output steps and before each page.
 */
package com.albenex.pss.manager.model.reports.devices;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.LegacyReportHelper;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.json.Transport;

import freemarker.template.Template;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Handler for creating device report for all devices.
 * <p>
 * The HTML report is written during {@link #doWriteReport(ReportJob, ReportFileStore, ReportSession)}.
 */
@Component
public class DevicesReportHandler extends ReportHandler {

	private static final Log LOG = Log.makeLog();
	
	/**
	 * Supplies the configured devices, the device count for the estimate and the audit entries
	 * each device parse reads.
	 */
	private final LegacyReportHelper legacyReportHelper;	
		
	/**
	 * Estimated bytes per device per day.  Used to approximate disk space usage.
	 */
	private static final Double DEVICE_DAY_ESTIMATE = 2000d;
	
	/**
	 * Constructor with Spring dependencies.
	 */
	public DevicesReportHandler(EntityRepositoryFactory entityRepositoryFactory, AuditRepositoryFactory auditRepositoryFactory, @Qualifier("ServerBundle") UiBundle.Accessor uiBundle, LegacyReportHelper legacyReportHelper) {
		super(ReportType.DEVICES, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
		this.legacyReportHelper = legacyReportHelper;
	}
			
	/**
	 * Estimate the disk space used by the report from the number of days and devices.
	 */
	@Override
	public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session){		
		// Fractional days are kept: a 36-hour range gives 129,600,000 / 86,400,000 = 1.5 days.
		final double days = (job.getSystemEndDateTime().getTime() - job.getSystemStartDateTime().getTime()) / (1000d * 60d * 60d * 24d);		
		// Counts only devices with matching audit entries in the range, while `doWriteReport`
		// iterates every configured device.
		final long nDevices = legacyReportHelper.countDevicesWithReportAuditEntries(job.getSystemStartDateTime(), job.getSystemEndDateTime(), DeviceReportParser.IGNORED_EVENTS);		
		double bytes = days * nDevices * DEVICE_DAY_ESTIMATE;
		LOG.info("getMaxBytesUsedEstimate: %s devices for %s days = %sbytes", nDevices, days, (long) bytes);
		// For example, 1.5 days * 10 devices * 2000 = 30,000 bytes; the cast truncates any
		// fraction.
		return (long) bytes;				
	}
	
	@Override
	public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException, Transport.TransportException {			

		session.progressChanged(null, "Initialising...");
		
		//create root item
		int total = 0;
		DevicesReport report = new DevicesReport(
				job.getSystemStartDateTime(),
				job.getSystemEndDateTime(),
				job.getVersion());
		session.progressChanged(null, "Date range " + job.getSystemStartDateTime() + "-" + job.getSystemEndDateTime());
		
		//build a report for each configured device
		for (Device dev : legacyReportHelper.getConfiguredDevices()) {
			// Checked once per device, so a cancelled job stops before parsing the next device.
			checkCancelled();
			session.progressChanged(null, "Analysing device " + dev.getDisplayId() + "...");
			DeviceReport deviceReport = DeviceReportParser.create(job.getSystemStartDateTime(), job.getSystemEndDateTime(), job.getVersion(), dev, legacyReportHelper);
			// Sums the audit entries kept after trimming to the window; the total is only logged.
			total += deviceReport.getAuditEntries().size();
			report.addDeviceReport(deviceReport);
		}		
		checkCancelled();
		session.progressChanged(null, "Writing out report...");
		// The JSON is written before `analyse` is called in `createHtmlReport`.
		writeReportJson(report, reportDir);

		checkCancelled();
		session.progressChanged(null, "Creating HTML report...");
		createHtmlReport(session, report, reportDir, job);

		LOG.info("Report complete with %s entries", total);

		// HTML is the only format set available, and the job is marked ready only after all pages
		// have rendered without an exception.
		job.setAvailableFormats(ReportJob.ReportFormat.HTML);
		job.reportReady();
		return job;
	}	
	
	private void createHtmlReport(ReportSession session, DevicesReport report, ReportFileStore reportDir, ReportJob job) throws IOException {		

		// Called before any template renders, so every page sees the analysed report.
		report.analyse();

		ReportFileStore subFolder = reportDir.createSubdir("html");
		Template template;
		
		// The base trail; each page copies it before adding its own crumb, so one page's crumbs
		// never show up on another.
		List<Crumb> crumbList = new ArrayList<>();
		crumbList.add(new Crumb("report.html", "Devices report"));
				
		template = getTemplate(getClass(), "devicesReport");
		
		// Shared keys for every page; device and operator pages copy this map and add their own
		// keys.
		Map<String,Object> map = new HashMap<>();
		map.put("DEVICES_REPORT", report);
		map.put("UTIL", FM_HELPER);
		map.put("TODAY", new Date());
		map.put("JOB",job);

		String crumbs = "CRUMBS";
		map.put(crumbs,crumbList);
		
		renderTemplate(template, map, subFolder.getUtf8Writer("report.html"));
		
		final String HTML_EXT = ".html";
		
		//device reports
		for (DeviceReport dr : report.getDeviceReports()){
			
			checkCancelled();			
			session.progressChanged(null, "Creating HTML report: " + dr.getSlug() + "...");

			String path = "device_" + dr.getFilename() + HTML_EXT;
			
			// A copy, so adding the device crumb leaves `crumbList` unchanged for later devices
			// and operators.
			List<Crumb> drCrumbs = new ArrayList<>(crumbList);
			drCrumbs.add(new Crumb(path, "Device " + dr.getSlug()));
			template = getTemplate(getClass(), "deviceReport");
			
			Map<String,Object> drMap = new HashMap<>(map);
			drMap.put("DEVICE_REPORT", dr);
						
			drMap.put(crumbs, drCrumbs);
			
			renderTemplate(template, drMap, subFolder.getUtf8Writer(path));
			
			//device audit log tail
			path = "logs_" + dr.getFilename() + HTML_EXT;
			// The log page reuses the device page's map with a trail one level deeper.
			drCrumbs = new ArrayList<>(drCrumbs);
			drCrumbs.add(new Crumb(path, "Log entries"));
			template = getTemplate(getClass(), "deviceLog");
			drMap.put(crumbs, drCrumbs);
			renderTemplate(template, drMap, subFolder.getUtf8Writer(path));
		}
		
		//operator reports
		for (OperatorReport opr : report.getOperatorsReport().getOperatorReports()){
			
			checkCancelled();
			session.progressChanged(null, "Creating HTML report: " + opr.getOperatorName() + "...");
			
			// Operator pages are named by operator id, while their crumbs show the operator name.
			String path = "operator_" + opr.getOperatorId() + HTML_EXT;
			
			List<Crumb> drCrumbs = new ArrayList<>(crumbList);
			drCrumbs.add(new Crumb(path, "Operator " + opr.getOperatorName()));
			template = getTemplate(getClass(), "operatorReport");
			
			Map<String,Object> drMap = new HashMap<>(map);
			drMap.put("OPERATOR_REPORT", opr);
						
			drMap.put(crumbs, drCrumbs);
			
			renderTemplate(template, drMap, subFolder.getUtf8Writer(path));
		}
	}	
}
