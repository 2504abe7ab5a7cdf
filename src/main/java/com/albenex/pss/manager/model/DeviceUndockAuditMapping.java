/*
 * Maps each device assignment state to the audit templates used when a device in that state is
 * undocked. Each state in the table gets one record whose six components, as their names put it,
 * split the undock case into a reading with a charge percent, a charging reading without one, and
 * an unknown reading, each with a high-temperature variant. The table is built once when the class
 * initialises and never changes. A caller looks up a state's record through the static method and
 * then picks one component from it.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.audit.AuditTemplateType;

import java.util.Map;

import static com.albenex.pss.manager.audit.AuditTemplateType.*;

/**
 * Holds one audit template per undock case for a single assignment state. The components come in
 * pairs, the second of each pair being the high-temperature form of the first, and every
 * constructor call in the table below relies on this argument order.
 */
public record DeviceUndockAuditMapping(AuditTemplateType chargingWithPercent,
		                               AuditTemplateType chargingWithPercentHighTemp,
		                               AuditTemplateType charging,
		                               AuditTemplateType chargingHighTemp,
		                               AuditTemplateType unknown,
		                               AuditTemplateType unknownHighTemp) {
	/**
	 * Holds eight state-to-record pairs built with Map.of. The map is immutable and rejects null
	 * keys and values, and a state listed twice makes it throw IllegalArgumentException during
	 * class initialisation. Map.of takes at most ten pairs, so growing the table past that needs
	 * Map.ofEntries.
	 */
	private static final Map<DeviceAssignmentState, DeviceUndockAuditMapping> mapping =
		Map.of(DeviceAssignmentState.UNASSIGNED,
			   new DeviceUndockAuditMapping(DEVICE_UNDOCK_UNASSIGNED_CHARGING_WITH_PERCENT,
			   								DEVICE_UNDOCK_UNASSIGNED_CHARGING_WITH_PERCENT_HIGH_TEMP,
			   								DEVICE_UNDOCK_UNASSIGNED_CHARGING,
			   								DEVICE_UNDOCK_UNASSIGNED_CHARGING_HIGH_TEMP,
			   								DEVICE_UNDOCK_UNASSIGNED_UNKNOWN,
			   								DEVICE_UNDOCK_UNASSIGNED_UNKNOWN_HIGH_TEMP),
			   DeviceAssignmentState.SINGLE_TOUCH_POOL,
			   new DeviceUndockAuditMapping(DEVICE_UNDOCK_POOL_CHARGING_WITH_PERCENT,
			   								DEVICE_UNDOCK_POOL_CHARGING_WITH_PERCENT_HIGH_TEMP,
			   								DEVICE_UNDOCK_POOL_CHARGING,
			   								DEVICE_UNDOCK_POOL_CHARGING_HIGH_TEMP,
			   								DEVICE_UNDOCK_POOL_UNKNOWN,
			   								DEVICE_UNDOCK_POOL_UNKNOWN_HIGH_TEMP),
			   DeviceAssignmentState.SINGLE_TOUCH_ALLOCATED,
			   new DeviceUndockAuditMapping(DEVICE_UNDOCK_ALLOCATED_CHARGING_WITH_PERCENT,
			   								DEVICE_UNDOCK_ALLOCATED_CHARGING_WITH_PERCENT_HIGH_TEMP,
			   								DEVICE_UNDOCK_ALLOCATED_CHARGING,
			   								DEVICE_UNDOCK_ALLOCATED_CHARGING_HIGH_TEMP,
			   								DEVICE_UNDOCK_ALLOCATED_UNKNOWN,
			   								DEVICE_UNDOCK_ALLOCATED_UNKNOWN_HIGH_TEMP),
			   DeviceAssignmentState.SINGLE_TOUCH_MASS,
			   new DeviceUndockAuditMapping(DEVICE_UNDOCK_MASS_CHARGING_WITH_PERCENT,
			   								DEVICE_UNDOCK_MASS_CHARGING_WITH_PERCENT_HIGH_TEMP,
			   								DEVICE_UNDOCK_MASS_CHARGING,
			   								DEVICE_UNDOCK_MASS_CHARGING_HIGH_TEMP,
			   								DEVICE_UNDOCK_MASS_UNKNOWN,
			   								DEVICE_UNDOCK_MASS_UNKNOWN_HIGH_TEMP),
			   DeviceAssignmentState.SINGLE_MANUAL,
			   new DeviceUndockAuditMapping(DEVICE_UNDOCK_MANUAL_CHARGING_WITH_PERCENT,
			   								DEVICE_UNDOCK_MANUAL_CHARGING_WITH_PERCENT_HIGH_TEMP,
			   								DEVICE_UNDOCK_MANUAL_CHARGING,
			   								DEVICE_UNDOCK_MANUAL_CHARGING_HIGH_TEMP,
			   								DEVICE_UNDOCK_MANUAL_UNKNOWN,
			   								DEVICE_UNDOCK_MANUAL_UNKNOWN_HIGH_TEMP),
			   DeviceAssignmentState.PERMANENT,
			   new DeviceUndockAuditMapping(DEVICE_UNDOCK_PERMANENT_CHARGING_WITH_PERCENT,
			   								DEVICE_UNDOCK_PERMANENT_CHARGING_WITH_PERCENT_HIGH_TEMP,
			   								DEVICE_UNDOCK_PERMANENT_CHARGING,
			   								DEVICE_UNDOCK_PERMANENT_CHARGING_HIGH_TEMP,
			   								DEVICE_UNDOCK_PERMANENT_UNKNOWN,
			   								DEVICE_UNDOCK_PERMANENT_UNKNOWN_HIGH_TEMP),
			   DeviceAssignmentState.ALLOCATED,
			   new DeviceUndockAuditMapping(DEVICE_UNDOCK_UNASSIGNED_ALLOCATED_CHARGING_WITH_PERCENT,
			   								DEVICE_UNDOCK_UNASSIGNED_ALLOCATED_CHARGING_WITH_PERCENT_HIGH_TEMP,
			   								DEVICE_UNDOCK_UNASSIGNED_ALLOCATED_CHARGING,
			   								DEVICE_UNDOCK_UNASSIGNED_ALLOCATED_CHARGING_HIGH_TEMP,
			   								DEVICE_UNDOCK_UNASSIGNED_ALLOCATED_UNKNOWN,
			   								DEVICE_UNDOCK_UNASSIGNED_ALLOCATED_UNKNOWN_HIGH_TEMP),
			   DeviceAssignmentState.ESIM_PROVISIONING,
			   new DeviceUndockAuditMapping(DEVICE_UNDOCK_ESIM_PROVISION_CHARGING_WITH_PERCENT,
			   								DEVICE_UNDOCK_ESIM_PROVISION_CHARGING_WITH_PERCENT_HIGH_TEMP,
			   								DEVICE_UNDOCK_ESIM_PROVISION_CHARGING,
			   								DEVICE_UNDOCK_ESIM_PROVISION_CHARGING_HIGH_TEMP,
			   								DEVICE_UNDOCK_ESIM_PROVISION_UNKNOWN,
			   								DEVICE_UNDOCK_ESIM_PROVISION_UNKNOWN_HIGH_TEMP)
		);

	/**
	 * Throws IllegalArgumentException for any state without an entry, including null, which is
	 * checked before containsKey because the immutable map rejects a null key, rather than
	 * returning a null mapping that would fail later at the audit call.
	 */
	public static DeviceUndockAuditMapping getDeviceUndockAuditMappingForState(final DeviceAssignmentState state) {
		if (state == null || !mapping.containsKey(state))
			throw new IllegalArgumentException("assignment state " + state + " missing from audit mapping");
		// This cannot return null, since the state was just found in the map and Map.of allows no
		// null values.
		return mapping.get(state);
	}
}
