package com.albenex.pss.manager.model.reports.sites;

import com.albenex.pss.manager.model.reports.Report;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;

import java.util.Date;

/**
 * One site's line of the sites report: its name, the hours it was connected (one connection
 * history entry per hour) and the bytes it transferred in the period.
 */
public class SiteReport extends Report {
	private static final long serialVersionUID = 1L;

	private final String siteName;
	private final int hours;
	private final long bytes;

	public SiteReport(VdsSiteAccount site, Date startTime, Date endTime, int hours, long bytes, long version) {
		super(startTime, endTime, version);
		this.siteName = site.getName();
		this.hours = hours;
		this.bytes = bytes;
	}

	public String getSiteName() {
		return siteName;
	}

	public int getHours() {
		return hours;
	}

	public long getBytes() {
		return bytes;
	}
}
