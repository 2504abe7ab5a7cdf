/*
 * Picks devices for touch assignment by an operator at an initiator. getAllDevicesInScope returns
 * the devices available for touch assignment now that are in the initiator's scope and meet the
 * charge criteria. getNext narrows all devices to docked ones in scope and lets
 * TouchAssignDeviceEvaluator choose one. When none suits, it writes the evaluator's audit reason
 * under a system session and returns null. Both methods run inside a child trace span that is
 * closed on exit.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.micrometer.TraceSpan;

import java.util.List;
import java.util.stream.Collectors;

public class TouchAssignController {
	private Logic logic;

	public TouchAssignController(Logic logic) {
		this.logic = logic;
	}

	public List<DeviceController> getAllDevicesInScope(TouchAssignInitiator<DeviceController> initiator, PssUserOrGroup operator, boolean operatorCanTouchAssignFreeDevices, boolean operatorCanFindAllocatedDevices, TraceSpan span) {
		try (TraceSpan span1 = span.newChildSpan("TouchAssignController.getAllDevicesInScope")) {
			// The order follows the device logic's list; the charge filter runs after the scope
			// filter.
			return logic.deviceLogic().getAllDevicesAvailableForTouchAssignNow(operator, operatorCanTouchAssignFreeDevices, operatorCanFindAllocatedDevices).stream()
					.filter(initiator::isDeviceInScope).filter(d -> d.getChargeStatus().meetsChargeCriteria()).collect(Collectors.toList());
		}
	}

	public DeviceController getNext(TouchAssignInitiator<DeviceController> initiator, PssUserOrGroup operator, boolean operatorCanTouchAssign, boolean operatorCanFindAllocatedDevices, boolean operatorCanAllocateNewDevices, TraceSpan span) {
		try (TraceSpan span1 = span.newChildSpan("TouchAssignController.getNext")) {

			// Get all docked devices that are in initiator scope
			List<DeviceController> devicesInScope = logic.deviceLogic().getAllDevices().stream()
					.filter(dc -> initiator.isDeviceInScope(dc) && dc.isDocked())
					.collect(Collectors.toList());
			TouchAssignDeviceEvaluator evaluator = new TouchAssignDeviceEvaluator(devicesInScope, operator, operatorCanTouchAssign, operatorCanFindAllocatedDevices, operatorCanAllocateNewDevices);
			DeviceController device = evaluator.findSuitableDevice();
			if (device != null) {
				return device;
			}
			AuditTemplateTypeWithArgs auditTemplateWithArgs = evaluator.getAuditTemplateWithArgs();
			// The audit is written only when no device is found, and before the span closes; a
			// found device returns without an audit.
			logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(), auditTemplateWithArgs.templateType(), auditTemplateWithArgs.args().toArray());
		}
		return null;
	}

}
