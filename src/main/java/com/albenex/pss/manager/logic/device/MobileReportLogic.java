/*
 * Turns location reports from external mobile agents into stored geo-fix history for the devices
 * assigned to the reporting operator. handleMobileReport keeps one MobileDeviceRecord per
 * reporting device id, and the method is synchronized so only one report is handled at a time.
 * Each record remembers the operator name, the resolved user and the end time of the last stored
 * batch. A report's fixes are filtered to a time window and sorted. The newest fix becomes the
 * current location of every undocked controller for that user. The fixes are then merged into the
 * database for the span from just after the previous batch up to the newest fix, all in one
 * committed context.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGeoFixWithTimestampAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentMobileReportAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MobileReportLogic {
	private static final Log LOG = Log.makeLog();

	/**
	 * Fixes older than this before now are dropped, and a previous batch end older than this is
	 * forgotten.
	 */
	static final long MAX_REPORT_WINDOW_MS = TimeUnit.HOURS.toMillis(1);
	/**
	 * Fixes up to five minutes ahead of the server clock are still accepted.
	 */
	static final long MAX_FUTURE_SKEW_MS = TimeUnit.MINUTES.toMillis(5);

	private final Logic logic;
	private final DeviceLogic deviceLogic;

	/**
	 * Keyed by the report's deviceId; entries are never removed, and access goes only through the
	 * synchronized handleMobileReport.
	 */
	private final Map<String, MobileDeviceRecord> records = new HashMap<>();

	public MobileReportLogic(DeviceLogic deviceLogic) {
		this.logic = deviceLogic.getLogic();
		this.deviceLogic = deviceLogic;
	}

	public synchronized void handleMobileReport(ExternalAgentMobileReportAdto report) {
		records.computeIfAbsent(report.deviceId, did -> new MobileDeviceRecord(did))
			   .handleReport(report);
	}

	class MobileDeviceRecord {

		private final String mobileDeviceId;

		private String mobileUserName;
		private Date previousEndTime;
		private PssUserOrGroup user;

		public MobileDeviceRecord(String mobileDeviceId) {
			this.mobileDeviceId = mobileDeviceId;
		}

		public void handleReport(ExternalAgentMobileReportAdto report) {

			// The user is looked up again only when the operator id changes. A change of user also
			// clears previousEndTime, so the new user's first batch starts at its own earliest fix
			// instead of continuing the old span.
			if (!StringUtil.areEqual(report.operatorId, mobileUserName)) {

				this.mobileUserName = report.operatorId;

				PssUserOrGroup newUser = null;

				if (!StringUtil.isEmpty(mobileUserName)) {
					newUser = logic.userAndGroupLogic()
								   .findPssUser(mobileUserName, true);
				}

				if (!ObjectUtil.areEqual(newUser, user)) {
					this.user = newUser;
					this.previousEndTime = null;
				}
			}

			if (report.gpsFixes != null) {
				
				removeGpsFixesOutsideAllowedTimeWindow(report.gpsFixes);
				
				if (report.gpsFixes.isEmpty()) {
					// The list on the report is set to null and no batch is merged.
					report.gpsFixes = null;
					return;
				}
				
				List<DeviceController> devices;

				if (user != null) {
					// With no resolved user the device list stays empty, so nothing is written and
					// only previousEndTime moves on.
					devices = deviceLogic.findControllersForOperator(user.getId());
				} else {
					devices = new ArrayList<>();
				}

				// it would be odd if a mobile device was reporting when it is
				// docked, but it's not impossible.
				devices.removeIf(d -> d.isDocked());

				int numFixes = report.gpsFixes.size();
				report.gpsFixes.sort((f1, f2) -> DateUtil.compare(f1.timestamp, f2.timestamp));

				Date batchStartTime;

				// On the first batch the span starts at the earliest fix. Later batches start 1 ms
				// after the previous end, e.g. an end of 10:00:00.000 gives a start of
				// 10:00:00.001, so adjacent spans never overlap.
				if (previousEndTime == null) {
					batchStartTime = report.gpsFixes.get(0).timestamp;
				} else {
					batchStartTime = DateUtil.plusMillis(previousEndTime, 1L);
				}

				ExternalAgentGeoFixWithTimestampAdto lastFix = report.gpsFixes.get(numFixes - 1);

				Date batchEndTime = lastFix.timestamp;
				GeoFixEntryAdto newLocation = GeoFixEntryAdto.fromExternalAgent(lastFix);

				LOG.info("Mobile record %s %s -> %s %s %s", mobileDeviceId, mobileUserName, user, StringUtil.cList(devices), newLocation);

				try (PssHibernateThreadContext ctxt = logic.getContext()) {

					for (DeviceController dc : devices) {

						if (newLocation != null) {
							dc.setCurrentGeoFix(newLocation, false);
						}

						List<GeoFixEntry> geoEntries = new ArrayList<>();

						// Fixes without lat or lng still widen the span but produce no entry.
						for (ExternalAgentGeoFixWithTimestampAdto fix : report.gpsFixes) {
							if ((fix.lat != null) && (fix.lng != null)) {
								GeoFixEntry entry = new GeoFixEntry(GeoFixEntry.GeoLocationSource.MOBILE, dc.getDevice(), user, fix.timestamp,
										new GeoFix(fix.lat, fix.lng, fix.speed, fix.bearing));
								geoEntries.add(entry);
							}
						}

						// Each device gets its own entry list, built for its device, over the same
						// start and end times.
						ctxt.db.geoFixEntries.mergeEntries(dc.getDevice(), batchStartTime, batchEndTime, geoEntries);
					}

					ctxt.commit();
				}

				// This runs only after the commit; an exception before it leaves the earlier value
				// in place.
				previousEndTime = batchEndTime;
			}
		}
		
		private void removeGpsFixesOutsideAllowedTimeWindow(List<ExternalAgentGeoFixWithTimestampAdto> gpsFixes) {
			
			Date now = DateUtil.getNow();
			Date windowStart = DateUtil.plusMillis(now, -MAX_REPORT_WINDOW_MS);
			
			// An end older than the one-hour window is discarded, so the lower bound falls back to
			// the window start.
			if ((previousEndTime != null) && (DateUtil.isBefore(previousEndTime, windowStart))) {
				// out dated
				previousEndTime = null;
			}

			// A fix must come strictly after the previous batch end; with no previous end it must
			// fall within the last hour. Null fixes and fixes with null timestamps are removed as
			// well.
			Date minTime = (previousEndTime != null) ? DateUtil.plusMillis(previousEndTime, 1L) : windowStart;
			Date maxTime = DateUtil.plusMillis(now, MAX_FUTURE_SKEW_MS);

			// remove out of range fixes
			gpsFixes.removeIf(f -> (f == null) || (f.timestamp == null) || DateUtil.isBefore(f.timestamp, minTime) || DateUtil.isAfter(f.timestamp, maxTime));
		}
	}
}
