/*
 * Groups the finished field trips of all device reports by operator id, one OperatorReport each,
 * which gathers that operator's trips and device totals, then sorts the reports by operator name.
 */
package com.albenex.pss.manager.model.reports.devices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The device operators of a devices report, one report each, ordered by name. Field trips with no
 * operator are left out.
 */
public class OperatorsReport implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<OperatorReport> operatorReports = new ArrayList<>();

	OperatorsReport(List<DeviceReport> deviceReports) {
		Map<Long, OperatorReport> byId = new LinkedHashMap<>();
		for (DeviceReport dr : deviceReports) {
			for (DeviceInFieldPeriod trip : dr.getInFieldPeriods()) {
				// A trip without an operator has no report to join; addFieldTrip needs an end time
				// to clip the totals.
				if (trip.getOperatorId() == null || trip.getEndTime() == null)
					continue;
				// The name comes from the first trip seen for that id.
				byId.computeIfAbsent(trip.getOperatorId(), id -> new OperatorReport(id, trip.getOperatorName()))
					.addFieldTrip(dr, trip);
			}
		}
		operatorReports.addAll(byId.values());
		// A null name sorts as empty text, ignoring case.
		operatorReports.sort(Comparator.comparing(o -> Objects.toString(o.getOperatorName(), ""), String.CASE_INSENSITIVE_ORDER));
	}

	public List<OperatorReport> getOperatorReports() {
		return operatorReports;
	}
}
