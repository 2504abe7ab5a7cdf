/*
 * Summarises, for each dock controller name, how many devices were assigned and the lowest and
 * highest available-device counts over a date range. Availability report rows are folded in first,
 * then device-assigned audit entries are counted. Both steps key on the dock controller name and
 * ignore locations without one. The result order follows the HashMap and is unspecified.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.repositories.AuditReadRepository;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScotRailEstateOverviewReport {
	private final AuditReadRepository auditRepository;

	public ScotRailEstateOverviewReport(AuditReadRepository auditRepository) {
		this.auditRepository = auditRepository;
	}

	/**
	 * True when the location has a non-empty dock controller name; the detailed user report uses
	 * this check too.
	 */
	public boolean checkIfDockController(AuditLocation location) {
		return StringUtil.isNotEmpty(location.getDockControllerName());
	}

	public List<ScotRailEstateOverviewData> getScotRailEstateOverviewData(Date startDate, Date endDate, PssHibernateThreadContext ctxt) {
		HashMap<String, ScotRailEstateOverviewData> overviewDataByLocation = new HashMap<String, ScotRailEstateOverviewData>();

		// The first row for a location seeds min and max with its own count, e.g. rows with 4, 2
		// and 7 available give min 2 and max 7.
		ctxt.db.deviceAvailabilities.deviceAvailabilityReport(startDate, endDate, row -> {
			int min = row.getNumAvailable();
			if (checkIfDockController(row.getLocationId())) {
				ScotRailEstateOverviewData overviewData = overviewDataByLocation.computeIfAbsent(row.getLocationId().getDockControllerName(),
						x -> new ScotRailEstateOverviewData(row.getLocationId().getDockControllerName(), 0, min, min));
				if (min < overviewData.minAvailable) {
					overviewData.minAvailable = min;
				}
				if (min > overviewData.maxAvailable) {
					overviewData.maxAvailable = min;
				}
			}
		});

		List<AuditEntry> entries = getAuditDeviceAssignedEntries(startDate, endDate);

		entries.forEach(entry -> {
			if (checkIfDockController(entry.getLocation())) {
				// A location seen only in audit entries gets min and max of 0.
				ScotRailEstateOverviewData overviewData = overviewDataByLocation.computeIfAbsent(entry.getLocation().getDockControllerName(),
						x -> new ScotRailEstateOverviewData(entry.getLocation().getDockControllerName(), 0, 0, 0));
				overviewData.numberAssigned++;
			}
		});

		return new ArrayList<>(overviewDataByLocation.values());
	}

	public List<AuditEntry> getAuditDeviceAssignedEntries(Date startDate, Date endDate) {
		return auditRepository.findDeviceAssignedEntries(startDate, endDate);
	}

	/**
	 * A mutable row that the aggregation updates in place while it sits in the map.
	 */
	public static class ScotRailEstateOverviewData {

		public final String location;
		public int numberAssigned;
		public int minAvailable;
		public int maxAvailable;

		public ScotRailEstateOverviewData(String location, int numberAssigned, int minAvailable, int maxAvailable) {
			super();
			this.location = location;
			this.numberAssigned = numberAssigned;
			this.minAvailable = minAvailable;
			this.maxAvailable = maxAvailable;
		}
	}
}
