package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceAvailabilityHistory;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes the samples of the device availability report: at most once per sample period, counts the
 * (non-vehicle) devices of each location as busy, charging, available and assigned, and stores one
 * {@link DeviceAvailabilityHistory} row per location.
 * <p>
 * A device counts at its current location, else at its last known one; devices with neither are
 * left out. Docked devices are available when charged enough to be used (per their simple charge
 * status) and charging otherwise; undocked or recording devices are busy. Assigned devices are
 * counted besides that. The sample period is five minutes.
 */
public class DeviceAvailabilityTracker {
	private static final Log LOG = Log.makeLog();

	static final long SAMPLE_PERIOD_MS = 5 * 60 * 1000L;

	private final Logic logic;
	private long lastSampleTime;

	public DeviceAvailabilityTracker(Logic logic) {
		this.logic = logic;
	}

	/** Called on each live stats period; does nothing until the sample period has passed. */
	public void collectAvailabilityData() {
		long now = System.currentTimeMillis();
		if (lastSampleTime != 0 && now - lastSampleTime < SAMPLE_PERIOD_MS) {
			return;
		}
		lastSampleTime = now;

		Map<Long, Counts> byLocation = new LinkedHashMap<>();
		for (DeviceController controller : logic.deviceLogic().getAllNonVehicles()) {
			AuditLocation location = controller.getCurrentDeviceLocation();
			if (location == null) {
				location = controller.getLastKnownDeviceLocation();
			}
			if (location == null || location.getId() == null) {
				continue;
			}
			Counts counts = byLocation.computeIfAbsent(location.getId(), id -> new Counts());
			counts.location = location;
			if (controller.isDocked() && !controller.isRecording()) {
				if (isReady(controller)) {
					counts.available++;
				} else {
					counts.charging++;
				}
			} else {
				counts.busy++;
			}
			if (controller.getAssignedOperator() != null) {
				counts.assigned++;
			}
		}
		if (byLocation.isEmpty()) {
			return;
		}

		Date timestamp = new Date(now);
		List<DeviceAvailabilityHistory> samples = new ArrayList<>();
		for (Counts c : byLocation.values()) {
			samples.add(new DeviceAvailabilityHistory(c.location, timestamp, c.busy, c.charging, c.available, c.assigned));
		}
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			ctxt.db.deviceAvailabilities.saveAll(samples);
			ctxt.commit();
		} catch (RuntimeException e) {
			LOG.error(e, "Failed to store device availability samples");
		}
	}

	private static boolean isReady(DeviceController controller) {
		BatteryStatus.SimpleWebChargeStatus status = controller.getChargeStatus().getSimpleWebStatus();
		return status == BatteryStatus.SimpleWebChargeStatus.Charged
				|| status == BatteryStatus.SimpleWebChargeStatus.ChargedReducedHighTemp
				|| status == BatteryStatus.SimpleWebChargeStatus.ChargingReady
				|| status == BatteryStatus.SimpleWebChargeStatus.NotChargingDockedReady;
	}

	private static final class Counts {
		AuditLocation location;
		int busy;
		int charging;
		int available;
		int assigned;
	}
}
