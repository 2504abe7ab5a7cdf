/*
 * Lists, from the device-assigned audit entries in a date range, each dock controller together
 * with the user a device was assigned to there. Entries whose location has no dock controller name
 * are skipped, using the estate overview report's dock check. Each user name is resolved through
 * the supplied database context to add the user's display name.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.AuditReadRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScotRailDetailedUserMonitorReport {

	private final AuditReadRepository auditRepository;

	public ScotRailDetailedUserMonitorReport(AuditReadRepository auditRepository) {
		this.auditRepository = auditRepository;
	}

	public List<ScotRailDetailedUserData> generateScotRailDetailedUserMonitorReport(Date startDate, Date endDate, PssHibernateThreadContext ctxt) {
		ScotRailEstateOverviewReport report = new ScotRailEstateOverviewReport(auditRepository);
		List<ScotRailDetailedUserData> detailedUserMonitor = new ArrayList<>();
		List<AuditEntry> entries = getAuditEntriesBetweenDates(startDate, endDate);

		entries.forEach(entry -> {
			if (report.checkIfDockController(entry.getLocation())) {
				ScotRailDetailedUserData detailedUserData = new ScotRailDetailedUserData();
				detailedUserData.dockController = entry.getLocation().getDockControllerName();
				String username = getUsernameFromAuditEntry(entry);
				PssUserOrGroup user = ctxt.db.pssUsers.find(username, null, null, true, true);
				// Gives a value of the form name/(Display Name). There is one row per audit entry,
				// so repeated assignments of a user at the same dock produce repeated rows.
				detailedUserData.userDisplayName = username + "/(" + user.getDisplayName() + ")";
				detailedUserMonitor.add(detailedUserData);
			}
		});

		return detailedUserMonitor;

	}

	public List<AuditEntry> getAuditEntriesBetweenDates(Date startDate, Date endDate) {
		return auditRepository.findDeviceAssignedEntries(startDate, endDate);
	}

	public String getUsernameFromAuditEntry(AuditEntry entry) {
		return entry.getAffectedUser().getUserName();
	}

	public static class ScotRailDetailedUserData {
		public String dockController;
		public String userDisplayName;
	}
}
