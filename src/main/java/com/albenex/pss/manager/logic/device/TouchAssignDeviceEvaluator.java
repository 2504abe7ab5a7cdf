package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.model.TouchAssignChargeCriteria;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;

/**
 * Picks the docked device to touch assign to an operator: one that is available to the operator
 * (DeviceController.isAvailableForTouchAssign) and charged enough, preferring one with affinity to
 * the operator. When there is none, says why for the audit: nothing docked, all busy, or the best
 * charging device and the charge still required.
 * <p>
 * A free (unallocated) device is offered only when the operator may both touch assign and
 * allocate new devices; the best charging device is the one charging longest.
 */
public class TouchAssignDeviceEvaluator {
	private final List<DeviceController> devicesInScope;
	private final PssUserOrGroup operator;
	private final boolean offerFreeDevices;
	private final boolean operatorCanFindAllocatedDevices;
	private int busy;
	private int charging;
	private DeviceController bestCharging;
	private boolean evaluated;

	public TouchAssignDeviceEvaluator(List<DeviceController> devicesInScope, PssUserOrGroup operator, boolean operatorCanTouchAssign,
			boolean operatorCanFindAllocatedDevices, boolean operatorCanAllocateNewDevices) {
		this.devicesInScope = devicesInScope;
		this.operator = operator;
		this.offerFreeDevices = operatorCanTouchAssign && operatorCanAllocateNewDevices;
		this.operatorCanFindAllocatedDevices = operatorCanFindAllocatedDevices;
	}

	/** The device to assign, or null (then getAuditTemplateWithArgs says why). */
	public DeviceController findSuitableDevice() {
		DeviceController found = null;
		busy = 0;
		charging = 0;
		bestCharging = null;
		for (DeviceController dc : devicesInScope) {
			if (!dc.isAvailableForTouchAssign(operator, offerFreeDevices, operatorCanFindAllocatedDevices)) {
				busy++;
			} else if (!dc.getChargeStatus().meetsChargeCriteria()) {
				charging++;
				if (bestCharging == null || chargingMinutes(dc) > chargingMinutes(bestCharging)) {
					bestCharging = dc;
				}
			} else if (found == null || (operator != null && ObjectUtil.areEqual(operator, dc.getUserAffinity())
					&& !ObjectUtil.areEqual(operator, found.getUserAffinity()))) {
				found = dc;
			}
		}
		evaluated = true;
		return found;
	}

	private static long chargingMinutes(DeviceController dc) {
		Long m = dc.getChargeStatus().getChargingMinutes();
		return m == null ? -1 : m;
	}

	private static String name(DeviceController dc) {
		return dc.getShortId() != null ? dc.getShortId() : dc.getDid();
	}

	/** Why no device was found, for the audit log. */
	public AuditTemplateTypeWithArgs getAuditTemplateWithArgs() {
		if (!evaluated) {
			findSuitableDevice();
		}
		if (devicesInScope.isEmpty()) {
			return new AuditTemplateTypeWithArgs(AuditTemplateType.TOUCH_ASSIGN_FAILED_NO_DEVICES_DOCKED, List.of());
		}
		if (bestCharging == null) {
			return new AuditTemplateTypeWithArgs(AuditTemplateType.TOUCH_ASSIGN_FAILED_ALL_DEVICES_BUSY, List.of(busy));
		}
		TouchAssignChargeCriteria criteria = bestCharging.getChargeStatus().getCriteria();
		if (criteria == null || criteria.fullChargeRequired) {
			return busy > 0
					? new AuditTemplateTypeWithArgs(
							AuditTemplateType.TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_REQUIRING_FULL_CHARGE_WITH_DEVICES_BUSY,
							List.of(busy, charging, name(bestCharging)))
					: new AuditTemplateTypeWithArgs(
							AuditTemplateType.TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_REQUIRING_FULL_CHARGE,
							List.of(charging, name(bestCharging)));
		}
		long mins = Math.max(0, chargingMinutes(bestCharging));
		return busy > 0
				? new AuditTemplateTypeWithArgs(
						AuditTemplateType.TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_PARTIALLY_CHARGED_WITH_DEVICES_BUSY,
						List.of(busy, charging, name(bestCharging), mins, criteria.minChargeTimeMins))
				: new AuditTemplateTypeWithArgs(
						AuditTemplateType.TOUCH_ASSIGN_FAILED_NO_SUITABLE_DEVICES_IN_DOCK_BEST_DEVICE_PARTIALLY_CHARGED,
						List.of(charging, name(bestCharging), mins, criteria.minChargeTimeMins));
	}
}
