package com.albenex.pss.manager.model.reports.sites;

import com.albenex.pss.manager.model.reports.Report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The sites report: the hours in the period up to now and one SiteReport per site.
 */
public class SitesReport extends Report {
	private static final long serialVersionUID = 1L;

	private final int totalHours;
	private final List<SiteReport> siteReports = new ArrayList<>();

	public SitesReport(Date startTime, Date endTime, int totalHours, long version) {
		super(startTime, endTime, version);
		this.totalHours = totalHours;
	}

	public void addSiteReport(SiteReport siteReport) {
		siteReports.add(siteReport);
	}

	public int getTotalHours() {
		return totalHours;
	}

	public List<SiteReport> getSiteReports() {
		return siteReports;
	}
}
